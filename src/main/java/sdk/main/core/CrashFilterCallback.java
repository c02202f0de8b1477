package sdk.main.core;

/**
 * Callback for custom crashfilters
 */
interface CrashFilterCallback {
    /**
     * Callback to return if current crash or error should be filtered out or not
     * @param crashData Crash data to be processed
     * @return true - should be filter out
     */
    boolean filterCrash(String crashData);
}
