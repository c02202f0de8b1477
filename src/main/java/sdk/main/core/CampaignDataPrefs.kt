/*
 * Counts, for each in-app message id, how often matching screens were viewed. The counts live in a
 * private SharedPreferences file, under the key SCREEN_VIEWS_ followed by the message id, and read
 * as 0 when absent.
 */
package sdk.main.core

import android.content.Context
import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Per-message campaign data: how often screens matching the message's activityNames were viewed.
 */
class CampaignDataPrefs(
    context: Context
) {
    companion object {
        private const val PREFERENCES = "SDK_STORE_CAMPAIGN_DATA"
        private const val SCREEN_VIEWS = "SCREEN_VIEWS_"
    }

    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun screenViewCount(message: IAMMessage): Int = preferences.getInt(SCREEN_VIEWS + message.id, 0)

    fun increaseScreenViewCount(message: IAMMessage) {
        // The stored count is read and then written back plus one with apply, which persists in
        // the background; for message id welcome, a stored 2 becomes 3 under SCREEN_VIEWS_welcome.
        preferences.edit().putInt(SCREEN_VIEWS + message.id, screenViewCount(message) + 1).apply()
    }
}
