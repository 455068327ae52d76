/*
 * Keeps the latest event map in a StateFlow exposed as events.
 */
package app.sensors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class EventBus {

    private val flow = MutableStateFlow<Map<String, Any?>>(emptyMap())

    val events: Flow<Map<String, Any?>>
        get() = flow

    suspend fun emitEvent(payload: Map<String, Any?>) {
        // Returns before the emit runs, and StateFlow drops a map equal to the current one.
        CoroutineScope(Dispatchers.Default).launch {
            flow.emit(payload)
        }
    }
}
