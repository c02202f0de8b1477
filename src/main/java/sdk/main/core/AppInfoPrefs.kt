/*
 * Keeps the last recorded app version code and name in a private SharedPreferences file, so both
 * values survive process restarts.
 */
package sdk.main.core

import android.content.Context

class AppInfoPrefs(
    context: Context
) {
    companion object {
        private const val PREFERENCES = "SDK_STORE_APP_INFO"
        private const val LATEST_VERSION_CODE = "LATEST_VERSION_CODE"
        private const val LATEST_VERSION_NAME = "LATEST_VERSION_NAME"
    }

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Reads -1 when no code has been stored yet; writes go through apply(), so reads see the new
     * value at once while the disk write is asynchronous.
     */
    var latestAppVersionCode: Int
        get() = preferences.getInt(LATEST_VERSION_CODE, -1)
        set(latestVersionCode) = preferences.edit().putInt(LATEST_VERSION_CODE, latestVersionCode).apply()

    /**
     * Null until setLatestAppVersionName has stored a name.
     */
    val latestAppVersionName: String?
        get() = preferences.getString(LATEST_VERSION_NAME, null)

    fun setLatestAppVersionName(latestVersionName: String) {
        preferences.edit().putString(LATEST_VERSION_NAME, latestVersionName).apply()
    }
}
