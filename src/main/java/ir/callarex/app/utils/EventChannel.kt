package ir.callarex.app.utils

import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * One-shot events from a ViewModel to its screen. Events sent while no screen is started wait in
 * the channel and are delivered, each once, when one starts.
 */
class EventChannel<T>(private val channel: Channel<T>, private val sendScope: CoroutineScope) {

    fun send(event: T) {
        sendScope.launch { channel.send(event) }
    }

    fun receive(lifecycleOwner: LifecycleOwner, callback: suspend (T) -> Unit) {
        lifecycleOwner.lifecycle.addObserver(FlowObserver(lifecycleOwner, channel.receiveAsFlow(), callback))
    }
}
