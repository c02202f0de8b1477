/*
 * Groups the when-and-where conditions. Both time spans default to zero, and activityViews starts
 * as a default ActivityViews rather than null.
 */
package sdk.main.core.inappmessaging.model.message

data class WhenAndWhereConditions(
    var activityNames: ActivityNames? = null,
    var activityData: ActivityData? = null,
    var timeSpentOnActivity: Long = 0L,
    var timeSpentOnApp: Long = 0L,
    var activityViews: ActivityViews? = ActivityViews(),
    var customEvent: CustomEvent? = null,
)
