/*
 * Base for blog-saving tasks: run wraps the subclass's runImpl, records any error other than
 * cancellation, and always clears inProgress at the end. executeRequest fetches pages with at
 * least two seconds between request starts, sleeps for a growing time on 403 replies and repeats
 * other non-200 replies up to a limit. Cancellation is a volatile flag checked around each
 * request; page, error, progress and elapsed-time accessors are synchronized so another thread can
 * poll them.
 */
package net.velvator.iasoft.mailru;

import java.io.File;
import java.io.IOException;

import net.velvator.iasoft.time.TimeElapsed;
import net.velvator.iasoft.time.TimeRemaining;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class Downloader implements Runnable {
    /**
     * Each 403 sleeps retry403 × 30 s: 30, 60, … 300 s for the first ten, 1650 s in total, before
     * the eleventh 403 throws.
     */
    private static final long DELAY_403 = 30 * 1000;
    /**
     * Also caps attempts that end in any status other than 403 or 200.
     */
    private static final long MAX_RETRIES = 10;

    protected final CloseableHttpClient client;

    protected final String blogURL;
    protected final String saveLocation;

    protected final TimeElapsed timeElapsed = new TimeElapsed();
    protected TimeRemaining timeRemaining;

    //These two fields are written by one thread and read by another:
    //cancelled
    //getPage
    protected volatile boolean cancelled = false;

    private final TaskDelayer taskDelayer = new TaskDelayer();

    private int retry403;

    protected boolean inProgress;

    protected String currPage;

    protected Throwable error;

    protected Downloader(String blogURL, String saveLocation, CloseableHttpClient client) {
        this.blogURL = blogURL;
        // A trailing separator is guaranteed so subclasses can append file names directly.
        this.saveLocation = saveLocation.endsWith(File.separator) ? saveLocation : saveLocation + File.separator;
        this.client = client;

        // The task counts as in progress from construction, before run is ever called.
        setInProgress(true);
    }

    /**
     * A cancellation is only logged, so getError stays null afterwards; any other Throwable,
     * including Errors, is stored.
     */
    @Override
    public final void run() {
        try {
            runImpl();
        } catch (CancelledException e) {
            System.err.println("Blog saving cancelled...");
            e.printStackTrace();
        } catch (Throwable t) {
            System.err.println("An error occurred...");
            t.printStackTrace();
            setError(t);
        } finally {
            setInProgress(false);
        }
    }

    protected abstract void runImpl() throws Exception;

    protected CloseableHttpResponse executeRequest(HttpUriRequest request) throws ClientProtocolException, IOException, CancelledException, BadHTTPResponseException, ForbiddenException, PageNotFoundException {
        CloseableHttpResponse response = null;
        boolean success = false;
        retry403 = 0;
        int retry = 0;
        int statusCode = 0;

        try {
            do {
                // Releases the previous attempt's response before retrying; it is null on the
                // first pass.
                closeResponse(response);

                checkCancelled();
                // Throttles every attempt, retries included.
                taskDelayer.startTask();
                response = client.execute(request);

                checkCancelled();
                statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_FORBIDDEN) {
                    ++retry403;

                    if (retry403 > MAX_RETRIES) {
                        throw new ForbiddenException("Can't get page " + request.getURI() + ". Status code " + statusCode
                                + "; retries: " + retry403);
                    }

                    long delay = retry403 * DELAY_403;
                    System.out.println("Status code " + statusCode + " - retry " + retry403 + "; sleeping for " + (delay / 1000)
                            + " sec");
                    try {
                        setTimeRemaining(new TimeRemaining(delay));
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        throw new CancelledException(e);
                    } finally {
                        setTimeRemaining(null);
                    }
                } else {
                    // Only non-403 replies advance this counter.
                    ++retry;
                }

                // A 200 ends the loop at once. Ten 500 replies end it with retry = 10 and raise
                // BadHTTPResponseException, and ten 404 replies raise PageNotFoundException.
                success = (statusCode == HttpStatus.SC_OK || retry >= MAX_RETRIES);
            } while (!success);

            if (statusCode != HttpStatus.SC_OK) {
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    throw new PageNotFoundException("Error 404: Page not found - " + request.getURI());
                }

                throw new BadHTTPResponseException("Bad response code " + statusCode + " for page " + request.getURI()
                        + ". Retries: " + retry);
            }

            // The caller owns the open response and must close it.
            return response;
        } catch (Throwable t) {
            closeResponse(response);
            throw t;
        }
    }

    private void closeResponse(CloseableHttpResponse response) throws IOException {
        if (response != null) {
            EntityUtils.consume(response.getEntity());
            response.close();
        }
    }

    protected void checkCancelled() throws CancelledException {
        if (cancelled) {
            throw new CancelledException();
        }
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Stops the old countdown before replacing it; passing null just stops the current one.
     */
    protected final synchronized void setTimeRemaining(TimeRemaining timeRemaining) {
        if (this.timeRemaining != null) {
            this.timeRemaining.stop();
        }

        this.timeRemaining = timeRemaining;
    }

    /**
     * Left-pads with zeros: (7, 3) gives "007", while longer numbers are kept whole: (1234, 3)
     * gives "1234".
     */
    protected static String formatNumber(int no, int maxLength) {
        StringBuilder sb = new StringBuilder(maxLength);
        sb.append(no);
        while (sb.length() < maxLength) {
            sb.insert(0, '0');
        }

        return sb.toString();
    }

    /**
     * Non-null only while a 403 sleep is under way.
     */
    protected String getStatus() {
        if (timeRemaining != null) {
            return "Ошибка 403. Ожидание... Попытка: " + retry403 + ". Осталось: " + timeRemaining;
        }

        return null;
    }

    /**
     * Ticks first so the returned value is current.
     */
    public final synchronized TimeElapsed getTimeElapsed() {
        timeElapsed.tick();
        return timeElapsed;
    }

    public final synchronized boolean isInProgress() {
        return inProgress;
    }

    protected final synchronized void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;

        if (inProgress == false) {
            timeElapsed.stop();
        }
    }

    public final synchronized Throwable getError() {
        return error;
    }

    protected final synchronized void setError(Throwable error) {
        this.error = error;
    }

    public final synchronized String getPage() {
        return currPage;
    }

    protected final synchronized void setPage(String page) {
        this.currPage = page;
    }

    /**
     * Spaces request starts at least INTERVAL apart; start begins at 0, so the first call does not
     * sleep.
     */
    private static final class TaskDelayer {
        private long start;
        private static final long INTERVAL = 2 * 1000;

        public void startTask() throws CancelledException {
            delayTask(INTERVAL);
            // Recorded after any sleep, so spacing runs from start to start, not from the end of a
            // reply.
            start = System.currentTimeMillis();
        }

        private void delayTask(long interval) throws CancelledException {
            // If the last start was 1.5 s ago, diff is 1500 and the thread sleeps 500 ms.
            long diff = System.currentTimeMillis() - start;
            if (diff < interval) {
                long delay = interval - diff;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    throw new CancelledException(e);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
