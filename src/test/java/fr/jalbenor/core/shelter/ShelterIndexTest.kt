/*
 * Tests ShelterIndex. readTsv builds it from tab-separated rows of lat, lon, kind and name, and
 * near finds shelters within an exact radius, nearest first. It also checks that a row written
 * back with toTsvLine reads the same, that lookups work across the zero meridian and equator, and
 * that malformed rows raise IllegalArgumentException.
 */
package fr.jalbenor.core.shelter

import fr.jalbenor.core.ll
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ShelterIndexTest {
    @Test fun readsTsvAndFindsNearbySheltersByDistance() {
        // The blank line is skipped, and the fuel row's empty name reads as null.
        val tsv = "45.0\t5.0\tVILLAGE\tAlixan\n\n45.02\t5.0\tFUEL\t\n45.001\t5.001\tCAFE\tChez Lulu\n45.5\t5.0\tREST_AREA\tAire du Lac\n"
        val index = ShelterIndex.readTsv(tsv.byteInputStream())
        // Within 3 km: Alixan at 0 m, the cafe about 140 m away, and the fuel station about 2.2 km
        // north. The rest area, 0.5° north, is left out.
        val near = index.near(ll(45.0, 5.0), 3_000.0)
        assertEquals(listOf("Alixan", "Chez Lulu", null), near.map { it.name })
        assertEquals(ShelterKind.FUEL, near[2].kind)
        // The row written back reads the same.
        val again = ShelterIndex.readTsv(near[1].toTsvLine().byteInputStream()).near(ll(45.001, 5.001), 1.0)
        assertEquals(listOf(near[1]), again)
    }

    @Test fun nearCrossesCellsAndSignsAndKeepsTheExactRadius() {
        val index = ShelterIndex(listOf(
            Shelter(ll(0.01, -0.01), ShelterKind.CAFE, "a"),
            Shelter(ll(-0.01, 0.01), ShelterKind.CAFE, "b"),
            Shelter(ll(0.03, 0.03), ShelterKind.CAFE, "c"), // 4.7 km away, inside the box only
        ))
        // Shelters on either side of lat 0 and lon 0 are both found. c, at about 4.7 km, falls
        // inside the grid search box but outside the 4 km circle.
        assertEquals(setOf("a", "b"), index.near(ll(0.0, 0.0), 4_000.0).map { it.name }.toSet())
        assertTrue(ShelterIndex(emptyList()).near(ll(0.0, 0.0), 1e6).isEmpty())
    }

    @Test fun badRowsAreRejected() {
        // Each row has one fault: too few columns, an unknown kind, or a latitude that is not a
        // number.
        for (row in listOf("45.0\t5.0", "45.0\t5.0\tCASTLE\tx", "nord\t5.0\tCAFE")) {
            try { ShelterIndex.readTsv(row.byteInputStream()); fail(row) } catch (_: IllegalArgumentException) {}
        }
    }
}
