/*
 * Collects blog entry links by walking a blog's listing pages from blogURL, following the first
 * navigation link on each page until it carries a negative skip offset or ends in an RSS query.
 * Each page is fetched through executeRequest, so it inherits Downloader's throttling, retries and
 * cancellation, and is parsed with jsoup as windows-1251. Links under div.data_line are filtered
 * into entries, and the scanning flag set around the walk lets getStatus report the running count.
 */
package net.velvator.iasoft.mailru;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class BlogDownloader extends Downloader {
    /**
     * Links are appended in page order; duplicates are not removed, and 100 is only the initial
     * capacity.
     */
    protected final List <String> entries = new ArrayList <>(100);

    protected boolean scanning;

    protected BlogDownloader(String blogURL, String saveLocation, CloseableHttpClient client) {
        super(blogURL, saveLocation, client);
    }

    protected void scanBlog() throws IOException, ClientProtocolException, CancelledException, ScanningException, BadHTTPResponseException, ForbiddenException {
        int page = 0;

        setPage(blogURL);
        setScanning(true);
        do {
            // The counter only numbers log lines; the loop is driven by currPage.
            System.out.println("Scanning page " + (++page) + "...\t" + currPage);
            try (CloseableHttpResponse response = executeRequest(new HttpGet(currPage))) {
                // Only raw href attributes are read afterwards, so the "/" base URI does not
                // change the stored links.
                Document doc = Jsoup.parse(response.getEntity().getContent(), Blogs.BLOG_ENCODING, "/");
                Elements es = doc.select("div.data_line a");

                for (Element element : es) {
                    checkCancelled();

                    String text = element.text();
                    String href = element.attr("href");

                    // entries linked by a "ссылка" anchor are taken as they are
                    if ("ссылка".equals(text)) {
                        entries.add(href);
                    } else if (href.startsWith(blogURL)) {
                        String tail = href.substring(blogURL.length());

                        if (!tail.startsWith("jupdate?") && !tail.startsWith("jdelpost?")) {
                            entries.add(href);
                        }
                    }
                }

                // Navigation is looked for in div.lenta first and div.lister second; in either
                // case only the first anchor is followed.
                Elements pnElems = doc.select("div.lenta a");
                Element prevNext = pnElems.first();
                if (prevNext == null) {
                    pnElems = doc.select("div.lister a");
                    prevNext = pnElems.first();
                }

                if (prevNext != null) {
                    String prevPage = prevNext.attr("href");
                    assert prevPage.startsWith("/"); // placed relative to the root

                    // lastIndexOf gives -1 when "?skip=" is absent, so the substring then starts
                    // at index 5. "/mail/user/?skip=-20" gives "-20" and stops the walk, while
                    // "/mail/user/?skip=20" continues.
                    if (prevPage.substring(prevPage.lastIndexOf("?skip=") + "?skip=".length()).startsWith("-")
                            || prevPage.endsWith("?rss=1")) {
                        setPage(null);
                    } else {
                        // The leading slash is dropped because BLOGS_URL_BASE already ends with
                        // one.
                        setPage(Blogs.BLOGS_URL_BASE + prevPage.substring(1));
                    }
                } else {
                    // A page with neither navigation block aborts the whole scan.
                    throw new ScanningException("Не найдены элементы навигации на странице.");
                }
            }
        } while (currPage != null);
        setScanning(false);
    }

    protected final synchronized void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    @Override
    protected synchronized String getStatus() {
        String result = super.getStatus();

        // A 403 wait message from the superclass takes precedence over the scan count.
        if (result == null && scanning) {
            result = !cancelled ? "Сканирование блога...  Найдено записей: " + entries.size() :
                    "Сканирование блога отменено.  Найдено записей: " + entries.size();
        }

        return result;
    }
}
