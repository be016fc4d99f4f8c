/*
 * Keeps trashed ids in the shared dailyStore preferences: ids re-reads them on each store change,
 * and save replaces the stored value.
 */
package com.melbenia.dailycalendar.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TrashStore(private val context: Context) {
    // Trashed ids are kept as one comma-separated string; unparsable parts are skipped.
    val ids: Flow<List<Long>> = context.dailyStore.data.map {
        // A missing key yields an empty list, since the lone empty part fails toLongOrNull;
        // duplicates keep only their first occurrence.
        it[stringPreferencesKey("trashIds")].orEmpty().split(',').mapNotNull(String::toLongOrNull).distinct()
    }
    suspend fun save(ids: List<Long>) {
        // Overwrites the whole stored string, so callers must pass the complete list, not just new
        // ids.
        context.dailyStore.edit { it[stringPreferencesKey("trashIds")] = ids.distinct().joinToString(",") }
    }
}
