package net.velvator.iasoft.mailru;

/**
 * @see Exception
 * @see Downloader
 */
public class CancelledException extends Exception {

    /**
     * Constructs a CancelledException.
     */
    public CancelledException() {
        // Used when the cancel flag is seen; the cause is null.
        this(null);
    }

    /**
     * Wraps the InterruptedException from an interrupted sleep.
     */
    public CancelledException(Throwable cause) {
        super("Task is cancelled", cause);
    }
}
