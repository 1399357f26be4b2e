/*
 * Streams an update APK from baseUrl plus its file name into dir, writing to a .part file that is
 * renamed only once the byte count equals the announced size. Progress is reported after each
 * chunk as bytes written and expected total. cancel may be called from another thread: it sets a
 * flag checked between reads and aborts the HTTP call. Partial and final files are deleted on any
 * failure.
 */
package fr.jalbenor.app.update

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class ApkDownloader(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val dir: File,
) {
    @Volatile private var activeCall: Call? = null
    @Volatile private var cancelled = false

    fun cancel() {
        cancelled = true
        activeCall?.cancel()
    }

    suspend fun download(info: UpdateInfo, progress: (Long, Long) -> Unit): File = withContext(Dispatchers.IO) {
        // Reset so that a cancel from an earlier download does not abort this one.
        cancelled = false
        require(dir.mkdirs() || dir.isDirectory)
        // Every file already in the directory is removed, including leftovers from earlier
        // downloads.
        dir.listFiles()?.forEach { it.delete() }
        val temp = File(dir, "${info.fileName}.part")
        val final = File(dir, info.fileName)
        try {
            val request = Request.Builder().url(baseUrl + info.fileName).get().build()
            val call = client.newCall(request)
            activeCall = call
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("Téléchargement impossible")
                val body = response.body ?: throw IOException("Téléchargement vide")
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(32_768)
                        var total = 0L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            if (cancelled) throw CancellationException("Téléchargement annulé")
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            total += read
                            // Stops as soon as the stream exceeds the announced size: with size
                            // 1000, a read bringing total to 1024 fails here before progress is
                            // reported.
                            if (total > info.size) throw IOException("Taille du téléchargement incorrecte")
                            progress(total, info.size)
                        }
                        if (total != info.size) throw IOException("Taille du téléchargement incorrecte")
                    }
                }
            }
            if (!temp.renameTo(final)) throw IOException("Impossible de finaliser le téléchargement")
            final
        } catch (error: Throwable) {
            temp.delete()
            final.delete()
            // Cancelling the call makes the blocking read throw an IOException, which is reported
            // as a cancellation when the flag is set.
            if (cancelled && error is IOException) throw CancellationException("Téléchargement annulé")
            throw error
        } finally {
            activeCall = null
        }
    }
}
