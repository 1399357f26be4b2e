package fr.jalbenor.app.ui.map

import fr.jalbenor.app.net.ApiResult
import fr.jalbenor.app.net.RainBoxRequest
import fr.jalbenor.app.net.RainFrame
import fr.jalbenor.app.net.RainImage
import fr.jalbenor.app.net.RainSource
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Le cerveau du calque pluie (ce n'est PAS un composable). L'écran dessine l'état
 * publié et lui transmet les gestes.
 *
 * Garanties :
 *  - une seule frame visible à la fois ;
 *  - une image n'est jamais demandée deux fois en même temps pour la même
 *    frame+zone, et on ne met PAS en cache ce qui échoue ;
 *  - jamais plus de [MAX_CONCURRENT] images simultanées ;
 *  - la box est arrondie sur une grille (1/256 de l'étendue, au moins 0,01°),
 *    ce qui rend les clés de cache stables d'un geste à l'autre ;
 *  - le cache est un LRU borné ;
 *  - tout échec de chargement lève l'erreur dans l'état ;
 *  - rafraîchir replace l'utilisateur sur la frame la plus proche de l'instant
 *    qu'il regardait, pas à un index aveugle.
 */
class RainLayerModel(
  private val source: RainSource,
  private val scope: CoroutineScope,
) {
  private val mutable = MutableStateFlow(RainState())
  val state: StateFlow<RainState> = mutable.asStateFlow()

  private val permits = Semaphore(MAX_CONCURRENT)

  /** Chargements en vol : une image n'est jamais demandée deux fois pour la même frame+zone. */
  private val inflight = HashMap<String, CompletableDeferred<Boolean>>()

  /** LRU borné : frame+box → image. Seules les images réussies y entrent. */
  private val cache = object : LinkedHashMap<String, RainImage>(32, 0.75f, /* accessOrder = */ true) {
    // Called after each insertion with accessOrder = true, so the least recently read entry goes
    // once the size exceeds CACHE_SIZE.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, RainImage>): Boolean =
      size > CACHE_SIZE
  }

  private var box: RainBoxRequest? = null
  private var widthPx: Int = 0
  private var fetchJob: Job? = null
  private var playJob: Job? = null
  private var viewportJob: Job? = null

  /** Rafraîchissement de la liste toutes les 5 min. */
  suspend fun runRefresh() {
    loadFrames()
    while (true) {
      delay(REFRESH_MS)
      loadFrames()
    }
  }

  fun setEnabled(enabled: Boolean) {
    mutable.update { it.copy(enabled = enabled) }
    // Re-enabling triggers a load of the current frame; disabling only stops playback.
    if (!enabled) stopPlaying() else fetch()
  }

  fun select(index: Int) {
    stopPlaying()
    goTo(index, network = true)
  }

  fun togglePlay() {
    if (state.value.playing) {
      stopPlaying()
      return
    }
    if (state.value.frames.size < 2) return
    mutable.update { it.copy(playing = true) }

    playJob = scope.launch {
      // Précharge toutes les frames en parallèle, en partant de la suivante…
      launch {
        val start = state.value
        // Rotated order starting after the current frame: with 5 frames at index 3 this gives
        // 4,0,1,2,3, so the next frames to show load first.
        val order = start.frames.indices.map { (start.index + 1 + it) % start.frames.size }
        coroutineScope {
          for (i in order) launch { ensure(start.frames[i]) }
        }
      }
      // … puis avance, au rythme de ce qui se charge.
      var failures = 0
      while (true) {
        val snap = state.value
        if (snap.frames.isEmpty()) break
        // Wraps to 0 after the last frame, so playback loops.
        val next = if (snap.index + 1 >= snap.frames.size) 0 else snap.index + 1
        val ok = ensure(snap.frames[next])
        // Only consecutive failures count; any success resets the counter.
        failures = if (ok) 0 else failures + 1
        if (failures >= MAX_FAILURES) {
          mutable.update { it.copy(playing = false, error = true) }
          playJob = null
          return@launch
        }
        // network = false: the frame was just ensured, so only the cache is read, never a second
        // request.
        goTo(next, network = false)
        delay(FRAME_MS)
      }
    }
  }

  fun stopPlaying() {
    playJob?.cancel()
    playJob = null
    mutable.update { if (it.playing) it.copy(playing = false) else it }
  }

  /** Vue visible — anti-rebond. */
  fun viewport(visible: RainBoxRequest, widthPx: Int) {
    this.box = visible
    this.widthPx = widthPx
    // Each gesture cancels the pending job, so only the view held for DEBOUNCE_MS triggers a load.
    viewportJob?.cancel()
    viewportJob = scope.launch {
      delay(DEBOUNCE_MS)
      fetch()
    }
  }

  private fun goTo(index: Int, network: Boolean) {
    val snap = state.value
    if (snap.frames.isEmpty()) return
    val clamped = index.coerceIn(0, snap.frames.lastIndex)
    // Equal index skips the update, so the StateFlow does not emit for nothing.
    if (clamped != snap.index) mutable.update { it.copy(index = clamped) }
    if (network) fetch() else showCurrent()
  }

  private suspend fun loadFrames() {
    when (val result = source.frames()) {
      is ApiResult.Ok -> {
        val incoming = result.value.frames
        mutable.update { s ->
          if (incoming.isEmpty()) {
            // Liste vide : ne rien afficher et le dire, pas de radar inventé.
            s.copy(frames = incoming, index = 0, picture = null, error = true)
          } else {
            // Radar le plus récent par défaut ; sinon on SUIT l'instant déjà vu.
            var newIndex = incoming.indexOfLast { it.radar }.takeIf { it >= 0 } ?: 0
            val current = s.frame
            val anchor = s.frames.getOrNull(s.nowIndex)
            if (current != null && anchor != null) {
              // "Le moment que je regarde" = le maintenant d'aujourd'hui + mon décalage.
              val seen = incoming[newIndex].time.plus(Duration.between(anchor.time, current.time))
              // minByOrNull only returns null on an empty list, which the branch above excludes,
              // so the elvis keeps the previous index only as a formality.
              newIndex = incoming.indices.minByOrNull {
                kotlin.math.abs(Duration.between(incoming[it].time, seen).toMillis())
              } ?: newIndex
            }
            // On garde l'erreur en cours, sauf au premier chargement de la liste.
            val keepError = if (s.frames.isNotEmpty()) s.error else false
            // The error survives a refresh unless this is the first list loaded, so an old failure
            // does not show on startup.
            s.copy(frames = incoming, index = newIndex, error = keepError, source = result.value.source)
          }
        }
        fetch()
      }
      else -> mutable.update { it.copy(error = true) }
    }
  }

  /** Assure que la frame affichée est chargée, puis la montre. */
  private fun fetch() {
    val target = state.value.frame ?: return
    if (!state.value.enabled || box == null) return
    fetchJob?.cancel()
    fetchJob = scope.launch {
      // The frame is checked again after loading, because the user may have moved to another one
      // in the meantime; showing a stale frame would be wrong.
      if (ensure(target) && state.value.frame == target) showCurrent()
    }
  }

  /** Monte la frame si elle est en cache pour la vue courante. Ne demande rien. */
  private fun showCurrent() {
    val target = state.value.frame ?: return
    val b = box ?: return
    val key = keyOf(target, b)
    // A cached image for another view is only used if it still covers the whole requested box.
    val img = cached(key, b) ?: return
    // A successful display clears the error flag.
    mutable.update { it.copy(picture = RainPicture(key, img), error = false) }
  }

  /** Image en cache pour cette clé, seulement si elle couvre toute la vue demandée. */
  private fun cached(key: String, wanted: RainBoxRequest): RainImage? {
    val img = cache[key] ?: return null
    // Une image d'une autre vue ne sert que si elle contient encore toute la vue demandée.
    return if (covers(img.box, wanted)) img else null
  }

  /**
   * Assure qu'une frame+zone est en cache. Vrai si elle y est. Une panne n'est PAS
   * mise en cache et remonte au bandeau. Plusieurs appelants peuvent l'exiger en
   * même temps (boucle + curseur) : ils s'attendent au lieu d'en refaire une
   * requête chacun.
   */
  internal suspend fun ensure(frame: RainFrame): Boolean {
    val b = box ?: return false
    val key = keyOf(frame, b)
    cached(key, b)?.let { return true }

    // Même frame+zone déjà en vol : on l'attend ; si elle a échoué, on retente soi-même.
    while (true) {
      // A waiter whose load failed loops back: if the failed entry is still the one registered, it
      // removes it and either joins a newer load or breaks out to start its own, so a failure
      // never blocks later callers.
      val running = inflight[key] ?: break
      if (running.await()) return true
      if (inflight[key] === running) inflight.remove(key)
    }

    val deferred = CompletableDeferred<Boolean>()
    inflight[key] = deferred
    var ok = false
    try {
      // The permit is taken after registering in inflight, so duplicate callers wait on the
      // deferred rather than queueing for a permit.
      permits.acquire()
      val result = try {
        // The snapped box, so the image covers every view that shares its key.
        source.image(frameId = frame.id, box = snap(b), widthPx = widthPx)
      } catch (e: CancellationException) {
        // CancellationException is rethrown before the generic catch, otherwise a cancelled fetch
        // would be counted as a network failure and raise the error banner.
        throw e // l'annulation arrête tout, jamais confondue avec une panne
      } catch (e: Exception) {
        ApiResult.Offline // panne transport : elle devient un bandeau, pas un crash
      } finally {
        permits.release()
      }
      when (result) {
        is ApiResult.Ok -> {
          cache[key] = result.value
          ok = true
        }
        else -> mutable.update { it.copy(error = true) }
      }
      return ok
    } finally {
      // Remove only our own entry, since a retrying caller may already have replaced it; complete
      // even on cancellation so waiters wake with false instead of hanging.
      if (inflight[key] === deferred) inflight.remove(key)
      // Completing after removal means a woken waiter never finds this finished deferred still
      // registered.
      deferred.complete(ok)
    }
  }

  companion object {
    /** Nombre d'images gardées en cache. */
    const val CACHE_SIZE = 20
    /** Concurrence des requêtes d'image. */
    const val MAX_CONCURRENT = 3
    /** Anti-rebond du geste de carte. */
    const val DEBOUNCE_MS = 400L
    /** Vitesse de lecture : ~0,6 s par frame. */
    const val FRAME_MS = 600L
    /** Rafraîchissement de la liste des frames. */
    const val REFRESH_MS = 5 * 60 * 1000L
    /** Arrêt de lecture après trop d'échecs d'affilée. */
    const val MAX_FAILURES = 3
    /** Tolérance de comparaison des bords de box. */
    private const val EPS = 1e-6

    /**
     * Arrondi de box étanche au bruit flottant : sans ça deux vues presque
     * identiques ne partagent pas la même clé de cache. Pas de grille : 1/256 de
     * l'étendue de la vue, au moins 0,01°.
     */
    fun snap(b: RainBoxRequest): RainBoxRequest {
      fun round6(v: Double) = Math.round(v * 1e6) / 1e6
      // Example: a view 2.56° tall gives a 0.01° step; 25.6° gives 0.1°. Very small views keep the
      // 0.01° floor.
      val latStep = maxOf(0.01, (b.north - b.south) / 256.0)
      val lonStep = maxOf(0.01, (b.east - b.west) / 256.0)
      // Rounding to 6 decimals before floor/ceil stops a quotient like 4.9999999 from dropping a
      // whole step; south/west round down and north/east up so the snapped box contains the view.
      fun down(v: Double, step: Double) = round6(kotlin.math.floor(round6(v / step)) * step)
      fun up(v: Double, step: Double) = round6(kotlin.math.ceil(round6(v / step)) * step)
      return RainBoxRequest(
        south = down(b.south, latStep),
        west = down(b.west, lonStep),
        north = up(b.north, latStep),
        east = up(b.east, lonStep),
      )
    }

    fun keyOf(frame: RainFrame, b: RainBoxRequest): String {
      val s = snap(b)
      // The key uses the snapped box, so nearby views share an entry while the image keeps its own
      // box for covers().
      return "${frame.id}|${s.south},${s.west},${s.north},${s.east}"
    }

    /** L'image contient-elle toute la vue demandée (à la tolérance près) ? */
    fun covers(image: RainBoxRequest, wanted: RainBoxRequest): Boolean =
      image.south <= wanted.south + EPS &&
        image.west <= wanted.west + EPS &&
        image.north >= wanted.north - EPS &&
        image.east >= wanted.east - EPS
  }
}
