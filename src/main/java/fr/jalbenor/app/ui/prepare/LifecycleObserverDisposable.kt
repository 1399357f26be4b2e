package fr.jalbenor.app.ui.prepare

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Retire l'observateur du cycle de vie quand l'effet est libéré. */
private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only this observer from the owner's lifecycle; other observers stay registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
