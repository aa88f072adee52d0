/*
 * Saves a whole blog as linked local HTML pages. runImpl first reads the author and title from the
 * blog's first page. It then takes the post URL list from the normal mapping file, else from the
 * mobile one converted to normal URLs, else by scanning the blog. Next it copies the stylesheet
 * and resolves and saves each post with links to its neighbours. It finishes with the index page
 * and the tag pages. The inner Resolver gives posts access to the mapping files, the HTTP client
 * and the shared Post and Tag caches. The progress fields written by the worker are read by the
 * synchronized monitor methods.
 */
package net.velvator.iasoft.mailru.html;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.velvator.iasoft.mailru.BadHTTPResponseException;
import net.velvator.iasoft.mailru.BlogDownloader;
import net.velvator.iasoft.mailru.Blogs;
import net.velvator.iasoft.mailru.CancelledException;
import net.velvator.iasoft.mailru.Domain;
import net.velvator.iasoft.mailru.DownloadException;
import net.velvator.iasoft.mailru.ForbiddenException;
import net.velvator.iasoft.mailru.PageNotFoundException;
import net.velvator.iasoft.mailru.RunnableProgressMonitor;
import net.velvator.iasoft.mailru.ScanningException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

public class HTMLPlusDownloader extends BlogDownloader implements RunnableProgressMonitor {

    /**
     * Passed unchanged to every Post.save call.
     */
    private final boolean saveImages;

    /**
     * Parsed mapping files, each null when no filename was given; the constructor checks that each
     * one matches the blog URL.
     */
    private final Mappings normal, mobile;

    /**
     * Filled by getBlogTitle, with a fallback, and written into the author meta and headings of
     * every generated page.
     */
    private String blogAuthor, blogTitle;

    /**
     * Single shared instance handed to each Post, so all posts see the same caches.
     */
    private final URLResolver resolver;

    /**
     * Cache that makes each post URL map to exactly one Post object.
     */
    private final Map<String, Post> urlToPost = new HashMap<>();

    /**
     * Sorted by name, so tag pages are written and listed in alphabetical order.
     */
    private final SortedMap<String, Tag> nameToTag = new TreeMap<>();

    /**
     * Stays true until the post count is known, so the monitor shows an indeterminate bar while
     * the title is fetched and the blog is scanned.
     */
    private boolean inDeterminate = true;

    /**
     * postsNumber is -1 until the entry list is built, and getStatus omits the counter until then.
     * postNum counts the posts started so far.
     */
    private volatile int postsNumber = -1, postNum;

    public HTMLPlusDownloader(String blogURL,
            String saveLocation,
            CloseableHttpClient client,
            String normalMapFilename,
            String mobileMapFilename,
            boolean saveImages,
            boolean saveComments) throws ClassCastException, IllegalArgumentException {
        super(blogURL, saveLocation, client);
        // Both mappings must be loaded before checkURLs runs, because it compares their first
        // entries with the blog URL.
        normal = normalMapFilename != null ? new Mappings(normalMapFilename) : null;
        mobile = mobileMapFilename != null ? new Mappings(mobileMapFilename) : null;
        checkURLs(normal, false);
        checkURLs(mobile, true);
        // Created after the maps because Resolver reads the normal and mobile fields.
        resolver = new Resolver();
        this.saveImages = saveImages;
    }

    /**
     * Compares only the first saved entry; a null map passes. For the mobile map the blog URL is
     * converted to its mobile form before the prefix test.
     */
    private void checkURLs(Mappings map, boolean isMobile) throws DifferentURLException {
        String url = !isMobile ? blogURL : Blogs.convertURLToMobile(blogURL);
        if (map != null && !map.getEntries().get(0).startsWith(url)) {
            throw new DifferentURLException(url, map.getEntries().get(0));
        }
    }

    private class Resolver implements URLResolver {
        @Override
        public String getNormalFile(String url) {
            return getFileFromMap(normal, url);
        }

        @Override
        public String getMobileFile(String url) {
            return getFileFromMap(mobile, url);
        }

        /**
         * Returns null when that mapping file was not given; otherwise it returns the Mappings
         * lookup result.
         */
        private String getFileFromMap(Mappings map, String url) {
            if (map == null) {
                return null;
            }

            return map.getFile(url);
        }

        @Override
        public CloseableHttpResponse getContents(String url) throws
                ClientProtocolException, IOException, CancelledException,
                DownloadException, PageNotFoundException {
            // Goes through the downloader's inherited executeRequest; the caller owns the returned
            // response and must close it.
            HttpGet get = new HttpGet(url);
            return executeRequest(get);
        }

        @Override
        public Post resolvePost(String url) throws
                ClientProtocolException, IOException, CancelledException,
                PageNotFoundException, DownloadException, ParseException {
            // The Post is cached only after its constructor succeeds, so a failed construction
            // leaves nothing in the map.
            Post result = urlToPost.get(url);
            if (result == null) {
                result = new Post(url, resolver);
                urlToPost.put(url, result);
            }

            return result;
        }

        @Override
        public Tag resolveTag(String name) {
            // A Tag is created on its first mention. This is the only place nameToTag grows, so
            // the tag set is complete only after every post has been resolved.
            Tag result = nameToTag.get(name);
            if (result == null) {
                result = new Tag(name);
                nameToTag.put(name, result);
            }

            return result;
        }
    }

    @Override
    protected void runImpl() throws Exception {
        // The title and author must be known first, because every Post.save call below uses
        // blogAuthor.
        getBlogTitle();

        List<String> entries = getEntries();

        List<Post> postsList = new ArrayList<>(entries.size());

        // Cleared under the same lock the monitor getters use, once getEntries has set
        // postsNumber.
        synchronized (this) {
            inDeterminate = false;
        }

        writeCSS();

        Post prev = null;

        for (String url : entries) {
            // Cancellation is checked between posts; a post already being saved is not
            // interrupted.
            checkCancelled();

            // Incremented before the post is processed, so the counter includes the post in
            // progress: with 10 entries it reads 3 while the third is handled.
            postNum++;
            setPage(url);

            Post post = resolver.resolvePost(url);
            // Each post is saved one iteration late, once its next neighbour is set. For entries
            // A, B, C: B's pass links A and B and saves A, C's pass saves B, and C is saved after
            // the loop.
            if (prev != null) {
                post.setPrev(prev);
                prev.setNext(post);

                prev.save(saveLocation, saveImages, blogAuthor);
            }

            prev = post;

            postsList.add(post);
        }

        // Saves the final post, which has no successor; this is skipped when the list is empty.
        if (prev != null) {
            prev.save(saveLocation, saveImages, blogAuthor);
        }

        // Tags are written last, because nameToTag is filled while posts are resolved.
        writeIndex(postsList);
        writeTags();
    }

    /**
     * Author comes from the first untitled link in div.nik, else the first styled link in
     * #user_status; title comes from h2.blog_header. Any failure, including a missing element,
     * falls through to the catch below.
     */
    private void getBlogTitle() throws
            ClientProtocolException,
            IOException,
            BadHTTPResponseException,
            ForbiddenException,
            PageNotFoundException,
            CancelledException {
        try {
            try (CloseableHttpResponse response = executeRequest(new HttpGet(blogURL))) {
                Document doc = Jsoup.parse(response.getEntity().getContent(), Blogs.BLOG_ENCODING, "/");

                Elements es = doc.select("div.nik a:not([title])");
                org.jsoup.nodes.Element e = es.first();
                if (e == null) {
                    es = doc.select("#user_status a[style]");
                    e = es.first();
                }

                blogAuthor = e.text();

                es = doc.select("h2.blog_header");
                e = es.first();

                blogTitle = e.text();
            }
        } catch (Throwable t) {
            System.err.println("Can't download the first page of the blog " + blogURL);
            System.err.println("Will fallback to author email and no title");

            // Keeps whatever was parsed before the failure; for example, a found author with a
            // missing header replaces only the title.
            if (blogTitle == null) {
                blogTitle = "(Нет названия)";
            }
            if (blogAuthor == null) {
                Domain domain = null;
                String tail = null;

                // Builds an address from the URL: it takes the part after the matching domain's
                // start URL, drops one trailing slash, and appends '@' plus the domain name. For a
                // start URL S and the blog URL S + "ivan/", the author becomes "ivan@" plus the
                // domain.
                for (Domain d : Domain.values()) {
                    String head = Blogs.getBlogStartURL(d);
                    if (blogURL.startsWith(head)) {
                        tail = blogURL.substring(head.length());
                        domain = d;
                        break;
                    }
                }

                if (tail.endsWith("/")) {
                    tail = tail.substring(0, tail.length() - 1);
                }

                blogAuthor = tail + '@' + domain.getDomain();
            }

            System.err.println("Fallback - author: " + blogAuthor + "; title: " + blogTitle);
            t.printStackTrace();
        }
    }

    private List<String> getEntries() throws
            ClientProtocolException,
            BadHTTPResponseException,
            ForbiddenException,
            IOException,
            CancelledException,
            ScanningException {
        // Priority order: normal mapping, then mobile mapping, then a live scan. Each branch sets
        // postsNumber before returning.
        if (normal != null) {
            postsNumber = normal.getEntries().size();
            return normal.getEntries();
        } else if (mobile != null) {
            List<String> mobileEntries = mobile.getEntries();

            // Each mobile URL is replaced through the iterator with its normal form, so the same
            // list object is returned holding normal URLs.
            for (ListIterator<String> it = mobileEntries.listIterator(); it.hasNext();) {
                String url = it.next();
                it.set(Blogs.convertURLToNormal(url));
            }

            postsNumber = mobileEntries.size();
            return mobileEntries;
        }

        // scanBlog fills the inherited entries list, which is then reversed in place, so posts are
        // processed in the opposite of scan order.
        scanBlog();

        Collections.reverse(entries);

        postsNumber = entries.size();
        return entries;
    }

    private void writeCSS() throws IOException {
        // saveLocation is used as a plain prefix, so it must already end with a path separator;
        // the same holds for every file written below.
        try (OutputStream os
                = new BufferedOutputStream(new FileOutputStream(saveLocation + "default.css"))) {

            try (InputStream is = getClass().getResourceAsStream("default.css")) {
                byte[] buffer = new byte[4096];
                int len;

                // Copies the classpath resource default.css in 4096-byte chunks until read stops
                // returning data.
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            }
        }
    }

    /**
     * Index page skeleton; writeIndex fills the author meta, title, h1#blogTitle and ol#postsList.
     */
    private static final String htmlIndexTemplate = "<!DOCTYPE html\n"
            + "     PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n"
            + "     \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
            + "\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
            + "<head>\n"
            + "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
            + "    <meta http-equiv=\"Content-Style-Type\" content=\"text/css\">\n"
            + "\n"
            + "    <meta name=\"generator\" content=\"Sample-BlogsMail-Downloader/2.0\">\n"
            + "    <link rel=\"generator\"  href=\"http://downloader.example/ru/blogs-mailru/\">\n"
            + "\n"
            + "    <meta name=\"author\" content=\"\">\n"
            + "\n"
            + "    <link rel=\"stylesheet\" type=\"text/css\" href=\"default.css\">\n"
            + "\n"
            + "<title></title>\n"
            + "\n"
            + "</head>\n"
            + "<body>\n"
            + "<h1 id=\"blogTitle\"></h1>\n"
            + "<ol id=\"postsList\"></ol>\n"
            + "</body></html>\n";

    private void writeIndex(List<Post> postsList) throws FileNotFoundException, UnsupportedEncodingException {
        Document outputDoc = Jsoup.parse(htmlIndexTemplate);
        Document.OutputSettings outSettings = outputDoc.outputSettings();
        // The UTF-8 charset matches both the meta tag and the PrintWriter encoding; xhtml escaping
        // keeps entities valid in the XHTML doctype.
        outputDoc.outputSettings(
                outSettings
                .charset("UTF-8")
                .escapeMode(Entities.EscapeMode.xhtml)
        );

        Elements elems = outputDoc.select("meta[name=author]");
        org.jsoup.nodes.Element elem = elems.first();
        elem.attr("content", blogAuthor);

        elem = outputDoc.getElementById("blogTitle");
        elem.text(blogTitle);

        elem = outputDoc.getElementsByTag("title").first();
        elem.text(blogTitle);

        elem = outputDoc.getElementById("postsList");
        // Posts are listed in entry order, the same order in which runImpl linked them.
        for (Post p : postsList) {
            appendPostItem(elem, p.getOutputLink(), p);
        }

        try (PrintWriter writer = new PrintWriter(saveLocation + "!index.html", "UTF-8")) {
            writer.println(outputDoc.html());
        }
    }

    /**
     * Builds one item: a link labelled with the normalized title, a space, then the date in
     * parentheses inside span.postDate.
     */
    private static void appendPostItem(org.jsoup.nodes.Element list, String href, Post p) {
        org.jsoup.nodes.Element li = list.appendElement("li");
        li.appendElement("a").attr("href", href).text(p.getNormalizedTitle());
        li.appendText(" ");
        li.appendElement("span").addClass("postDate").text("(" + p.getDate() + ")");
    }

    /**
     * The tag page skeleton uses "../default.css" and writeTag prefixes post links with "../",
     * which fit pages one level below saveLocation, such as the tags directory writeTags creates.
     */
    private static final String htmlTagTemplate = "<!DOCTYPE html\n"
            + "     PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n"
            + "     \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
            + "\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
            + "<head>\n"
            + "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
            + "    <meta http-equiv=\"Content-Style-Type\" content=\"text/css\">\n"
            + "\n"
            + "    <meta name=\"generator\" content=\"Sample-BlogsMail-Downloader/2.0\">\n"
            + "    <link rel=\"generator\"  href=\"http://downloader.example/ru/blogs-mailru/\">\n"
            + "\n"
            + "    <meta name=\"author\" content=\"\">\n"
            + "\n"
            + "    <link rel=\"stylesheet\" type=\"text/css\" href=\"../default.css\">\n"
            + "\n"
            + "<title></title>\n"
            + "\n"
            + "</head>\n"
            + "<body>\n"
            + "<h1 id=\"tagName\"></h1>\n"
            + "<ol id=\"postsList\"></ol>\n"
            + "</body></html>\n";

    private void writeTags() throws FileNotFoundException, UnsupportedEncodingException {
        // The mkdir result is ignored, so an existing directory is fine.
        new File(saveLocation + "tags").mkdir();

        for (Tag tag : nameToTag.values()) {
            writeTag(tag);
        }

        writeTagList();
    }

    private void writeTag(Tag tag) throws FileNotFoundException, UnsupportedEncodingException {
        Document outputDoc = Jsoup.parse(htmlTagTemplate);
        Document.OutputSettings outSettings = outputDoc.outputSettings();
        outputDoc.outputSettings(
                outSettings
                .charset("UTF-8")
                .escapeMode(Entities.EscapeMode.xhtml)
        );

        Elements elems = outputDoc.select("meta[name=author]");
        org.jsoup.nodes.Element elem = elems.first();
        elem.attr("content", blogAuthor);

        elem = outputDoc.getElementById("tagName");
        elem.text(tag.getName());

        elem = outputDoc.getElementsByTag("title").first();
        elem.text(tag.getName());

        elem = outputDoc.getElementById("postsList");
        // Each post link gets a "../" prefix because tag pages sit one directory deeper than the
        // post files.
        for (Post p : tag.getPosts()) {
            appendPostItem(elem, "../" + p.getOutputLink(), p);
        }

        try (PrintWriter writer = new PrintWriter(saveLocation + tag.getFilename(), "UTF-8")) {
            writer.println(outputDoc.html());
        }
    }

    /**
     * Skeleton for the page listing all tags; the list keeps the id postsList even though it holds
     * tags.
     */
    private static final String htmlTagsListTemplate = "<!DOCTYPE html\n"
            + "     PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n"
            + "     \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
            + "\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
            + "<head>\n"
            + "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
            + "    <meta http-equiv=\"Content-Style-Type\" content=\"text/css\">\n"
            + "\n"
            + "    <meta name=\"generator\" content=\"Sample-BlogsMail-Downloader/2.0\">\n"
            + "    <link rel=\"generator\"  href=\"http://downloader.example/ru/blogs-mailru/\">\n"
            + "\n"
            + "    <meta name=\"author\" content=\"\">\n"
            + "\n"
            + "    <link rel=\"stylesheet\" type=\"text/css\" href=\"default.css\">\n"
            + "\n"
            + "<title></title>\n"
            + "\n"
            + "</head>\n"
            + "<body>\n"
            + "<h1 id=\"blogTitle\"></h1>\n"
            + "<h2>Метки блога</h2>\n"
            + "<ul id=\"postsList\"></ul>\n"
            + "</body></html>\n";

    private void writeTagList() throws FileNotFoundException, UnsupportedEncodingException {
        Document outputDoc = Jsoup.parse(htmlTagsListTemplate);
        Document.OutputSettings outSettings = outputDoc.outputSettings();
        outputDoc.outputSettings(
                outSettings
                .charset("UTF-8")
                .escapeMode(Entities.EscapeMode.xhtml)
        );

        Elements elems = outputDoc.select("meta[name=author]");
        org.jsoup.nodes.Element elem = elems.first();
        elem.attr("content", blogAuthor);

        elem = outputDoc.getElementById("blogTitle");
        elem.text(blogTitle);

        elem = outputDoc.getElementsByTag("title").first();
        elem.text(blogTitle);

        elem = outputDoc.getElementById("postsList");
        // Each tag entry shows its name, linked via getLink, and the number of posts carrying it.
        for (Tag tag : nameToTag.values()) {
            org.jsoup.nodes.Element li = elem.appendElement("li");
            li.appendElement("a").attr("href", tag.getLink()).text(tag.getName());
            li.appendText(" ");
            li.appendElement("span").addClass("tagPostsNum")
                    .text("(" + "записей: " + tag.getPosts().size() + ")");
        }

        try (PrintWriter writer = new PrintWriter(saveLocation + "!tags.html", "UTF-8")) {
            writer.println(outputDoc.html());
        }
    }

    @Override
    public synchronized String getStatus() {
        // A non-null status from the base class takes priority; otherwise the message reflects
        // cancellation, running or finished state.
        String result = super.getStatus();
        if (result == null) {
            if (cancelled) {
                result = "Сохранение блога отменено.";
            } else if (inProgress) {
                result = "Сохранение блога...";
            } else {
                result = "Сохранение блога завершено.";
            }

            // The counter is appended only once the total is known, for example "3 из 10".
            if (postsNumber != -1) {
                result += "  Обработано записей: " + postNum + " из " + postsNumber;
            }
        }
        return result;
    }

    @Override
    public synchronized boolean isInderterminate() {
        // True during the title fetch and the blog scan, false once the post count has been set.
        return inDeterminate;
    }

    @Override
    public synchronized int getMaximumValue() {
        // Returns -1 until getEntries has determined the total.
        return postsNumber;
    }

    @Override
    public synchronized int getValue() {
        return postNum;
    }
}
