package sdk.main.core.pushmessaging

import ir.intrack.android.sdk.R

/**
 * Each type selects the layout inflated for its countdown timer.
 */
enum class TimerType(val timerLayoutResId: Int) {

    PLAIN(R.layout.layout_timer),
    PROGRESS_BAR(R.layout.layout_timer_progress),
    BIG(R.layout.layout_timer_large);

    companion object {
        // Unknown names fall back to PLAIN; a null name yields null.
        fun fromString(type: String?): TimerType? = try{
             // Matching is case-insensitive: "big" or "Big" both map to BIG before valueOf is
             // tried.
             type?.uppercase()?.let{ valueOf(it)}
        }
        catch (e: IllegalArgumentException){ PLAIN }
    }
}
