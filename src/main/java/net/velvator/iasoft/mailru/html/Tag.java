package net.velvator.iasoft.mailru.html;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Тег поста
 */
public class Tag {
	public static final String LINK_PREFIX = "tags";

	private final String name;
	private final String filename;
	private final String link;
	private final List<Post> posts = new ArrayList<>();

	public Tag(String name) {
		this.name = name;
		// The name goes through filterFilename for the file and the filename then goes through
		// filterLink, so the file name and the link can differ.
		filename = URLUtils.filterFilename(name) + ".html";

		link = URLUtils.filterLink(filename);
	}

	/**
	 * Получить название тега
	 * 
	 * @return название тега
	 */
	public String getName() {
		return name;
	}

	/**
	 * Получить имя файла тега
	 * 
	 * @return файл тега
	 */
	public String getFilename() {
		// Uses the platform path separator because this is a file path; getLink always uses "/"
		// because it is a URL. On Windows this gives "tags\x.html" and "tags/x.html".
		return LINK_PREFIX + File.separator + filename;
	}

	/**
	 * Получить символический путь к файлу тега
	 * 
	 * @return ссылка на файл тега
	 */
	public String getLink() {
		return LINK_PREFIX + "/" + link;
	}

	/**
	 * Получить коллекцию постов, к которым относится тег
	 * 
	 * @return коллекция постов тега
	 */
	public List<Post> getPosts() {
		// Returns the backing list itself, not a copy, so posts added by callers belong to this
		// tag.
		return posts;
	}

	/**
	 * Создаёт HTML-ссылку на страницу тега
	 * 
	 * @return HTML-ссылка на тег
	 */
	public String html() {
		StringBuilder sb = new StringBuilder();
		// Тег
		sb.append("<a href=\"").append(getLink()).append("\">").append(escapeHtml(name)).append("</a>");
		return sb.toString();
	}

	/**
	 * A null name comes back as null, and StringBuilder.append then writes the text "null". Quotes
	 * are escaped too, so the result also fits inside attribute values.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
