/*
 * Exception raised when a saved mapping file belongs to a different blog. Its message shows the
 * passed URL and the saved entry cut at its last slash, so "a/b/c" shows as "a/b".
 */
package net.velvator.iasoft.mailru.html;

public class DifferentURLException extends IllegalArgumentException {

    public DifferentURLException(String blogURL, String firstEntry) {
        super(new StringBuilder()
                .append("Blog URLs are different:\n")
                .append("Passed: ").append(blogURL).append("\n")
                .append("Saved:  ").append(
                    firstEntry.substring(0, firstEntry.lastIndexOf('/'))).append("\n")
                .append("The URLs must be the same.")
                .toString()
        );
    }
}
