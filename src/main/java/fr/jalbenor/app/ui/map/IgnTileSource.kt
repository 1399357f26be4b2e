/*
 * Registers the IGN base map as an osmdroid online tile source with zoom levels 5 to 16 and
 * 256-pixel PNG tiles. IgnTileUrl builds each tile URL from the packed tile index.
 */
package fr.jalbenor.app.ui.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy

/** Fonds de carte Plan IGN v2 (service GéoPlateforme). */
object IgnTileSource : OnlineTileSourceBase(
    "Plan IGN v2",
    5,
    16,
    256,
    ".png",
    arrayOf("https://data.geopf.fr/"),
    "© IGN",
    TileSourcePolicy(),
) {
    override fun getTileURLString(pMapTileIndex: Long): String =
        IgnTileUrl.ofIndex(pMapTileIndex)
}
