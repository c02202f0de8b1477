package sdk.main.core.ext

import kotlinx.coroutines.flow.MutableStateFlow

// Sometimes there is no way of changing an object's state until it is recreated.
// This flow can serve as a counter for an object to observe in order to trigger reinitialization without tampering with its business logic.
// A counter is chosen here because setting a MutableStateFlow to a value equal to its current one does not notify its collectors.
// Calling `.refresh()` always changes the value, so the collectors are notified.
class RefreshStateFlow private constructor(innerFlow: MutableStateFlow<Int>) : MutableStateFlow<Int> by innerFlow {
    /**
     * Starts the counter at zero; only changes of the value matter, not the number itself.
     */
    constructor() : this(MutableStateFlow(0))

    fun refresh() {
        // Int overflow wraps to a negative number, but the value still differs from the previous
        // one, so collectors are still notified.
        this.value += 1
    }
}
