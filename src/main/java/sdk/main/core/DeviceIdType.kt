/*
 * Lists the four kinds of device identifier the code can tell apart.
 */
package sdk.main.core

enum class DeviceIdType{
    DEVELOPER_SUPPLIED,
    OPEN_UDID,
    ADVERTISING_ID,
    TEMPORARY_ID,
}
