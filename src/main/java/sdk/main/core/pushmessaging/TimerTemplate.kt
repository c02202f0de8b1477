package sdk.main.core.pushmessaging

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Every field is nullable; a null type selects the plain timer layout.
 */
@StabilityInferred(parameters = 1)
data class TimerTemplate(
    val type: TimerType?,
    val countDownType: CountDownType?,
    val duration: Long?,
    val endTime: String?,
    val timeColor: String?,
    val progressBarColor: String?,
)
