/*
 * Keeps one ride session as a JSON file in a directory. Saving writes a temporary file, syncs it
 * to disk, then moves it over the real file, so a reader finds either the old or the new complete
 * content. Loading yields null when the file is missing or cannot be decoded. Save and delete are
 * synchronized on the store, but load is not.
 */
package fr.jalbenor.app.ride

import fr.jalbenor.core.api.apiJson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Persistance de la session dans [dir] : un seul JSON, réécrit
 * atomiquement (tmp synchronisé + ATOMIC_MOVE).
 */
class RideSessionStore(
    private val dir: File,
) {
    companion object {
        const val FILE_NAME = "ride-session.json"
    }

    private val file: File get() = File(dir, FILE_NAME)

    fun exists(): Boolean = file.isFile

    fun load(): RideSession? =
        try {
            if (!file.isFile) null else apiJson.decodeFromString(RideSession.serializer(), file.readText())
        } catch (e: Exception) {
            // Fichier illisible ou format inconnu : pas de session.
            null
        }

    @Synchronized
    fun save(session: RideSession) {
        try {
            dir.mkdirs()
            val tmp = File(dir, "$FILE_NAME.tmp")
            FileOutputStream(tmp).use {
                it.write(apiJson.encodeToString(RideSession.serializer(), session).toByteArray())
                // Syncing before the move makes sure the renamed file holds the complete bytes,
                // even after a crash.
                it.fd.sync()
            }
            try {
                Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // Fallback for file systems without atomic moves: the file is still replaced, but
                // not atomically.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: IOException) {
            // Échec d'écriture ignoré : la session ne sera simplement pas reprise.
        }
    }

    @Synchronized
    fun delete() {
        file.delete()
        // Also clears a temporary file left by an interrupted save.
        File(dir, "$FILE_NAME.tmp").delete()
    }
}
