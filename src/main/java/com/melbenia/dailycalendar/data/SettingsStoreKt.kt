@file:JvmName("SettingsStoreKt")

package com.melbenia.dailycalendar.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Only one active DataStore may use "daily_calendar" per process, so this delegate must stay the
 * only access point.
 */
internal val Context.dailyStore: DataStore<Preferences> by preferencesDataStore(name = "daily_calendar")
