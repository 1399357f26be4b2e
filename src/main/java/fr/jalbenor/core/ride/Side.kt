/*
 * Defines the two values, LEFT and RIGHT, that a side can take.
 */
package fr.jalbenor.core.ride

enum class Side { LEFT, RIGHT }
