package fr.jalbenor.app.ui.result

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Libellé du bouton de retour.
internal val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text("← Retour")
}
