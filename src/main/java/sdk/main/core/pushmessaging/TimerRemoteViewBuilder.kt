/*
 * Builds the RemoteViews for a timer notification from an optional title, message and colors,
 * using a chosen layout. The setters only store values and return the builder for chaining; build
 * creates the views and applies title, description, chronometer and progress-bar settings in turn.
 * A color is a string parsed with Color.parseColor only at build time, so a string it cannot parse
 * throws IllegalArgumentException there, not in the setter.
 */
package sdk.main.core.pushmessaging

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.annotation.LayoutRes
import ir.intrack.android.sdk.R

internal class TimerRemoteViewBuilder(
    @LayoutRes private val layoutId: Int,
) {
    private var title: String? = null
    private var titleColor: String? = null
    private var message: String? = null
    private var messageColor: String? = null
    private var chronometerTextColor: String? = null
    private var progressBarColor: String? = null
    private var countdownDuration: Long = 0

    fun setTitle(title: String?): TimerRemoteViewBuilder {
        this.title = title
        return this
    }

    fun setTitleColor(color: String?): TimerRemoteViewBuilder {
        this.titleColor = color
        return this
    }

    fun setMessage(message: String?): TimerRemoteViewBuilder {
        this.message = message
        return this
    }

    fun setMessageColor(color: String?): TimerRemoteViewBuilder {
        this.messageColor = color
        return this
    }

    fun setChronometerTextColor(color: String?): TimerRemoteViewBuilder {
        this.chronometerTextColor = color
        return this
    }

    fun setProgressBarColor(color: String?): TimerRemoteViewBuilder {
        this.progressBarColor = color
        return this
    }

    fun setCountdownDuration(duration: Long) = apply { countdownDuration = duration }

    /**
     * Builds new views on each call, so a caller that needs clean views every tick can call it
     * repeatedly.
     */
    fun build(context: Context): RemoteViews =
        RemoteViews(
            context.packageName,
            layoutId,
        ).apply {
            titleConfiguration(this)
            descriptionConfiguration(this)
            chronometerConfiguration(this)
            progressBarConfiguration(this)
        }

    private fun chronometerConfiguration(remoteViews: RemoteViews) {
        chronometerTextColor?.let {
            remoteViews.setTextColor(
                R.id.chronometer,
                Color.parseColor(it),
            )
        }
        // Counting down needs API 24; on older versions the chronometer counts in its default
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            remoteViews.setChronometerCountDown(R.id.chronometer, true)
        }
    }

    private fun descriptionConfiguration(remoteViews: RemoteViews) {
        // The message color is applied only when a message is set.
        message?.let {
            remoteViews.setTextViewText(R.id.description, it)
            messageColor?.let { messageColor ->
                remoteViews.setTextColor(
                    R.id.description,
                    Color.parseColor(messageColor),
                )
            }
        }
    }

    private fun progressBarConfiguration(remoteViews: RemoteViews) {
        // setColorStateList exists on RemoteViews only from API 31, so below that the bar keeps
        // the layout's tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            progressBarColor?.let {
                remoteViews.setColorStateList(
                    R.id.notification_progressBar,
                    "setProgressTintList",
                    ColorStateList.valueOf(Color.parseColor(it)),
                )
            }
        }
    }

    private fun titleConfiguration(remoteViews: RemoteViews) {
        // The title color is applied only when a title is set.
        title?.let {
            remoteViews.setTextViewText(R.id.title, it)
            titleColor?.let { titleColor ->
                remoteViews.setTextColor(
                    R.id.title,
                    Color.parseColor(titleColor),
                )
            }
        }
    }
}
