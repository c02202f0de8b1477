package sdk.main.core

import sdk.main.core.inappmessaging.model.message.IAMMessage

/**
 * Builds the key pairing the matched screens with the message id.
 */
internal class ModuleIAMFlowsMatchKey(
    private val message: IAMMessage,
) : (List<Map.Entry<ScreenUnion, ScreenData>>) -> ArrayList<Any?> {
    /**
     * Map.Entry equality compares key and value, so two matches differ whenever a screen's
     * ScreenData differs.
     */
    override fun invoke(entry: List<Map.Entry<ScreenUnion, ScreenData>>): ArrayList<Any?> {
        // Lists and ids are compared by content, so equal matches for the same id give equal keys;
        // a null id is kept as null.
        return arrayListOf(entry, message.id)
    }
}
