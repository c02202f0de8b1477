/*
 * Describes a push message's timer: layout type, timing and display colors.
 */
package sdk.main.core.pushmessaging

data class TimerTemplate(
    val type: TimerType?,
    val countDownType: CountDownType?,
    val duration: Long?,
    val endTime: String?,
    val timeColor: String?,
    val progressBarColor: String?,
)
