/*
 * Ties a flow's collection to a lifecycle. onStart launches one collecting coroutine in the
 * owner's lifecycleScope, and onStop cancels it, so each start-to-stop span gets a fresh
 * collection that calls block for every item.
 */
package ir.callarex.app.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects [flow] while [owner] is started, so nothing reaches a stopped or destroyed screen.
 */
class FlowObserver<T>(
    private val owner: LifecycleOwner,
    private val flow: Flow<T>,
    private val block: suspend (T) -> Unit
) : DefaultLifecycleObserver {

    private var job: Job? = null

    override fun onStart(owner: LifecycleOwner) {
        // The null check keeps a repeated onStart from starting a second collector.
        if (job == null) {
            job = this.owner.lifecycleScope.launch { flow.collect { block(it) } }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        job?.cancel()
        job = null
    }
}
