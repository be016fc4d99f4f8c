/*
 * Drives a photo calendar screen. It loads a photo snapshot, steps through photos using a
 * back/forward history and a prefetched pool of candidates, and keeps an app-level trash list that
 * is persisted in TrashStore. For the current photo it resolves a place name and a quote, and it
 * deletes trashed photos from MediaStore. The private and internal flows merge into one
 * ScreenState. Trash reconciliation and photo selection wait for the first successful load(), and
 * quote changes triggered by settings wait for the session that load() starts.
 */
package com.melbenia.dailycalendar

import android.Manifest
import android.app.RecoverableSecurityException
import android.content.Context
import android.content.ContentUris
import android.content.IntentSender
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.melbenia.dailycalendar.data.AppSettings
import com.melbenia.dailycalendar.data.Photo
import com.melbenia.dailycalendar.data.PhotoPlaceResolver
import com.melbenia.dailycalendar.data.PhotoRepository
import com.melbenia.dailycalendar.data.Quote
import com.melbenia.dailycalendar.data.QuoteManager
import com.melbenia.dailycalendar.data.SettingsStore
import com.melbenia.dailycalendar.data.TrashStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

internal class CalendarViewModel(internal val context: Context) : ViewModel() {
    private val repository = PhotoRepository(context)
    private val settingsStore = SettingsStore(context)
    private val trashStore = TrashStore(context)
    internal val quoteManager = QuoteManager(context)
    /**
     * Holds default AppSettings until SettingsStore first emits; settingsReady then turns true.
     */
    internal val settings = MutableStateFlow(AppSettings())
    private val photos = MutableStateFlow<List<Photo>>(emptyList())
    private val current = MutableStateFlow<Photo?>(null)
    /**
     * Stored ids in order; they are the source of truth, and trash is rebuilt from them as Photo
     * objects.
     */
    internal val trashIds = MutableStateFlow<List<Long>>(emptyList())
    private val trash = MutableStateFlow<List<Photo>>(emptyList())
    internal val quote = MutableStateFlow<Quote?>(null)
    /**
     * Set once by the first successful load(); until then a category change in settings does not
     * replace the quote.
     */
    internal var sessionStarted = false
    private val busy = MutableStateFlow(false)
    internal val location = MutableStateFlow("")
    private val softReminder = MutableStateFlow(false)
    internal val settingsReady = MutableStateFlow(false)
    /**
     * Until this is true, reconcileTrash does nothing, so stored ids are not pruned against a
     * still-empty photo list.
     */
    private var hasLoadedPhotos = false

    private val placeResolver = PhotoPlaceResolver(context)
    /**
     * History is capped at 50 entries in next(); future receives photos left by previous(); pool
     * holds upcoming candidates.
     */
    private val history = ArrayDeque<Photo>()
    private val future = ArrayDeque<Photo>()
    private val pool = ArrayDeque<Photo>()
    private var reminderShown = false
    /**
     * Keeps more than one background refill from running at a time.
     */
    internal var poolRefillInFlight = false
    private val poolSize = 5

    /**
     * The typed combine overloads take at most five flows, so the first five are merged into a
     * ScreenState and the remaining four are copied onto it.
     */
    val state: Flow<ScreenState> = combine(
        combine(photos, current, trash, settings, quote) { p, c, t, s, q ->
            ScreenState(photos = p, current = c, trash = t, settings = s, quote = q)
        },
        busy,
        location,
        softReminder,
        settingsReady,
    ) { state, b, l, r, ready ->
        state.copy(busy = b, location = l, softReminder = r, settingsReady = ready)
    }

    init {
        viewModelScope.launch {
            settingsStore.settings.collect {
                // Both comparisons read the old settings.value before it is overwritten; computed
                // afterwards they would always be false.
                val categoryChanged = settings.value.category != it.category
                val locationChanged = settings.value.showLocation != it.showLocation
                settings.value = it
                settingsReady.value = true
                // Once a session has started, a category change picks a new quote
                // that differs from the one currently shown.
                if (sessionStarted && categoryChanged) {
                    quote.value = quoteManager.random(it.category, quote.value?.text.orEmpty())
                }
                if (locationChanged) {
                    // Clears the place for the old setting; it stays empty when showLocation was
                    // just turned off.
                    location.value = ""
                    if (it.showLocation) refreshLocation()
                }
            }
        }
        viewModelScope.launch {
            trashStore.ids.collect {
                trashIds.value = it
                reconcileTrash()
            }
        }
    }

    fun load() {
        // Ignores calls while a load is marked busy.
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            // If the snapshot fails, photos and the session stay untouched and only busy is reset.
            runCatching { repository.snapshot() }.onSuccess {
                photos.value = it
                hasLoadedPhotos = true
                if (!sessionStarted) {
                    quote.value = quoteManager.random(settings.value.category)
                    sessionStarted = true
                }
                // Picks a photo only when none is shown, so a reload keeps the current one.
                if (current.value == null) next()
                reconcileTrash()
            }
            busy.value = false
        }
    }

    fun updateSettings(block: (AppSettings) -> AppSettings) {
        viewModelScope.launch { settingsStore.update(block) }
    }

    private fun fillPool() {
        // Excludes trashed, current, future and pooled ids so a new batch repeats none of them.
        val excluded = (trashIds.value + listOfNotNull(current.value?.id) + future.map { it.id } + pool.map { it.id }).toSet()
        appendCandidates(repository.chooseBatch(photos.value, excluded, poolSize))
    }

    private fun refillPoolAsync() {
        // For example, with 3 photos left in the pool, needed becomes 5 - 3 = 2.
        if (poolRefillInFlight || pool.size >= poolSize) return
        poolRefillInFlight = true
        val needed = poolSize - pool.size
        val excluded = (trashIds.value + listOfNotNull(current.value?.id) + future.map { it.id } + pool.map { it.id }).toSet()
        // Captures the photo list and excluded ids on the calling thread before choosing runs on
        // Dispatchers.Default.
        val source = photos.value
        viewModelScope.launch(Dispatchers.Default) {
            val candidates = repository.chooseBatch(source, excluded, needed)
            // Switches back to Main before touching the pool and the flag, which are plain fields
            // shared with next().
            withContext(Dispatchers.Main) {
                appendCandidates(candidates)
                poolRefillInFlight = false
            }
        }
    }

    private fun appendCandidates(candidates: List<Photo>) {
        candidates.forEach { pool.addLast(it) }
        candidates.forEach { photo ->
            // Preload the upcoming photos at full-screen size.
            SingletonImageLoader.get(context).enqueue(
                ImageRequest.Builder(context).data(photo.uri).size(1080, 1920).build()
            )
        }
    }

    fun next() {
        // Fills synchronously only when the pool is empty; otherwise refilling happens in the
        // background.
        if (pool.isEmpty()) fillPool()
        // If the pool yields nothing, falls back to the first photo that is neither trashed nor
        // current; with none left, the state stays unchanged.
        val item = pool.removeFirstOrNull()
            ?: photos.value.firstOrNull { it.id !in trashIds.value && it.id != current.value?.id }
            ?: return
        // Pushing a 51st entry drops the oldest one.
        current.value?.let { history.addLast(it); if (history.size > 50) history.removeFirst() }
        // Clearing future also removes its ids from the exclusion set used for later batches.
        future.clear()
        current.value = item
        repository.record(item)
        // Starts a background refill once 3 or fewer candidates remain.
        if (pool.size <= 3) refillPoolAsync()
        location.value = ""
        resolveLocation(item)
    }

    fun previous() {
        // Does nothing when there is no history.
        val item = history.removeLastOrNull() ?: return
        current.value?.let(future::addLast)
        current.value = item
        location.value = ""
        resolveLocation(item)
    }

    /** Moves the current photo into the app's trash list and shows the next one. */
    fun swipeTrash(): Boolean {
        // Returns false when no photo is shown.
        val id = current.value?.id ?: return false
        // An already trashed photo is just skipped.
        if (id in trashIds.value) {
            next()
            return true
        }
        // With 20 ids already trashed, the photo stays and the caller gets false.
        if (trashIds.value.size >= 20) {
            return false
        }
        val oldCount = trashIds.value.size
        val updated = trashIds.value + id
        trashIds.value = updated
        reconcileTrash()
        viewModelScope.launch { trashStore.save(updated) }
        // Clearing current first keeps the trashed photo out of history and out of next()'s
        // fallback check.
        current.value = null
        next()
        // Fires only when the count crosses 9: going from 8 to 9 shows the reminder, but going
        // from 9 to 10 does not.
        if (oldCount < 9 && updated.size >= 9 && !reminderShown) {
            reminderShown = true
            softReminder.value = true
        }
        return true
    }

    /**
     * Rebuilds the trash list from the loaded photos; stored ids whose photos
     * are no longer present are dropped from the store.
     */
    private fun reconcileTrash() {
        if (!hasLoadedPhotos) {
            return
        }
        // Keeps the order of trashIds; ids with no loaded photo are dropped.
        trash.value = trashIds.value.mapNotNull { id ->
            photos.value.firstOrNull { it.id == id }
        }
        // A size mismatch means some ids were dropped, so the pruned list is written back.
        if (trash.value.size != trashIds.value.size) {
            viewModelScope.launch {
                trashStore.save(trash.value.map { it.id })
            }
        }
    }

    fun untrash(id: Long) {
        val updated = trashIds.value - id
        trashIds.value = updated
        reconcileTrash()
        viewModelScope.launch { trashStore.save(updated) }
        // Dropping below 9 re-arms the reminder.
        if (updated.size < 9) {
            reminderShown = false
            softReminder.value = false
        }
        // Resumes showing photos if trashing left nothing on screen.
        if (current.value == null && hasLoadedPhotos) next()
    }

    fun untrashAll() {
        trashIds.value = emptyList()
        reconcileTrash()
        viewModelScope.launch { trashStore.save(emptyList()) }
        reminderShown = false
        softReminder.value = false
        if (current.value == null && hasLoadedPhotos) next()
    }

    fun dismissSoftReminder() {
        softReminder.value = false
    }

    fun deleted(ids: Set<Long>, success: Boolean) {
        // On failure, the trash list and photos are left as they are.
        if (!success) return
        val updated = trashIds.value.filterNot(ids::contains)
        trashIds.value = updated
        reconcileTrash()
        viewModelScope.launch {
            trashStore.save(updated)
            repository.invalidate()
            // Reads trashIds again because other calls may have changed it since this coroutine
            // was launched.
            if (trashIds.value.size < 9) reminderShown = false
            softReminder.value = false
            // A failed snapshot keeps the loaded photos less the deleted ones, so the trash survives.
            photos.value = runCatching { repository.snapshot() }.getOrElse { photos.value.filterNot { it.id in ids } }
            // If the shown photo was deleted, history may point at deleted photos, so it is
            // cleared; load() then selects a new photo because current is null.
            if (current.value?.id in ids) {
                current.value = null
                history.clear()
                load()
            }
            reconcileTrash()
        }
    }

    private fun resolveLocation(item: Photo) {
        // No work is done while location display is off.
        if (!settings.value.showLocation) return
        viewModelScope.launch(Dispatchers.IO) {
            // Prefer the original URI when media location access was granted;
            // otherwise read from the plain URI.
            val value = runCatching {
                val uri = item.uri.toUri()
                val original = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_MEDIA_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                ) MediaStore.setRequireOriginal(uri) else uri
                // Before Android 10 the coordinates may be read from MediaStore;
                // otherwise they come from the picture's EXIF data.
                val coordinates = readLegacyMediaStoreCoordinates(uri)
                    ?: context.contentResolver.openInputStream(original)
                        ?.use { ExifInterface(it).latLong }
                // latLong and the legacy array both hold latitude at index 0 and longitude at
                // index 1.
                coordinates?.let { placeResolver.resolve(it[0], it[1]) }
            }.getOrNull().orEmpty()
            // Drops the result if the user moved to another photo or turned location off during
            // the lookup.
            if (current.value?.id == item.id && settings.value.showLocation) location.value = value
        }
    }

    private fun readLegacyMediaStoreCoordinates(uri: Uri): DoubleArray? {
        // Returns null on Android 10 and above, so the EXIF path is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return null
        return runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst() || cursor.isNull(0) || cursor.isNull(1)) return null
                val latitude = cursor.getDouble(0)
                val longitude = cursor.getDouble(1)
                // Out-of-range values and 0,0 count as no location.
                if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 ||
                    (latitude == 0.0 && longitude == 0.0)) null else doubleArrayOf(latitude, longitude)
            }
        }.getOrNull()
    }

    fun refreshLocation() { current.value?.let { resolveLocation(it) } }

    /**
     * Turns the selected ids into a DeleteAttempt: from API 30 the system's consent; below it the
     * rows are deleted here, and a RecoverableSecurityException asks for consent instead.
     */
    suspend fun delete(ids: List<Long>): DeleteAttempt {
        // From Android 11 on, rows are never deleted here; the system request is returned, or
        // NotDeleted when none was built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return deleteIntentSender(ids)?.let { DeleteAttempt.NeedsConsent(it) } ?: DeleteAttempt.NotDeleted
        }
        return withContext(Dispatchers.IO) {
            try {
                // Counts the rows actually removed; for example, 2 of 3 ids deleted gives
                // NotDeleted.
                val gone = ids.count { id ->
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    context.contentResolver.delete(uri, null, null) > 0
                }
                if (gone == ids.size) DeleteAttempt.Deleted else DeleteAttempt.NotDeleted
            } catch (e: SecurityException) {
                // Only a RecoverableSecurityException on Android 10 and above yields a consent
                // request; any other SecurityException means NotDeleted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e is RecoverableSecurityException) {
                    DeleteAttempt.NeedsConsent(e.userAction.actionIntent.intentSender)
                } else DeleteAttempt.NotDeleted
            }
        }
    }

    /** Builds the scoped-storage confirmation request for an exact selected set. */
    suspend fun deleteIntentSender(ids: List<Long>): IntentSender? = withContext(Dispatchers.IO) {
        // Uses one content URI per id, so the request covers exactly the selected photos.
        val uris = ids.map { id -> ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Below Android 11 there is no delete request, so null is returned.
            MediaStore.createDeleteRequest(context.contentResolver, uris).intentSender
        } else null
    }
}
