/*
 * Receives a log line as a non-null tag and message.
 */
package sdk.main.core;

import androidx.annotation.NonNull;

public
interface LogCallback {
    void LogHappened(@NonNull String tag, @NonNull String message);
}
