package fr.jalbenor.app.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import fr.jalbenor.app.net.RainSource

/** Porte le modèle de la couche de pluie dans le viewModelScope. */
class RainLayerViewModel(source: RainSource) : ViewModel() {
    /**
     * The model's coroutines are cancelled with the ViewModel.
     */
    val model = RainLayerModel(source, viewModelScope)
}
