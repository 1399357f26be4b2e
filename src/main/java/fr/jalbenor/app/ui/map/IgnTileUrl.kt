/*
 * Builds WMTS GetTile URLs for one fixed layer in the PM matrix set. Row takes y and column takes
 * x, so zoom 5, x 16, y 11 gives TILEMATRIX=5&TILEROW=11&TILECOL=16.
 */
package fr.jalbenor.app.ui.map

import org.osmdroid.util.MapTileIndex

/** Forme les URL WMTS des tuiles du service IGN GéoPlateforme. */
object IgnTileUrl {

    fun ofIndex(index: Long): String =
        of(MapTileIndex.getZoom(index), MapTileIndex.getX(index), MapTileIndex.getY(index))

    fun of(z: Int, x: Int, y: Int): String =
        "https://data.geopf.fr/wmts?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=$LAYER" +
            "&STYLE=normal&TILEMATRIXSET=PM&FORMAT=image/png" +
            "&TILEMATRIX=$z&TILEROW=$y&TILECOL=$x"

    private const val LAYER = "GEOGRAPHICALGRIDSYSTEMS.PLANIGNV2"
}
