package fr.jalbenor.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Retire l'observateur du cycle de vie quand l'effet est libéré. */
class ObserverDisposeResult(lifecycle: Lifecycle, observer: LifecycleEventObserver) : DisposableEffectResult {
    private val lifecycle: Lifecycle
    private val observer: LifecycleEventObserver
    init {
        this.lifecycle = lifecycle
        this.observer = observer
    }
    /**
     * Removing the observer here keeps it from outliving the composition that registered it.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
