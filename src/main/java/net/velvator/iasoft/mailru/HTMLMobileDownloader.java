/*
 * Saves a blog from the mobile site by rewriting the blog URL to the mobile host and following the
 * mobile listing pages. scanBlog fetches each listing page, adds entry links that start with
 * blogURL to entries, and moves to the first pager link until none is left. It then clears
 * scanning so the inherited save step reports determinate progress.
 */
package net.velvator.iasoft.mailru;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Класс для сохранения блога с мобильного сайта.
 */
public class HTMLMobileDownloader
    extends HTMLDownloader
{
    public HTMLMobileDownloader(String blogURL, String saveLocation, CloseableHttpClient client)
    {
        super(new StringBuilder(blogURL).insert("http://".length(), "m.").toString(), saveLocation, client);
    }

    @Override
    protected void scanBlog()
        throws IOException, ClientProtocolException, CancelledException, ScanningException,
               BadHTTPResponseException, ForbiddenException
    {
        //// Просканируем все страницы блога и сохраним ссылки на записи:
        int page = 0;

        setPage(blogURL);

        do {
            System.out.println("Scanning page " + (++page) + "...\t" + currPage);

            try (CloseableHttpResponse response = executeRequest(new HttpGet(currPage)))
            {
                Document doc = Jsoup.parse(response.getEntity().getContent(), Blogs.BLOG_ENCODING, "/");

                // Takes the first link in the div that directly follows each div.name element.
                for (Element e : doc.select("div.name + div > a:first-child")) {
                    checkCancelled();
                    String href = e.attr("href");
                    // Keeps only links inside this blog; the prefix is the rewritten mobile URL.
                    if (href.startsWith(blogURL))
                        entries.add(href);
                }

                //// Получим следующую страницу:
                Elements pnElems = doc.select("div.pager td.r a");
                // Only the first pager link is followed.
                Element prevNext = pnElems.first();

                if (prevNext != null) {
                    String prevPage = prevNext.attr("href");
                    assert prevPage.startsWith("/");
                    // The href is site-relative, so its leading slash is dropped before it is
                    // joined to the mobile base URL.
                    setPage(Blogs.BLOGS_MOBILE_URL_BASE + prevPage.substring(1));
                }
                else {
                    // A null page ends the do-while loop.
                    setPage(null);
                }
            }
        } while (currPage != null);

        // Switches progress from indeterminate to counting saved pages.
        setScanning(false);
    }
}
