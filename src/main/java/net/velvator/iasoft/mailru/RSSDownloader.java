/*
 * Saves a blog's RSS feed page by page. Each page is fetched in full, written as a numbered .rss
 * file, then parsed with SAX to find the text of the last pubDate and link elements. These two
 * values build the next URL's skip token. Paging stops when a page has no pubDate or ends on the
 * same link as the page before. The volatile page counter is both the progress value and its
 * maximum.
 */
package net.velvator.iasoft.mailru;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Класс для сохранения RSS-ленты блога.
 */
public class RSSDownloader
    extends Downloader
    implements RunnableProgressMonitor
{
    public RSSDownloader(String blogURL, String saveLocation, CloseableHttpClient client)
    {
        super(blogURL, saveLocation, client);
    }

    @Override
    protected void runImpl() throws Exception
    {
        scanRSS();
    }

    private void scanRSS()
            throws ClientProtocolException, IOException, CancelledException, DownloadException,
                   SAXException, ParserConfigurationException
    {
        // Pre-incremented in the loop, so the first file is number 1, formatted with width 3.
        page = 0;

        final String URL_PART = "?rss=1";

        String initialURL = blogURL + URL_PART;

        currPage = initialURL;

        // GMT makes the skip token independent of the local time zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
        dateFormat.setTimeZone(gmtTimeZone);
        // Remembers the previous page's last link to detect a feed that no longer advances.
        String prevLastLink = null;

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Needed so SAX fills localName, which the handler matches on; otherwise localName may be
        // empty and nothing matches.
        spf.setNamespaceAware(true);
        // Внешние сущности и DTD из загруженной ленты не подгружаются.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        do {
            System.out.println("Scanning page " + (++page) + "...\t" + currPage);

            try (CloseableHttpResponse response = executeRequest(new HttpGet(currPage))) {
                //// Сохраним страницу:
                byte[] content = EntityUtils.toByteArray(response.getEntity());

                // Written before parsing, so the page is kept even if parsing then fails.
                try (FileOutputStream fos =
                        new FileOutputStream(saveLocation + formatNumber(page, MAX_NUM_LENGTH) + ".rss")) {
                    fos.write(content);
                }

                //// Определим, нужно ли продолжать сохранение, и если да, то сфомируем адрес следующей страницы:
                final StringBuilder lastDate = new StringBuilder();
                final StringBuilder lastLink = new StringBuilder();

                SAXParser saxParser = spf.newSAXParser();

                saxParser.parse(
                    new ByteArrayInputStream(content),
                    new DefaultHandler()
                    {
                        // These flags send character data to the buffer of the element currently
                        // open.
                        boolean pubDate = false;
                        boolean link = false;

                        @Override
                        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
                        {
                            if ("pubDate".equals(localName)) {
                                // Cleared on each opening tag, so after parsing each buffer holds
                                // the text of the last such element in the page.
                                lastDate.setLength(0);
                                pubDate = true;
                            }
                            else if ("link".equals(localName)) {
                                lastLink.setLength(0);
                                link = true;
                            }
                        }

                        @Override
                        public void endElement(String uri, String localName, String qName) throws SAXException
                        {
                            if ("pubDate".equals(localName)) {
                                pubDate = false;
                            }
                            else if ("link".equals(localName)) {
                                link = false;
                            }
                        }

                        @Override
                        public void characters(char[] ch, int start, int length) throws SAXException
                        {
                            if (pubDate) {
                                // characters can deliver one text node in several chunks, so text
                                // is appended rather than assigned.
                                lastDate.append(ch, start, length);
                            }
                            else if (link) {
                                lastLink.append(ch, start, length);
                            }
                        }
                    }
                );

                // An empty date means the page had no pubDate, which ends paging.
                if (lastDate.length() > 0) {
                    Date d = DateUtils.parseDate(lastDate.toString());
                    String blogDate = dateFormat.format(d);
                    // Takes the text after the last slash minus the ".html" suffix, so a link
                    // ending in "/123.html" gives "123"; the token is the 14-digit GMT date
                    // followed by that id.
                    String postId = lastLink.substring(lastLink.lastIndexOf("/") + 1, lastLink.length() - ".html".length());
                    String skip = "&skip=" + blogDate + postId;

                    // An unchanged last link means the skip returned the same page again, so
                    // paging stops instead of looping forever.
                    if (prevLastLink != null && prevLastLink.equals(lastLink.toString())) {
                        currPage = null;
                    }
                    else {
                        // The token is appended to initialURL rather than currPage, so tokens
                        // never pile up.
                        currPage = initialURL + skip;
                        prevLastLink = lastLink.toString();
                    }
                }
                else {
                    currPage = null;
                }
            }
        } while (currPage != null);
    }

    @Override
    public synchronized boolean isInderterminate()
    {
        // Indeterminate for the whole run because the total page count is never known in advance.
        return inProgress;
    }

    @Override
    public synchronized int getMaximumValue()
    {
        // Equal to getValue, so the bar reads as full at every point.
        return page;
    }

    @Override
    public synchronized int getValue()
    {
        return page;
    }

    @Override
    public synchronized String getStatus()
    {
        if (inProgress) {
            // A non-null timeRemaining defers to the base status text.
            if (timeRemaining != null)
                return super.getStatus();
            else
                return "Сохранение RSS-ленты...  Сохранено страниц: " + page;
        }
        else {
            return "Сохранение RSS-ленты завершено.  Сохранено страниц: " + page;
        }
    }

    private static int MAX_NUM_LENGTH = 3;
    /**
     * Volatile because scanRSS writes it without the lock that the synchronized getters take.
     */
    private volatile int page;
}
