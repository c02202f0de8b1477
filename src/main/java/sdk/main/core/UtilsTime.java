package sdk.main.core;

/**
 * Time helpers shared by the modules.
 */
public class UtilsTime {
    /**
     * A moment in time, taken once and then passed along with an event.
     */
    public static class Instant {
        public final long timestampMs;

        Instant(long timestampMs) {
            this.timestampMs = timestampMs;
        }
    }

    public static Instant getCurrentInstant() {
        return new Instant(currentTimestampMs());
    }

    public static long currentTimestampMs() {
        // Wall-clock time, so it jumps when the device clock is changed; unsuitable for measuring
        // durations.
        return System.currentTimeMillis();
    }
}
