/*
 * Persists app settings in a Preferences DataStore and exposes them as a Flow of AppSettings. Both
 * reading and updating map the same keys with the same defaults, so a missing key reads as its
 * default on either path. update rebuilds the current settings, applies the caller's transform,
 * then writes every field back in one edit, which also stores any defaults that had been absent.
 */
@file:JvmName("SettingsStoreKt")

package com.melbenia.dailycalendar.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate keeps one DataStore for the "daily_calendar" file, shared by
 * every SettingsStore.
 */
internal val Context.dailyStore: DataStore<Preferences> by preferencesDataStore(name = "daily_calendar")

class SettingsStore(private val context: Context) {
    // Emits a fresh AppSettings on each stored change; absent keys use defaults, e.g. category
    // "random", language "zh", and both guide flags false.
    val settings: Flow<AppSettings> = context.dailyStore.data.map { preferences ->
        AppSettings(
            category = preferences[stringPreferencesKey("category")] ?: "random",
            showLocation = preferences[booleanPreferencesKey("location")] ?: true,
            showAuthor = preferences[booleanPreferencesKey("showAuthor")] ?: true,
            showLunar = preferences[booleanPreferencesKey("lunar")] ?: true,
            author = preferences[stringPreferencesKey("author")].orEmpty(),
            language = preferences[stringPreferencesKey("language")] ?: "zh",
            hasSeenGestureGuide = preferences[booleanPreferencesKey("hasSeenGestureGuide")] ?: false,
            hasRequestedMediaLocation = preferences[booleanPreferencesKey("hasRequestedMediaLocation")] ?: false
        )
    }

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        context.dailyStore.edit { preferences ->
            val old = AppSettings(
                category = preferences[stringPreferencesKey("category")] ?: "random",
                showLocation = preferences[booleanPreferencesKey("location")] ?: true,
                showAuthor = preferences[booleanPreferencesKey("showAuthor")] ?: true,
                showLunar = preferences[booleanPreferencesKey("lunar")] ?: true,
                author = preferences[stringPreferencesKey("author")].orEmpty(),
                language = preferences[stringPreferencesKey("language")] ?: "zh",
                hasSeenGestureGuide = preferences[booleanPreferencesKey("hasSeenGestureGuide")] ?: false,
                hasRequestedMediaLocation = preferences[booleanPreferencesKey("hasRequestedMediaLocation")] ?: false
            )
            // The transform runs inside edit, whose read-modify-write is atomic, so concurrent
            // updates apply in turn instead of overwriting each other.
            val new = transform(old)
            // These keys must match the ones read in settings; showLocation and showLunar are
            // stored under "location" and "lunar".
            preferences[stringPreferencesKey("category")] = new.category
            preferences[booleanPreferencesKey("location")] = new.showLocation
            preferences[booleanPreferencesKey("showAuthor")] = new.showAuthor
            preferences[booleanPreferencesKey("lunar")] = new.showLunar
            preferences[stringPreferencesKey("author")] = new.author
            preferences[stringPreferencesKey("language")] = new.language
            preferences[booleanPreferencesKey("hasSeenGestureGuide")] = new.hasSeenGestureGuide
            preferences[booleanPreferencesKey("hasRequestedMediaLocation")] = new.hasRequestedMediaLocation
        }
    }
}
