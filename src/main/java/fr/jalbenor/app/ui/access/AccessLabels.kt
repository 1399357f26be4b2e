/*
 * Defines fixed French text labels for the access screen as composable lambdas. Each one can be
 * passed straight into a field's label slot or a button's content slot without any wrapping.
 */
package fr.jalbenor.app.ui.access

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.jalbenor.app.ui.theme.Moto

/**
 * Labels of the access screen's fields and buttons; those with a RowScope receiver fill button
 * content slots.
 */
internal val ScanQrCodeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Scanner le QR code",
        style = Moto.type.body,
    )
}
/**
 * Takes no style or color, so this field label uses whatever text style and content color the
 * surrounding field provides.
 */
internal val ServerAddressLabel: @Composable () -> Unit = {
    Text(text = "Adresse du serveur")
}
internal val AccessKeyLabel: @Composable () -> Unit = {
    Text(text = "Clé d'accès")
}
internal val VerifyLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Vérifier",
        style = Moto.type.body,
    )
}
/**
 * Sets its color to the theme text color explicitly, unlike the scan, verify and replace labels,
 * which take their color from the enclosing button.
 */
internal val CancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Annuler",
        color = Moto.colors.text,
        style = Moto.type.body,
    )
}
internal val ManualEntryLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Saisir à la main",
        color = Moto.colors.text,
        style = Moto.type.body,
    )
}
internal val ReplaceLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Remplacer",
        style = Moto.type.body,
    )
}
