/*
 * Заменитель (stand-in) серверов blogs.mail.ru, m.blogs.mail.ru и auth.mail.ru для программы
 * «Блоги@Mail.ru: сохранение блога». Настоящих серверов больше нет, поэтому это HTTP-прокси на 127.0.0.1:
 * страницы блогов (обычные, мобильные, RSS) он строит при каждом запросе из файлов папки блогов,
 * а вход и выход (CONNECT auth.mail.ru:443) обслуживает сам по TLS с самоподписанным сертификатом,
 * который при первом запуске создает keytool в target/stub-keystore.p12 (пароль changeit).
 *
 * Запуск: java stubs/MailRuStub.java [порт] [папка блогов]   (по умолчанию 3128 и stubs/blogs);
 * размер страницы списка записей: -DpageSize=N (по умолчанию 2).
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MailRuStub {
    static final Charset CP1251 = Charset.forName("windows-1251");
    static final int PAGE_SIZE = Integer.getInteger("pageSize", 2);
    static final char[] PASS = "changeit".toCharArray();

    /** Блоги по ключу «домен блога/логин», например «mail/guest». */
    static final Map<String, Blog> blogs = new HashMap<>();
    /** Действующие значения cookie Mpop и ключ блога их владельца. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static SSLSocketFactory tls;

    record Post(String id, Date date, String title, String access, List<String> tags,
                String mood, String music, String want, String body) {}

    record Blog(String domain, String login, String author, String title, String password, List<Post> posts) {
        /** Ключ блога «домен блога/логин», он же часть его адреса. */
        String key() {
            return domain + "/" + login;
        }

        String url(String host) {
            return "http://" + host + "/" + key() + "/";
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3128;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/blogs");
        try (Stream<Path> files = Files.list(dir)) {
            for (Path domain : files.toList()) {
                try (Stream<Path> logins = Files.list(domain)) {
                    for (Path login : logins.toList()) {
                        Blog b = loadBlog(login);
                        blogs.put(b.key(), b);
                    }
                }
            }
        }
        tls = tlsFactory(Path.of("target", "stub-keystore.p12"));

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("MailRuStub: 127.0.0.1:" + port + ", блоги: " + blogs.keySet());
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        }
    }

    static Blog loadBlog(Path dir) throws Exception {
        Map<String, String> info = fields(Files.readString(dir.resolve("blog.txt")));
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        List<Post> posts = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(p -> !p.endsWith("blog.txt")).toList()) {
                Map<String, String> p = fields(Files.readString(f));
                posts.add(new Post(p.get("id"), format.parse(p.get("date")), p.get("title"), p.get("access"),
                        p.get("tags") == null ? List.of() : List.of(p.get("tags").split(",\\s*")),
                        p.get("mood"), p.get("music"), p.get("want"), p.get("")));
            }
        }
        // сначала новые записи
        posts.sort(Comparator.comparing(Post::date).thenComparing(Post::id).reversed());
        return new Blog(dir.getParent().getFileName().toString(), dir.getFileName().toString(),
                info.get("author"), info.get("title"), info.get("password"), posts);
    }

    /** Строки «имя: значение» до пустой строки; остальное (тело записи) под ключом "". */
    static Map<String, String> fields(String text) {
        Map<String, String> result = new HashMap<>();
        String[] parts = text.split("\\R\\R", 2);
        for (String line : parts[0].split("\\R")) {
            int colon = line.indexOf(':');
            String value = line.substring(colon + 1).trim();
            result.put(line.substring(0, colon).trim(), value.isEmpty() ? null : value);
        }
        result.put("", parts.length > 1 ? parts[1].trim() : "");
        return result;
    }

    static SSLSocketFactory tlsFactory(Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            Files.createDirectories(keystore.getParent());
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "auth.mail.ru", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=auth.mail.ru", "-ext", "SAN=dns:auth.mail.ru", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = socket.getInputStream();
            String[] request = String.valueOf(readLine(in)).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (request.length < 3) {
                return;
            }
            if ("CONNECT".equals(request[0])) {
                // A CONNECT to any other host or port gets a 404 instead of a tunnel, unlike a
                // general HTTP proxy, so this is the only HTTPS destination reachable through it.
                if (!"auth.mail.ru:443".equals(request[1])) {
                    notFound(socket.getOutputStream());
                    return;
                }
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                try (SSLSocket ssl = (SSLSocket) tls.createSocket(socket, null, true)) {
                    InputStream sin = ssl.getInputStream();
                    String[] authRequest = String.valueOf(readLine(sin)).split(" ");
                    Map<String, String> authHeaders = readHeaders(sin);
                    byte[] body = sin.readNBytes(Integer.parseInt(authHeaders.getOrDefault("content-length", "0")));
                    auth(authRequest, authHeaders, new String(body, StandardCharsets.ISO_8859_1), ssl.getOutputStream());
                }
                return;
            }
            blog(URI.create(request[1]), headers, socket.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** auth.mail.ru: вход (выдает новый Mpop) и выход (забывает его). */
    static void auth(String[] request, Map<String, String> headers, String body, OutputStream out) throws IOException {
        if (request.length > 1 && "POST".equals(request[0]) && request[1].equals("/cgi-bin/auth")) {
            Map<String, String> form = query(body);
            String domain = String.valueOf(form.get("Domain"));
            Blog b = blogs.get(domain.replaceFirst("\\.ru$", "") + "/" + form.get("Login"));
            String cookie = null;
            if (domain.endsWith(".ru") && b != null && b.password().equals(form.get("Password"))) {
                byte[] token = new byte[16];
                random.nextBytes(token);
                String mpop = HexFormat.of().formatHex(token);
                tokens.put(mpop, b.key());
                cookie = "Set-Cookie: Mpop=" + mpop + "; Domain=.mail.ru; Path=/";
            }
            respond(out, 200, "text/html", html("Вход", cookie != null ? "Вход выполнен." : "Неверное имя или пароль."), cookie);
        } else if (request.length > 1 && request[1].startsWith("/cgi-bin/logout")) {
            String mpop = mpop(headers);
            if (mpop != null) {
                tokens.remove(mpop);
            }
            respond(out, 200, "text/html", html("Выход", "Выход выполнен."), null);
        } else {
            notFound(out);
        }
    }

    /** blogs.mail.ru и m.blogs.mail.ru: список записей, запись, RSS. */
    static void blog(URI uri, Map<String, String> headers, OutputStream out) throws IOException {
        String host = uri.getHost();
        boolean mobile = "m.blogs.mail.ru".equals(host);
        String[] path = String.valueOf(uri.getPath()).replaceFirst("^/", "").split("/");
        Blog b = path.length >= 2 ? blogs.get(path[0] + "/" + path[1]) : null;
        // Requests for any other host also get a 404 instead of being forwarded, so every page
        // fetched through this proxy has to come from the blog folder.
        if (b == null || !(mobile || "blogs.mail.ru".equals(host)) || path.length > 3) {
            notFound(out);
            return;
        }
        String viewer = tokens.get(String.valueOf(mpop(headers)));
        boolean owner = b.key().equals(viewer);
        List<Post> posts = b.posts().stream()
                .filter(p -> "public".equals(p.access()) || viewer != null && "friends".equals(p.access()) || owner)
                .toList();
        Map<String, String> query = query(uri.getRawQuery());

        if (path.length == 3) {
            Post post = posts.stream().filter(p -> (p.id() + ".html").equals(path[2])).findFirst().orElse(null);
            if (post == null) {
                notFound(out);
            } else {
                respond(out, 200, "text/html; charset=windows-1251", mobile ? mobilePostPage(post) : postPage(b, post), null);
            }
        } else if (mobile) {
            respond(out, 200, "text/html; charset=windows-1251", mobileListPage(b, posts, query.get("skip")), null);
        } else if (query.containsKey("rss")) {
            respond(out, 200, "text/xml; charset=windows-1251", rss(b, posts, query.get("skip")), null);
        } else {
            respond(out, 200, "text/html; charset=windows-1251", listPage(b, posts, query.get("skip"), owner), null);
        }
    }

    /** Начало страницы: skip=id — записи старше id; skip=-id — страница записей, следующих за id (новее). */
    static int pageStart(List<Post> posts, String skip) {
        if (skip == null) {
            return 0;
        }
        String id = skip.substring(Math.max(0, skip.length() - 16));
        int index = 0;
        while (index < posts.size() && !posts.get(index).id().equals(id)) {
            index++;
        }
        if (index == posts.size()) {
            return 0;
        }
        return skip.startsWith("-") ? Math.max(0, index - PAGE_SIZE) : index + 1;
    }

    static byte[] listPage(Blog b, List<Post> posts, String skip, boolean owner) {
        String url = b.url("blogs.mail.ru");
        String root = "/" + b.key() + "/";
        int start = pageStart(posts, skip), end = Math.min(posts.size(), start + PAGE_SIZE);
        StringBuilder sb = new StringBuilder("<div class=\"nik\"><a href=\"").append(url).append("\">")
                .append(esc(b.author())).append("</a></div>\n<h2 class=\"blog_header\">").append(esc(b.title())).append("</h2>\n");
        for (Post p : posts.subList(start, end)) {
            sb.append("<h3>").append(esc(p.title())).append("</h3>\n<div class=\"data_line\">")
                    .append(date(p)).append(" <a href=\"").append(url).append(p.id()).append(".html\">ссылка</a>");
            if (owner) {
                sb.append(" <a href=\"").append(url).append("jupdate?id=").append(p.id()).append("\">изменить</a>")
                        .append(" <a href=\"").append(url).append("jdelpost?id=").append(p.id()).append("\">удалить</a>");
            }
            sb.append("</div>\n");
        }
        sb.append("<div class=\"lenta\">");
        if (end < posts.size()) {
            sb.append("<a href=\"").append(root).append("?skip=").append(posts.get(end - 1).id()).append("\">« Предыдущие</a> ");
        }
        if (start > 0) {
            sb.append("<a href=\"").append(root).append("?skip=-").append(posts.get(start).id()).append("\">Следующие »</a> ");
        }
        sb.append("<a href=\"").append(root).append("?rss=1\">RSS</a></div>");
        return html(b.title(), sb.toString());
    }

    static byte[] postPage(Blog b, Post p) {
        String url = b.url("blogs.mail.ru");
        String icon = switch (p.access()) {
            case "friends" -> "<img src=\"http://img.mail.ru/r/blogs/ico_friends.png\">";
            case "private" -> "<img src=\"http://img.mail.ru/r/blogs/ico_comment_show_2.png\">";
            default -> "<a href=\"" + url + "\">" + esc(b.author()) + "</a>";
        };
        StringBuilder sb = new StringBuilder("<div class=\"lenta\">").append(icon).append(' ').append(date(p))
                .append("</div>\n<h1 class=\"tems\">").append(esc(p.title()))
                .append("</h1>\n<div class=\"post\"><div class=\"cont_blog\">\n<div class=\"post_text\">").append(p.body())
                .append("</div>\n");
        List<String> meta = new ArrayList<>();
        if (p.mood() != null) {
            meta.add("настроение: " + esc(p.mood()));
        }
        if (p.music() != null) {
            meta.add("слушаю: " + esc(p.music()));
        }
        if (p.want() != null) {
            meta.add("хочется: " + esc(p.want()));
        }
        if (!meta.isEmpty()) {
            sb.append("<p class=\"gr_sm\"><span>").append(String.join("<br>", meta)).append("</span></p>\n");
        }
        if (!p.tags().isEmpty()) {
            sb.append("<p class=\"gr_sm\">Метки: ").append(String.join(", ", p.tags().stream()
                    .map(tag -> "<a href=\"" + url + "?tag=" + esc(tag) + "\">" + esc(tag) + "</a>").toList())).append("</p>\n");
        }
        sb.append("</div></div>");
        return html(p.title(), sb.toString());
    }

    static byte[] mobileListPage(Blog b, List<Post> posts, String skip) {
        String url = b.url("m.blogs.mail.ru");
        int start = pageStart(posts, skip), end = Math.min(posts.size(), start + PAGE_SIZE);
        StringBuilder sb = new StringBuilder("<p class=\"b-caption\"><span class=\"name\">").append(esc(b.title())).append("</span></p>\n");
        for (Post p : posts.subList(start, end)) {
            sb.append("<div class=\"name\">").append(esc(p.title())).append("</div>\n<div><a href=\"").append(url)
                    .append(p.id()).append(".html\">читать</a> ").append(date(p)).append("</div>\n");
        }
        if (end < posts.size()) {
            sb.append("<div class=\"pager\"><table><tr><td class=\"r\"><a href=\"/").append(b.key()).append("/?skip=").append(posts.get(end - 1).id()).append("\">Дальше</a></td></tr></table></div>");
        }
        return html(b.title(), sb.toString());
    }

    static byte[] mobilePostPage(Post p) {
        return html(p.title(), "<p class=\"b-caption\"><span class=\"name\">" + esc(p.title()) + "</span> " + date(p)
                + "</p>\n<div class=\"text\">" + p.body() + "</div>");
    }

    static byte[] rss(Blog b, List<Post> posts, String skip) {
        SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
        int start = pageStart(posts, skip), end = Math.min(posts.size(), start + PAGE_SIZE);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<rss version=\"2.0\"><channel>\n<title>")
                .append(esc(b.title())).append("</title>\n<link>").append(b.url("blogs.mail.ru")).append("</link>\n<description>")
                .append(esc(b.author())).append("</description>\n");
        for (Post p : posts.subList(start, end)) {
            sb.append("<item><title>").append(esc(p.title())).append("</title><link>").append(b.url("blogs.mail.ru"))
                    .append(p.id()).append(".html</link><pubDate>").append(rfc1123.format(p.date()))
                    .append("</pubDate>\n<description>").append(esc(p.body())).append("</description></item>\n");
        }
        return sb.append("</channel></rss>\n").toString().getBytes(CP1251);
    }

    static byte[] html(String title, String body) {
        return ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">\n<title>"
                + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n").getBytes(CP1251);
    }

    static String date(Post p) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(p.date());
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void notFound(OutputStream out) throws IOException {
        respond(out, 404, "text/html; charset=windows-1251", html("Ошибка 404", "Страница не найдена."), null);
    }

    static void respond(OutputStream out, int code, String type, byte[] body, String header) throws IOException {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n" + (header != null ? header + "\r\n" : "") + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String mpop(Map<String, String> headers) {
        for (String cookie : headers.getOrDefault("cookie", "").split(";\\s*")) {
            if (cookie.startsWith("Mpop=")) {
                return cookie.substring("Mpop=".length());
            }
        }
        return null;
    }

    static Map<String, String> query(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** Читает строку побайтно, чтобы не забрать байты TLS после CONNECT. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }
}
