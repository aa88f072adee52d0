package net.velvator.iasoft.mailru.html;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Преобразование заголовков и меток в имена файлов и ссылки на них.
 */
public final class URLUtils {

	private URLUtils() {
	}

	/**
	 * Делает из текста имя файла, допустимое в Windows и Linux.
	 * 
	 * @param name
	 *            заголовок записи или название метки
	 * @return имя файла
	 */
	public static String filterFilename(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			sb.append(c < ' ' || c == 0x7f || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}

	/**
	 * Делает из имени файла ссылку на него (UTF-8, пробел как %20).
	 * 
	 * @param filename
	 *            имя файла
	 * @return ссылка на файл
	 */
	public static String filterLink(String filename) {
		return URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
