/*
 * Runs every save method (HTML+, plain HTML, mobile HTML, RSS) and login/logout against the local
 * server that MailRuStubRule starts and sets as the JVM's HTTP and HTTPS proxy. Each downloader is
 * run on the test thread through run(), which asserts it ended without an error and is no longer
 * in progress. The plain HTML save is made once and cached by htmlSaved(). Both html() and
 * htmlPlusFromSavedCopies() use it, and the latter edits only a copy. Every test writes into its
 * own new subfolder of the class-wide temporary folder.
 */
package net.velvator.iasoft.mailru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.velvator.iasoft.mailru.html.DifferentURLException;
import net.velvator.iasoft.mailru.html.HTMLPlusDownloader;
import net.velvator.iasoft.mailru.html.Mappings;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Вход и все методы сохранения, через классы программы, против заменителя серверов mail.ru.
 */
public class DownloadersTest {
	/**
	 * As a class rule, the server is started once before the first test of the class and stopped
	 * after the last one, so all tests share its state, including login tokens.
	 */
	@ClassRule
	public static final MailRuStubRule stub = new MailRuStubRule();

	/**
	 * Class-wide rather than per test so that the folder cached in htmlSaved stays on disk for
	 * every test that asks for it.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static final String BLOG = "http://blogs.mail.ru/mail/guest/";
	/**
	 * Pages saved by the plain and mobile HTML methods and the RSS files are read in this encoding
	 * because the server sends them in windows-1251. The HTML+ output is parsed as UTF-8 instead.
	 */
	private static final Charset CP1251 = Charset.forName("windows-1251");

	/** Записи блога mail/guest, видимые без входа, от старых к новым. */
	private static final List<String> VISIBLE = List.of(BLOG + "0000000000000A01.html", BLOG + "0000000000000A02.html",
			BLOG + "0000000000000A05.html", BLOG + "0000000000000A06.html");

	/**
	 * Null until the first htmlSaved() call. Because it is static, one download serves all tests
	 * in the class.
	 */
	private static Path htmlSaved;

	/**
	 * Runs the downloader synchronously, so its counters and files are final when the asserts run.
	 * The argument is returned with its own type so callers can read type-specific results.
	 */
	private static <T extends RunnableProgressMonitor> T run(T downloader) {
		downloader.run();
		assertNull(downloader.getError());
		assertFalse(downloader.isInProgress());
		return downloader;
	}

	/**
	 * The login client is paired with the shared cookie store. htmlPlus expects a downloader
	 * created after this login to see the owner's posts.
	 */
	private static Authenticate auth() {
		return new Authenticate(HttpClientFactory.createHttpClient(), HttpClientFactory.getCookieStore());
	}

	/** Блог, сохраненный методом "HTML" (обычная версия), один на все тесты. */
	private static synchronized Path htmlSaved() throws Exception {
		// The null check under synchronized means only the first caller downloads. Later callers
		// get the same folder even if they would run concurrently.
		if (htmlSaved == null) {
			Path dir = tmp.newFolder().toPath();
			HTMLDownloader d = run(new HTMLDownloader(BLOG, dir.toString(), HttpClientFactory.createHttpClient()));
			// Both the progress value and the maximum must equal the 4 posts visible without
			// login.
			assertEquals(VISIBLE.size(), d.getValue());
			assertEquals(VISIBLE.size(), d.getMaximumValue());
			htmlSaved = dir;
		}
		return htmlSaved;
	}

	/**
	 * Text of each element matching the CSS query, in document order.
	 */
	private static List<String> texts(Document doc, String query) {
		return doc.select(query).eachText();
	}

	/** Сохраненный файл, на который указывает ссылка со страницы в папке dir. */
	private static Path target(Path dir, String href) {
		// Only the decoded path of the link is used. For example,
		// "tags/%D0%B7%D0%B8%D0%BC%D0%B0.html" resolves to dir/tags/зима.html, the same form that
		// URLUtils.filterLink produces.
		return dir.resolve(URI.create(href).getPath());
	}

	@Test
	public void loginAndLogout() throws Exception {
		Authenticate auth = auth();
		// A wrong password is reported as false and leaves the client logged out, while a domain
		// outside the supported ones is rejected with an exception.
		assertFalse(auth.login("guest", "mail.ru", "wrong"));
		assertFalse(auth.isAuthenticated());
		assertThrows(IllegalArgumentException.class, () -> auth.login("guest", "gmail.com", "guest123"));

		// The overload taking a User with a Domain logs in the same way as the one taking strings.
		assertTrue(auth.login(new User("guest", Domain.MAIL), "guest123"));
		assertTrue(auth.isAuthenticated());
		auth.logout();
		assertFalse(auth.isAuthenticated());
	}

	@Test
	public void htmlPlus() throws Exception {
		Path dir = tmp.newFolder().toPath();
		HTMLPlusDownloader d = run(new HTMLPlusDownloader(BLOG, dir.toString(), HttpClientFactory.createHttpClient(),
				null, null, false, false));
		// Without a cookie only the 4 public posts are counted.
		assertEquals(4, d.getValue());
		assertEquals(4, d.getMaximumValue());
		assertTrue(Files.exists(dir.resolve("default.css")));

		// The index lists posts oldest first, each with its date as dd-MM-yyyy HH:mm.
		Document index = Jsoup.parse(dir.resolve("!index.html").toFile(), "UTF-8");
		assertEquals(List.of("С Новым годом! (05-01-2014 10:15)", "Поездка на дачу (12-01-2014 18:40)",
				"Книги: что прочитать? (14-02-2014 12:00)", "Весна (01-03-2014 08:00)"), texts(index, "#postsList li"));
		// Every index link must point to a file that was actually written.
		for (String href : index.select("#postsList a").eachAttr("href")) {
			assertTrue(href, Files.exists(target(dir, href)));
		}

		// Post pages are named "yyyy-MM-dd title.html".
		Document post = Jsoup.parse(dir.resolve("2014-01-12 Поездка на дачу.html").toFile(), "UTF-8");
		assertEquals("Поездка на дачу", post.getElementById("postTitle").text());
		assertTrue(post.getElementById("postText").text().contains("расчистили снег"));
		// The server sends mood, music, want. The saved page must show mood, want, music, then
		// tags.
		assertEquals(List.of("настроение: бодрое", "хочется: горячего чаю", "слушаю: Кино - Звезда по имени Солнце",
				"метки: зима, дача"), texts(post, "#postMeta p"));
		assertEquals(dir.resolve("2014-01-05 С Новым годом!.html"), target(dir, post.getElementById("prevPost").attr("href")));
		// filterFilename turns ':' and '?' into '_'. So "Книги: что прочитать?" is saved as
		// "Книги_ что прочитать_".
		assertEquals(dir.resolve("2014-02-14 Книги_ что прочитать_.html"), target(dir, post.getElementById("nextPost").attr("href")));
		// Tag links point to tags/<tag>.html in the order the tags appear on the post.
		assertEquals(List.of(dir.resolve("tags/зима.html"), dir.resolve("tags/дача.html")),
				post.select("#postTags a").eachAttr("href").stream().map(href -> target(dir, href)).toList());
		// ссылка на другую запись блога ведет на ее сохраненную страницу
		assertEquals(dir.resolve("2014-01-05 С Новым годом!.html"), target(dir, post.select("#postText a").attr("href")));
		// и ссылка без ведущих нулей в номере записи тоже
		Document books = Jsoup.parse(dir.resolve("2014-02-14 Книги_ что прочитать_.html").toFile(), "UTF-8");
		assertEquals(dir.resolve("2014-01-12 Поездка на дачу.html"), target(dir, books.select("#postText a").attr("href")));

		// A tag page lists only the posts carrying that tag, oldest first.
		Document tag = Jsoup.parse(dir.resolve("tags/праздник.html").toFile(), "UTF-8");
		assertEquals(List.of("С Новым годом!", "Весна"), texts(tag, "#postsList a"));
		Document tags = Jsoup.parse(dir.resolve("!tags.html").toFile(), "UTF-8");
		// The tag index is sorted alphabetically and shows how many posts each tag has.
		assertEquals(List.of("весна (записей: 1)", "дача (записей: 1)", "зима (записей: 2)", "книги (записей: 1)",
				"праздник (записей: 2)"), texts(tags, "#postsList li"));

		// владелец блога сохраняет и записи для друзей, и личные
		Authenticate auth = auth();
		assertTrue(auth.login("guest", "mail.ru", "guest123"));
		Path ownerDir = tmp.newFolder().toPath();
		// Logout runs in finally so that a failed save does not leave the shared cookie store
		// logged in for later tests.
		try {
			d = run(new HTMLPlusDownloader(BLOG, ownerDir.toString(), HttpClientFactory.createHttpClient(),
					null, null, false, false));
		} finally {
			auth.logout();
		}
		// 6 = the 4 public posts plus one friends-only and one private post, which only the owner
		// sees.
		assertEquals(6, d.getMaximumValue());
		assertTrue(Files.exists(ownerDir.resolve("2014-01-20 Только для друзей.html")));
		assertTrue(Files.exists(ownerDir.resolve("2014-02-02 Личные заметки.html")));
	}

	@Test
	public void htmlPlusFromSavedCopies() throws Exception {
		// Edits go into a copy, because the cached folder is shared with html().
		Path saved = tmp.newFolder().toPath();
		try (Stream<Path> files = Files.list(htmlSaved())) {
			for (Path f : files.toList()) {
				Files.copy(f, saved.resolve(f.getFileName()));
			}
		}
		Path page = saved.resolve("1.html"); // самая новая запись сохранена первой
		// у даты записи в копии нет вложенных элементов (ни ссылки, ни значка доступа)
		Files.writeString(page, Files.readString(page, CP1251).replace("Весна</h1>", "Весна из копии</h1>")
				.replaceFirst("<div class=\"lenta\"><a [^>]*>[^<]*</a>", "<div class=\"lenta\">"), CP1251);
		// The map written by the plain HTML save lets HTML+ take page content from the saved
		// copies.
		String map = saved.resolve("urlToFile.map").toString();

		Path dir = tmp.newFolder().toPath();
		// The title read back is the edited one, so the saved copy is used instead of the server
		// page for that post.
		run(new HTMLPlusDownloader(BLOG, dir.toString(), HttpClientFactory.createHttpClient(), map, null, false, false));
		Document spring = Jsoup.parse(dir.resolve("2014-03-01 Весна из копии.html").toFile(), "UTF-8");
		// When the date line has no nested element, the access level must still come out as
		// public.
		assertEquals("public", spring.select("meta[name=access]").attr("content"));

		// A map made for mail/guest is refused as soon as it is paired with another blog's
		// address.
		assertThrows(DifferentURLException.class, () -> new HTMLPlusDownloader("http://blogs.mail.ru/inbox/anna/",
				dir.toString(), HttpClientFactory.createHttpClient(), map, null, false, false));
	}

	@Test
	public void html() throws Exception {
		// Pages are numbered 1..4, with the newest post as 1.html, next to the map file.
		Path dir = htmlSaved();
		try (Stream<Path> files = Files.list(dir)) {
			assertEquals(List.of("1.html", "2.html", "3.html", "4.html", "urlToFile.map"),
					files.map(f -> f.getFileName().toString()).sorted().toList());
		}
		// The map entries come back in the same oldest-first order as VISIBLE.
		assertEquals(VISIBLE, new Mappings(dir.resolve("urlToFile.map").toString()).getEntries());
	}

	@Test
	public void htmlMobile() throws Exception {
		Path dir = tmp.newFolder().toPath();
		run(new HTMLMobileDownloader(BLOG, dir.toString(), HttpClientFactory.createHttpClient()));
		// The mobile save maps the same posts, but under their m.blogs addresses.
		assertEquals(VISIBLE.stream().map(Blogs::convertURLToMobile).toList(),
				new Mappings(dir.resolve("urlToFile.map").toString()).getEntries());
		// The newest post is saved as the server sent it, in windows-1251.
		assertTrue(Files.readString(dir.resolve("1.html"), CP1251).contains("<span class=\"name\">Весна</span>"));
	}

	@Test
	public void rss() throws Exception {
		Path dir = tmp.newFolder().toPath();
		// The server returns 2 posts per list page by default.
		run(new RSSDownloader(BLOG, dir.toString(), HttpClientFactory.createHttpClient()));
		List<String> links = new ArrayList<>();
		for (String name : new String[] { "001.rss", "002.rss", "003.rss" }) {
			Matcher m = Pattern.compile("<link>([^<]+\\.html)</link>").matcher(Files.readString(dir.resolve(name), CP1251));
			while (m.find()) {
				links.add(m.group(1));
			}
		}
		// The downloader must stop after the third file.
		assertFalse(Files.exists(dir.resolve("004.rss")));
		// Sorting the collected links and comparing them with VISIBLE proves each visible post
		// appears exactly once across all RSS files.
		assertEquals(VISIBLE, links.stream().sorted().toList());
	}

	@Test
	public void failureAndCancel() throws Exception {
		HTMLDownloader missing = new HTMLDownloader("http://blogs.mail.ru/mail/nobody/", tmp.newFolder().toString(),
				HttpClientFactory.createHttpClient());
		missing.run();
		// Passing the error as the message shows what was actually thrown if the type check fails.
		assertTrue(String.valueOf(missing.getError()), missing.getError() instanceof PageNotFoundException);
		assertFalse(missing.isInProgress());

		// отмена, как ее делает ProgressUI
		HTMLDownloader d = new HTMLDownloader(BLOG, tmp.newFolder().toString(), HttpClientFactory.createHttpClient());
		Thread thread = new Thread(d);
		thread.start();
		// The one-second pause lets the download get under way before it is cancelled.
		Thread.sleep(1000);
		d.cancel();
		thread.interrupt();
		thread.join();
		// Cancelling must not be reported as an error. It shows in the status text instead.
		assertNull(d.getError());
		assertFalse(d.isInProgress());
		assertTrue(d.getStatus(), d.getStatus().contains("отменено"));
	}
}
