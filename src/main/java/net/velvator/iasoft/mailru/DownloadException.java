package net.velvator.iasoft.mailru;

/**
 * @see Exception
 * @see Downloader
 */
public class DownloadException extends Exception {

    /**
     * Constructs a DownloadException.
     */
    public DownloadException() {
        // Base of ForbiddenException and BadHTTPResponseException. Catching it handles either
        // failed-download case.
        super();
    }

    /**
     * Constructs a DownloadException with the specified detail message.
     * 
     * @param msg - the detail message.
     */
    public DownloadException(String msg) {
        super(msg);
    }
}
