package fr.jalbenor.app.settings

/** Display mode: automatic, day or night. */
enum class DisplayMode { AUTO, DAY, NIGHT }
