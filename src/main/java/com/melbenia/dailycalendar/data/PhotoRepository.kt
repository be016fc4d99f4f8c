/*
 * Loads device images from MediaStore into a list sorted by capture time, caches it for 60
 * seconds, and draws batches from it that are spread out in time. snapshot queries on the IO
 * dispatcher and skips screenshots, images without dimensions and extreme aspect ratios;
 * invalidate clears the cache and bumps generation so a query already running does not store its
 * result. record keeps a history of up to 40 shown photos, and chooseBatch uses it to make
 * recently shown photos, or photos close in time to recent picks, less likely. sampleByTime relies
 * on the list being sorted ascending by dateMillis, which snapshot provides.
 */
package com.melbenia.dailycalendar.data

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.expm1
import kotlin.math.floor
import kotlin.math.ln1p
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhotoRepository(private val context: Context) {
    @Volatile private var cached: List<Photo>? = null
    private var cachedAt = 0L
    // invalidate bumps this, so a query that was already running does not store its stale list.
    @Volatile private var generation = 0
    private val recent = ArrayDeque<Photo>(40)
    /**
     * Three random weights, normalised to sum to 1 and fixed for this instance; e.g. draws 0.6,
     * 1.0, 0.4 give 0.3, 0.5, 0.2. They set how often sampleByTime uses each of its three age
     * curves.
     */
    private val distributionWeights = DoubleArray(3) { Random.nextDouble(0.4, 1.4) }.let { weights ->
        val total = weights.sum()
        weights.map { it / total }
    }

    suspend fun snapshot(): List<Photo> = withContext(Dispatchers.IO) {
        cached?.takeIf { System.currentTimeMillis() - cachedAt < 60_000L }?.let { return@withContext it }
        val started = generation
        val result = mutableListOf<Photo>()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val baseProjection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.MIME_TYPE,
        )
        // RELATIVE_PATH exists only from Q onward. On older releases relativePathCol is -1 and the
        // screenshot filter is skipped.
        val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            baseProjection + MediaStore.Images.Media.RELATIVE_PATH
        } else {
            baseProjection
        }
        // If the query returns null, an empty list is returned and cached.
        context.contentResolver.query(
            collection,
            projection,
            "${MediaStore.Images.Media.MIME_TYPE} != ?",
            arrayOf("image/heic-sequence"),
            "${MediaStore.Images.Media.DATE_TAKEN} ASC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val takenCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)
            val addedCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            val widthCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
            val heightCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
            val relativePathCol = cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
            while (cursor.moveToNext()) {
                val relativePath = if (relativePathCol >= 0) cursor.getString(relativePathCol) else null
                if (relativePath?.contains("Screenshots", ignoreCase = true) == true) continue
                val width = cursor.getInt(widthCol)
                val height = cursor.getInt(heightCol)
                if (width <= 0 || height <= 0) continue
                val ratio = width.toFloat() / height.toFloat()
                // E.g. 1080x4000 gives about 0.27 and is skipped.
                if (ratio < 0.3f || ratio > 3.0f) continue
                val id = cursor.getLong(idCol)
                // DATE_ADDED is in seconds, so it is scaled to milliseconds when DATE_TAKEN is
                // zero or missing.
                val taken = cursor.getLong(takenCol).takeIf { it > 0L } ?: cursor.getLong(addedCol) * 1000L
                result += Photo(id, ContentUris.withAppendedId(collection, id).toString(), taken, width, height)
            }
        }
        // This re-sort is needed because fallback dates break the SQL ordering, and sampleByTime's
        // binary searches need ascending order.
        result.sortBy { it.dateMillis }
        synchronized(this@PhotoRepository) {
            // Checked under the same lock as invalidate, so a result from before an invalidation
            // is returned but never cached.
            if (generation == started) {
                cached = result
                cachedAt = System.currentTimeMillis()
            }
        }
        result
    }

    @Synchronized
    fun record(photo: Photo) {
        // Recording a photo again moves it to the end instead of duplicating it.
        recent.removeAll { it.id == photo.id }
        recent.addLast(photo)
        while (recent.size > 40) recent.removeFirst()
    }

    @Synchronized
    fun historyDates(): List<Double> = recent.takeLast(3).map { it.dateMillis.toDouble() }

    @Synchronized
    fun recentIds(): HashSet<Long> = recent.mapTo(hashSetOf()) { it.id }

    @Synchronized
    fun chooseBatch(all: List<Photo>, excludedIds: Set<Long>, size: Int = 5): List<Photo> {
        if (all.isEmpty()) return emptyList()
        val chosen = mutableListOf<Photo>()
        val localExcluded = excludedIds.toMutableSet()
        val localRecentDates = historyDates().toMutableList()
        repeat(minOf(size, all.size)) {
            var candidate: Photo? = null
            // Up to 80 draws; if none is accepted, the last unexcluded draw is kept.
            for (attempt in 0 until 80) {
                val photo = sampleByTime(all) ?: break
                if (photo.id in localExcluded) continue
                candidate = photo
                val mostRecent = photo.id in recentIds()
                val distance = localRecentDates.minOfOrNull { abs(photo.dateMillis - it) } ?: Double.POSITIVE_INFINITY
                // Favour photos taken far (in time) from the ones shown recently.
                val timeBonus = 0.92 * (1.0 - exp(-distance / 172_800_000.0)) + 0.08
                // Distance 0 gives 0.08, two days gives about 0.66, and large gaps approach 1.
                // Photos in the shown history are accepted 25 times less often.
                val acceptance = (if (mostRecent) 0.04 else 1.0) * timeBonus
                if (Random.nextDouble() < acceptance) break
            }
            candidate?.let { photo ->
                chosen += photo
                localExcluded += photo.id
                localRecentDates += photo.dateMillis.toDouble()
            }
        }
        return chosen
    }

    // Picks a target age from a mixture of distributions, then a random photo from that day.
    private fun sampleByTime(all: List<Photo>): Photo? {
        if (all.size == 1) return all.first()
        // With 8% chance, a uniform pick ignores capture time.
        if (Random.nextDouble() < 0.08) return all.random()
        val min = all.first().dateMillis.toDouble()
        val max = all.last().dateMillis.toDouble()
        // The floor of 1 ms keeps span / scale below finite when all dates are equal.
        val span = (max - min).coerceAtLeast(1.0)
        val oldness = Random.nextDouble()
        val distributionRoll = Random.nextDouble()
        // oldOffset is how far back from the newest photo to aim. The first curve squares a
        // uniform draw, which favours recent photos. The second equals scale × ((1 +
        // span/scale)^oldness − 1), which spreads draws roughly logarithmically; e.g. for span 360
        // days, scale is 30 days and oldness 0.5 gives about 78 days. The third is uniform.
        val oldOffset = when {
            distributionRoll < distributionWeights[0] -> oldness.pow(2.0) * span
            distributionRoll < distributionWeights[0] + distributionWeights[1] -> {
                val scale = minOf(30.0 * 24 * 60 * 60 * 1000, span / 12)
                scale * expm1(ln1p(span / scale) * oldness)
            }
            else -> span * oldness
        }
        val target = max - oldOffset
        val insertion = all.binarySearch { it.dateMillis.toDouble().compareTo(target) }
        // A target that falls outside the dates maps to the nearest end through the insertion
        // point and coerceIn.
        val index = if (insertion >= 0) insertion else (-insertion - 1).coerceIn(0, all.lastIndex)
        val day = all[index].dateMillis
        val dayMillis = 24L * 60 * 60 * 1000
        // Day boundaries are UTC multiples of 86,400,000 ms, not local midnight.
        val dayStart = dayMillis * floor(day.toDouble() / dayMillis).toLong()
        val start = all.binarySearch { it.dateMillis.compareTo(dayStart) }.let { if (it >= 0) it else -it - 1 }
        val end = all.binarySearch { it.dateMillis.compareTo(dayStart + dayMillis) }.let { if (it >= 0) it else -it - 1 }
        // Picks uniformly among the photos whose dates fall in that UTC day; if the range is empty
        // it falls back to the matched photo.
        return if (end > start) all[Random.nextInt(start, end)] else all[index]
    }

    @Synchronized
    fun invalidate() { cached = null; generation++ }
}
