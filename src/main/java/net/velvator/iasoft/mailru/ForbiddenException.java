package net.velvator.iasoft.mailru;

/**
 * Specialization of {@link DownloadException} that is thrown when server returns 403 (Forbidden) HTTP status code.
 * 
 * @see DownloadException
 * @see Downloader
 */
public class ForbiddenException extends DownloadException {

    /**
     * Constructs a ForbiddenException with the specified detail message.
     * 
     * @param msg - the detail message.
     */
    public ForbiddenException(String msg) {
        // Thrown by Downloader.executeRequest after more than MAX_RETRIES 403 responses for one
        // request.
        super(msg);
    }

}
