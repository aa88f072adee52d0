package net.velvator.iasoft.mailru;

/**
 * @see DownloadException
 * @see Downloader
 */
public class BadHTTPResponseException extends DownloadException {

    /**
     * Constructs a BadHTTPResponseException with the specified detail message.
     * 
     * @param msg - the detail message.
     */
    public BadHTTPResponseException(String msg) {
        // Thrown for a status other than 200 or 404 once the retries are used up.
        super(msg);
    }

}
