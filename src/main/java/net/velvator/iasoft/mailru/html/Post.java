/*
 * Turns one downloaded blog post page into a standalone XHTML file. The constructor loads the
 * page, from a file the resolver already holds if there is one and otherwise over HTTP, and reads
 * only the date, access level and title; the body, links, images and meta lines are parsed later,
 * inside save. Posts work together through the shared resolver: setPrev and setNext copy a
 * neighbour's output link, processLinks asks the resolver for other Post objects so in-blog links
 * can be rewritten, and processMeta adds this post to each Tag it carries. save fills a fixed
 * template, writes the file and then drops the parsed page, so it can run only once per instance.
 */
package net.velvator.iasoft.mailru.html;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velvator.iasoft.mailru.Blogs;
import net.velvator.iasoft.mailru.CancelledException;
import net.velvator.iasoft.mailru.DownloadException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class Post implements Comparable<Post> {

    /**
     * Parses the date as it appears on the page and formats it for display; it uses the local time
     * zone, so the stored Date is that local time.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    /**
     * Gives the date prefix of the output file name, so names sort by day.
     */
    public static final DateFormat dateFile = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Writes the same instant in UTC for the date meta tag, so the hour can differ from the one
     * shown on the page.
     */
    public static final DateFormat htmlISODate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // 2011-04-30T03:25:54Z

    static {
        dateFormat.setTimeZone(TimeZone.getDefault());
        dateFile.setTimeZone(TimeZone.getDefault());
        htmlISODate.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Input labels, matched against the text of the page's meta lines; the tag label is
     * capitalised here but lower case in the output set below.
     */
    private static final String MUSIC_I = "слушаю: ";
    private static final String TAGS_I = "Метки: ";
    private static final String MOOD_I = "настроение: ";
    private static final String WANT_I = "хочется: ";

    /**
     * Output labels, written in front of each value in the generated postMeta block.
     */
    private static final String MUSIC_O = "слушаю: ";
    private static final String TAGS_O = "метки: ";
    private static final String MOOD_O = "настроение: ";
    private static final String WANT_O = "хочется: ";

    /**
     * matches() needs the whole text to match, and the greedy leading group makes the capture the
     * last date-and-time in the text, in dd-MM-yyyy HH:mm form.
     */
    private static final Pattern datePattern = Pattern.compile(".*(\\d\\d-\\d\\d-\\d\\d\\d\\d \\d\\d:\\d\\d).*");

    /**
     * A title equal to this marker makes initEssentialData fetch the mobile page to find the real
     * title.
     */
    private static final String SPAM_TITLE = "Запись удалена как спам";
    /**
     * Used in place of an empty title, both for the page title and for the file name.
     */
    private static final String NO_TITLE = "(без заголовка)";

    private final String url;
    /**
     * Supplies cached files, HTTP responses, and the shared Post and Tag instances for other URLs.
     */
    private final URLResolver resolver;
    private String title = "";
    /**
     * Stays null when no date is found in the header text; getDate, compareTo, save and
     * getOutputFilename all use it.
     */
    private Date date;
    /**
     * fileName and fileLink are computed together once and then reused, so the file name and links
     * that point at it stay consistent.
     */
    private String fileName;
    private String fileLink;

    /**
     * Starts as PUBLIC and keeps that value when the header element has no child elements.
     */
    private PostAccess access = PostAccess.PUBLIC;

    /**
     * Null until setPrev or setNext is called; a null link makes save remove the matching nav
     * links.
     */
    private String prevLink;
    private String nextLink;

    /**
     * The parsed source page; it is kept from construction until save releases it.
     */
    private Document doc;
    /**
     * The post's text element, found by parseDocument; links and images are rewritten inside it
     * before it is copied into the output.
     */
    private Element body;

    private String mood;
    /**
     * Built by processMeta during save, so it is not ready before save has run.
     */
    private List<Tag> tags;
    private String music;
    private String want;

    /**
     * Loading happens here, so a network or parse failure stops construction and no Post object is
     * created.
     */
    public Post(String url, URLResolver resolver) throws IOException, DownloadException, CancelledException, ParseException {
        this.url = url;
        this.resolver = resolver;

        loadPost();
    }

    /**
     * Logs the URL before rethrowing, so a failure while reading the page can be traced back to
     * its post.
     */
    private void loadPost() throws IOException, DownloadException, CancelledException, ParseException {
        doc = loadDocument(false);
        try {
            initEssentialData();
        } catch (Throwable t) {
            System.err.println("Post - url = " + url);
            throw t;
        }
    }

    /**
     * Reads the page from the resolver's local file when it has one and parses it; if there is no
     * file or reading it fails, the same URL is fetched through the resolver over HTTP.
     */
    private Document loadDocument(boolean mobile) throws IOException, DownloadException, CancelledException {
        Document result = null;
        String loadURL;
        String file;
        if (!mobile) {
            loadURL = url;
            file = resolver.getNormalFile(loadURL);
        } else {
            loadURL = Blogs.convertURLToMobile(url);
            file = resolver.getMobileFile(loadURL);
        }

        // A read error on the local file is only logged, so the code falls back to the HTTP fetch.
        if (file != null) {
            try {
                result = Jsoup.parse(new File(file), Blogs.BLOG_ENCODING, loadURL);
            } catch (IOException e) {
                System.err.println("Failed to load file: " + file);
                e.printStackTrace();
            }
        }

        // The response is closed by try-with-resources once jsoup has finished reading its stream.
        if (result == null) {
            try (
                CloseableHttpResponse response = resolver.getContents(loadURL)
            ) {
                result = Jsoup.parse(response.getEntity().getContent(), Blogs.BLOG_ENCODING, loadURL);
            }
        }

        // Any later html() call on this page writes UTF-8 with XHTML-style entity escaping.
        Document.OutputSettings outSettings = result.outputSettings();
        result.outputSettings(outSettings.charset("UTF-8").escapeMode(Entities.EscapeMode.xhtml));

        return result;
    }

    /**
     * Reads the header for the date and access icon from one of two page layouts, then reads the
     * title.
     */
    private void initEssentialData() throws IOException, DownloadException, CancelledException, ParseException {
        Elements es = doc.select("div.lenta");
        Element e = es.first();
        // Falls back to the second layout's date paragraph; if neither element exists, e is null
        // and text() below throws.
        if (e == null) {
            es = doc.select("#zapis_div > div.date > p");
            e = es.first();
        }
        String text = e.text();

        // If no date is found, date stays null and no error is raised here.
        Matcher matcher = datePattern.matcher(text);
        if (matcher.matches()) {
            String dateText = matcher.group(1);
            date = dateFormat.parse(dateText);
        }

        // The access level is read from the first child element: one of two known icon images sets
        // FRIENDS or PRIVATE, and any other image or element sets PUBLIC.
        if (e.children().size() > 0) {
            Element privacy = e.child(0);
            if ("img".equals(privacy.tagName())) {
                switch (privacy.attr("src")) {
                    case "http://img.mail.ru/r/blogs/ico_friends.png":
                        access = PostAccess.FRIENDS;
                        break;
                    case "http://img.mail.ru/r/blogs/ico_comment_show_2.png":
                        access = PostAccess.PRIVATE;
                        break;
                    default:
                        access = PostAccess.PUBLIC;
                        break;
                }
            } else {
                access = PostAccess.PUBLIC;
            }
        }

        // With no title header, title stays the empty string it was initialised to.
        Element header = doc.select("h1.tems").first();
        if (header != null) {
            title = header.text().trim();
        }

        // Any failure while loading or reading the mobile page is logged and ignored, so the title
        // keeps the spam marker.
        if (SPAM_TITLE.equals(title)) {
            try {
                Document mdoc = loadDocument(true);
                header = mdoc.select("p.b-caption > span.name").first();
                if (header != null) {
                    title = header.text().trim();
                }
            } catch (Throwable t) {
                System.err.println("Span title: Failed to load mobile version of " + url);
                t.printStackTrace();
            }
        }
    }

    /**
     * Orders posts by date and assumes both dates were parsed.
     */
    @Override
    public int compareTo(Post o) {
        return date.compareTo(o.date);
    }

    /**
     * Only the neighbour's output link is kept, so the link is fixed when this is called, not when
     * save runs.
     */
    public void setPrev(Post prev) {
        this.prevLink = prev.getOutputLink();
    }

    public void setNext(Post next) {
        this.nextLink = next.getOutputLink();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Never returns an empty string: for example, an empty title gives the NO_TITLE text.
     */
    public String getNormalizedTitle() {
        return title == null || title.isEmpty() ? NO_TITLE : title;
    }

    public String getDate() {
        return dateFormat.format(date);
    }

    /**
     * Must run after setPrev and setNext, because those links are read here. saveLocation is
     * joined to the file name as plain text, so it needs a trailing separator.
     */
    public void save(String saveLocation, boolean saveImages, String author) throws FileNotFoundException, UnsupportedEncodingException, Exception {
        try {
            // Finds the body and fills the tags, mood, music and want fields, all of which the
            // code below reads.
            parseDocument();

            // Each selector below expects its element to exist in the template; removing one from
            // the template makes the matching step fail with a null element.
            Document outputDoc = Jsoup.parse(htmlTemplate);
            Document.OutputSettings outSettings = outputDoc.outputSettings();
            outputDoc.outputSettings(outSettings.charset("UTF-8").escapeMode(Entities.EscapeMode.xhtml));

            Elements elems;
            Element elem;

            elems = outputDoc.select("meta[name=author]");
            elem = elems.first();
            elem.attr("content", author);

            elems = outputDoc.select("meta[name=access]");
            elem = elems.first();
            elem.attr("content", access.toString());

            elems = outputDoc.select("meta[name=date]");
            elem = elems.first();
            // Written as UTC with a trailing Z, for example yyyy-MM-ddTHH:mm:ssZ.
            elem.attr("content", htmlISODate.format(date));

            elems = outputDoc.select("meta[name=keywords]");
            elem = elems.first();
            // Each tag name is added with ", " after it and the last separator is cut off, so tags
            // a and b give "a, b".
            if (tags.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (Tag tag : tags) {
                    sb.append(tag.getName()).append(", ");
                }
                sb.delete(sb.length() - ", ".length(), sb.length());
                elem.attr("content", sb.toString());
            } else {
                elem.remove();
            }

            // The alternate link points back at the source URL of the post.
            elems = outputDoc.select("link[rel=alternate]");
            elem = elems.first();
            elem.attr("href", url);

            // Without a neighbour the placeholder link is removed, so no link to the template's
            // placeholder file stays in the output.
            elems = outputDoc.select("link[rel=prev]");
            elem = elems.first();
            if (prevLink != null)
                elem.attr("href", prevLink);
            else
                elem.remove();

            elems = outputDoc.select("link[rel=next]");
            elem = elems.first();
            if (nextLink != null)
                elem.attr("href", nextLink);
            else
                elem.remove();

            // When the access level has an icon data URL, an inline image with that size and
            // tooltip goes before the date; otherwise only the date text is written.
            elem = outputDoc.getElementById("postDate");
            if (access.getDataURL() == null)
                elem.text(getDate());
            else
                elem.html("<img src=\"" + access.getDataURL() + "\" width=\"" + access.getSize() + "\" " +
                        "height=\"" + access.getSize() + "\" " +
                        "alt=\"" + access.getTitleAttribute() + "\" " +
                        "title=\"" + access.getTitleAttribute() + "\"> " + getDate());

            elem = outputDoc.getElementById("prevPost");
            if (prevLink != null)
                elem.attr("href", prevLink);
            else
                elem.remove();

            elem = outputDoc.getElementById("nextPost");
            if (nextLink != null)
                elem.attr("href", nextLink);
            else
                elem.remove();

            // The visible heading is removed for an untitled post, while the title element below
            // still gets the NO_TITLE text.
            elem = outputDoc.getElementById("postTitle");
            if (title != null && !title.isEmpty()) {
                elem.text(title);
            } else {
                elem.remove();
            }

            elem = outputDoc.getElementsByTag("title").first();
            elem.text(getNormalizedTitle());

            // Copies the already rewritten body markup into the template.
            elem = outputDoc.getElementById("postText");
            elem.html(body.html());

            // Each of mood, want and music either adds a labelled paragraph and fills its meta
            // tag, or removes that meta tag when the value is null.
            elem = outputDoc.getElementById("postMeta");
            elem.empty();
            if (mood != null) {
                elem.appendElement("p").attr("id", "postMood").text(MOOD_O + mood);
                Element metaMood = outputDoc.select("meta[name=mood]").first();
                metaMood.attr("content", mood);
            } else {
                Element metaMood = outputDoc.select("meta[name=mood]").first();
                metaMood.remove();
            }
            if (want != null) {
                elem.appendElement("p").attr("id", "postWant").text(WANT_O + want);
                Element metaWant = outputDoc.select("meta[name=want]").first();
                metaWant.attr("content", want);
            } else {
                Element metaWant = outputDoc.select("meta[name=want]").first();
                metaWant.remove();
            }
            if (music != null) {
                elem.appendElement("p").attr("id", "postMusic").text(MUSIC_O + music);
                Element metaMusic = outputDoc.select("meta[name=music]").first();
                metaMusic.attr("content", music);
            } else {
                Element metaMusic = outputDoc.select("meta[name=music]").first();
                metaMusic.remove();
            }
            // The tags paragraph is built as raw HTML from each Tag's own markup, joined with ", "
            // in the same way as the keywords.
            if (tags.size() > 0) {
                StringBuilder postMeta = new StringBuilder();
                postMeta.append("<p id=\"postTags\">").append(TAGS_O);
                for (Tag tag : tags) {
                    postMeta.append(tag.html()).append(", ");
                }
                postMeta.delete(postMeta.length() - ", ".length(), postMeta.length());
                postMeta.append("</p>\n");
                elem.append(postMeta.toString());
            }

            // The output file is always written as UTF-8 and closed when the block ends.
            try (
                PrintWriter writer = new PrintWriter(saveLocation + getOutputFilename(), "UTF-8");
            ) {
                writer.println(outputDoc.html());
            }

            // Drops the parsed page so it can be garbage collected; after this, parseDocument has
            // no document and a second save fails.
            releaseDocument();
        } catch (Throwable t) {
            throw t;
        }
    }

    /**
     * The name is the day, a space, the filtered title (or NO_TITLE), then .html; the link form is
     * made from that name once, at the same time.
     */
    public String getOutputFilename() {
        if (fileName == null) {
            String ftitle;
            if (title.isEmpty())
                ftitle = NO_TITLE;
            else
                ftitle = URLUtils.filterFilename(title);
            fileName = dateFile.format(date) + " " + ftitle + ".html";
            fileLink = URLUtils.filterLink(fileName);
        }

        return fileName;
    }

    /**
     * Other posts call this for their prev/next and in-body links, so it may run before this post
     * is saved.
     */
    public String getOutputLink() {
        if (fileName == null) {
            getOutputFilename();
        }
        return fileLink;
    }

    private void releaseDocument() {
        doc = null;
        body = null;
        mood = null;
        music = null;
    }

    /**
     * Tries the standard blog layout first and then the alternate feed layout; if neither matches,
     * body is null and the next step throws.
     */
    private void parseDocument() throws Exception {
        body = doc.select("div.post > div.cont_blog > div.post_text").first();
        if(body == null) {//работаем в другой ленте mooddy
            body = doc.select("div.message_inner  div.post_text").first();
        }
        {
            // When the marked line break exists, it is removed along with the last classed div,
            // but only if that div also carries a style attribute.
            Element br = body.select("br[class=think]").first();
            if (br != null) {
                br.remove();

                // not sure about this div (at least in case of mooddy)
                Element lastDiv = body.select("div[class]").last();
                if (lastDiv != null && lastDiv.hasAttr("style"))
                    lastDiv.remove();
            }
        }

        // Links come first, and resolving them may load and build other Post objects through the
        // resolver.
        processLinks();
        processImages();
        processMeta();
    }

    /**
     * Only links that are absolute, point into the same directory as this post and end in .html
     * are rewritten; any other link keeps its href and loses only its onclick handler.
     */
    private void processLinks() throws Exception {
        Elements links = body.select("a");
        for (Element aLink : links) {
            aLink.removeAttr("onclick");
            // absUrl resolves relative hrefs against the page's base URL set in loadDocument.
            String href = aLink.absUrl("href");
            if (href != null && href.startsWith(url.substring(0, url.lastIndexOf('/'))) && href.endsWith(".html")) {
                int lastSlash = href.lastIndexOf('/') + 1;
                // File names shorter than 21 characters get leading zeros: for example, an
                // 8-character name such as 1234.html gets 13 zeros added in front.
                StringBuilder file = new StringBuilder(href.substring(lastSlash));

                // fix file names: prepend zeros if too short
                while (file.length() < 21) {
                    System.out.println("Fixing link...");
                    file.insert(0, '0'); // this should be the first character in the name - this is why it is done in cycle
                }
                href = href.substring(0, lastSlash) + file;

                System.out.println("Resolving link: " + href);

                try {
                    // On success the link points at the other post's local file and opens in the
                    // same window; on failure the original href stays.
                    Post post = resolver.resolvePost(href);
                    aLink.attr("href", post.getOutputLink());
                    aLink.removeAttr("target");
                } catch (Throwable t) {
                    System.err.println("Failed to resolve link to other post: " + href);
                    System.err.println("It will be left unmodified.");
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces image sources that go through the site's picture proxy with the address carried in
     * their url parameter.
     */
    private void processImages() {
        Elements images = body.select("img");
        for (Element image : images) {
            String src = image.attr("src");

            int index = src.indexOf(".my.mail.ru/pic?");
            if (index > 0) {
                // Example: a src ending in pic?url=a%2Fb&w=1 leaves url=a%2Fb&w=1, then a%2Fb
                // after the url= prefix, then stops at the ampersand.
                String imageURL = src.substring(index + ".my.mail.ru/pic?".length());

                imageURL = imageURL.substring(imageURL.indexOf("url=") + "url=".length());
                int amp = imageURL.indexOf("&");
                if (amp > 0)
                    imageURL = imageURL.substring(0, amp);

                try {
                    // Wrapping the value as a query string and reading getQuery() back
                    // percent-decodes it, so a%2Fb becomes a/b.
                    URI uri = new URI("http://my.mail.ru/pic?" + imageURL);
                    image.attr("src", uri.getQuery());
                } catch (URISyntaxException e) {
                    System.err.println("Cannot cleanup image src: " + src);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gray meta paragraphs are taken from the standard layout, or from the alternate feed layout
     * when the first selector finds none.
     */
    private void processMeta() {
        Elements grayMeta = doc.select("div.post > div.cont_blog > p.gr_sm");
        if(grayMeta.size() == 0) {//работаем в другой ленте mooddy
            grayMeta = doc.select("div.message_inner > div.text p.gr_sm");
        }
        // Resets the fields so that only values found in this run are kept.
        mood = null;
        tags = new ArrayList<>();
        music = null;
        want = null;

        for (Element me : grayMeta) {
            String mt = me.text().trim();
            // Each link in a tags paragraph becomes a shared Tag, looked up by its lower-cased,
            // trimmed text, and this post is added to that tag's post list.
            if (mt.startsWith(TAGS_I)) {
                Elements atags = me.select("a");
                for (Element atagLink : atags) {
                    String tagName = atagLink.text().trim().toLowerCase();
                    Tag tag = resolver.resolveTag(tagName);
                    tags.add(tag);
                    tag.getPosts().add(this);
                }
            } else {
                // Other paragraphs are read only from the direct text nodes of their first child
                // element, each matched against the mood, music and want labels; a later match
                // overwrites an earlier one.
                List<TextNode> tns = me.child(0).textNodes();
                for (TextNode tn : tns) {
                    String t = tn.text().trim();
                    if (t.startsWith(MOOD_I)) {
                        mood = t.substring(MOOD_I.length());
                    } else if (t.startsWith(MUSIC_I)) {
                        music = t.substring(MUSIC_I.length());
                    } else if (t.startsWith(WANT_I)) {
                        want = t.substring(WANT_I.length());
                    }
                }
            }
        }
    }

    /**
     * The template's meta, link and id placeholders are the elements save looks up and then fills
     * or removes.
     */
    private static final String htmlTemplate =
            "<!DOCTYPE html\n" +
            "     PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n" +
            "     \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n\n" +

            "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
            "<head>\n" +
            "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
            "    <meta http-equiv=\"Content-Style-Type\" content=\"text/css\">\n" +
            "\n" +
            "    <meta name=\"generator\" content=\"iaSoft-BlogsMail-Downloader/2.0\">\n" +
            "    <link rel=\"generator\"  href=\"http://downloader.example/ru/blogs-mailru/\">\n" +
            "\n" +
            "    <meta name=\"author\" content=\"\">\n" +
            "    <meta name=\"access\" content=\"\">\n" +
            "    <meta name=\"date\" content=\"\">\n" +
            "    <meta name=\"keywords\" content=\"\">\n" +
            "\n" +
            "    <meta name=\"mood\" content=\"\">\n" +
            "    <meta name=\"music\" content=\"\">\n" +
            "    <meta name=\"want\" content=\"\">\n" +
            "\n" +
            "    <link rel=\"stylesheet\" type=\"text/css\" href=\"default.css\">\n" +
            "\n" +
            "    <link rel=\"alternate\" href=\"original-link\" type=\"text/html\">\n" +
            "\n" +
            "    <link rel=\"index\" href=\"!index.html\" type=\"text/html\">\n" +
            "    <link rel=\"prev\" href=\"prev.html\" type=\"text/html\">\n" +
            "    <link rel=\"next\" href=\"next.html\" type=\"text/html\">\n" +
            "\n" +
            "<title></title>\n" +
            "\n" +
            "</head>\n" +
            "<body>\n" +
            "<div id=\"lenta\">\n" +
            "  <p id=\"postDate\"></p>\n" +
            "  <p id=\"nav\">\n" +
            "    <a id=\"prevPost\">« Предыдущая запись</a>\n" +
            "    ·\n" +
            "    <a id=\"nextPost\">Следующая запись »</a>\n" +
            "  </p>" +
            "</div>\n" +
            "<h1 id=\"postTitle\"></h1>\n" +
            "<div id=\"postText\"></div>\n" +
            "<div id=\"postMeta\"></div>\n" +
            "</body></html>\n";

}
