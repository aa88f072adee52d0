/*
 * Formats a millisecond count as an H:MM:SS string held in one reused buffer; tick calls the
 * subclass's update(), which supplies the count to update(long), and stop freezes the last text.
 */
package net.velvator.iasoft.time;

public abstract class TimeCounter {
    private final StringBuilder time = new StringBuilder(8);
    private boolean stopped = false;

    public final void stop() {
        stopped = true;
    }

    public final boolean isStopped() {
        return stopped;
    }

    @Override
    public final String toString() {
        // Refreshes before reading, so a running counter prints the current value.
        tick();
        return time.toString();
    }

    public final void tick() {
        if (!stopped)
            update();
    }

    protected abstract void update();

    protected final void update(long diff) throws IllegalArgumentException {
        if (diff < 0) throw new IllegalArgumentException("diff must not be negative: " + diff);
        long sec, min, hour;
        // convert to seconds
        sec = diff / 1000L;
        // get minutes
        min = sec / 60L;
        // reduce sec to remainder of minutes
        sec -= min * 60L;
        // get hours
        hour = min / 60L;
        // reduce min to remainder of hours
        min -= hour * 60L;
        // Example: 3725000 ms gives 3725 s, then 62 min 5 s, then 1 h 2 min, so "1:02:05"; hours
        // are unpadded.
        time.setLength(0);
        time.append(hour).append(':');
        appendValue(min);
        time.append(':');
        appendValue(sec);
    }

    private void appendValue(long value) {
        // Pads minutes and seconds to two digits.
        if (value < 10L) time.append('0');
        time.append(value);
    }
}
