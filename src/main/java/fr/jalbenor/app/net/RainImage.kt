package fr.jalbenor.app.net

import android.graphics.Bitmap

/** L'intensité de pluie sur exactement [box], transparente là où il fait sec. */
class RainImage(val box: RainBoxRequest, val bitmap: Bitmap)
