/*
 * Downloads each blog entry page as a numbered HTML file, then serializes a map from entry URL to
 * saved file name. runImpl calls scanBlog to fill entries, saves every entry in list order through
 * saveBlogPage, and writes urlToFile last. postNum and maxNumLength carry numbering state from
 * saveBlog into saveBlogPage. The synchronized getters let another thread read progress while the
 * download runs, and they report it as indeterminate while scanning is set.
 */
package net.velvator.iasoft.mailru;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

public class HTMLDownloader
    extends BlogDownloader
    implements RunnableProgressMonitor
{
    public HTMLDownloader(String blogURL, String saveLocation, CloseableHttpClient client)
    {
        super(blogURL, saveLocation, client);
        // isInderterminate returns the scanning flag, so progress stays indeterminate from
        // construction until scanning is cleared.
        setScanning(true);
    }

    @Override
    protected void runImpl()
        throws Exception
    {
        System.out.println("Blog URL: " + blogURL + '\n');
        System.out.println("Scanning blog pages...");
        scanBlog();
        System.out.println("Number of blog entries: " + entries.size());

        saveBlog();
        saveMap();
    }

    private void saveBlog()
        throws ClientProtocolException, IOException, CancelledException, DownloadException
    {
        // The width is the digit count of the entry total, so 250 entries give width 3 and names 1
        // through 250 share one width.
        maxNumLength = String.valueOf(entries.size()).length();
        // Starts at 0 because saveBlogPage increments before naming, so the first file is number
        // 1.
        postNum = 0;

        for (String url : entries)
            saveBlogPage(url);
    }

    private void saveMap()
        throws FileNotFoundException, IOException
    {
        //// Сохраним соответствие между html-страницами и сообщениями:
        try (ObjectOutputStream oos
                    = new ObjectOutputStream(
                            new BufferedOutputStream(
                                new FileOutputStream(saveLocation + "urlToFile.map"))))
        {
            // Holds only pages whose copy finished, because the put follows the copy loop.
            oos.writeObject(urlToFile);
        }
    }

    private final Map<String, String> urlToFile = new HashMap<>();

    private void saveBlogPage(String url)
        throws ClientProtocolException, IOException, CancelledException, DownloadException
    {
        setPage(url);

        synchronized (this) {
            // Incremented under the instance lock because getStatus and getValue read it
            // synchronized from another thread.
            ++postNum;
        }

        String name = formatNumber(postNum, maxNumLength) + ".html";
        String fileName = saveLocation + name;

        try (CloseableHttpResponse response = executeRequest(new HttpGet(url))) {

            System.out.println("Saving " + url + " as " + name);

            try (InputStream in = response.getEntity().getContent();
                 OutputStream out = new FileOutputStream(fileName)) {

                int len;

                // read returns -1 at end of stream, which ends the loop; checking per chunk lets a
                // cancel stop a large page midway.
                while ((len = in.read(buffer)) > 0) {
                    checkCancelled();
                    out.write(buffer, 0, len);
                }
            }

            // A failed or cancelled copy throws before this put, so its partial file gets no map
            // entry.
            urlToFile.put(url, name);
        }
    }

    @Override
    public synchronized String getStatus()
    {
        String result = super.getStatus();

        // A null base status means nothing overrides it, so the text is picked here from
        // cancelled, then inProgress.
        if (result == null) {
            if (cancelled)
                result = "Сохранение блога отменено.";
            else if (inProgress)
                result = "Сохранение блога...";
            else
                result = "Сохранение блога завершено.";

            result += "  Обработано записей: " + postNum + " из " + entries.size();
        }

        return result;
    }

    @Override
    public synchronized boolean isInderterminate()
    {
        return scanning;
    }

    @Override
    public synchronized int getMaximumValue()
    {
        return entries.size();
    }

    @Override
    public synchronized int getValue()
    {
        // Reports 0 while scanning because the entry total is not final yet.
        return isInderterminate() ? 0 : postNum;
    }

    private static final int BUFFER_SIZE = 100 * 1024;

    private final byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * Stays -1 until saveBlog resets it.
     */
    private int postNum = -1;

    private int maxNumLength;
}
