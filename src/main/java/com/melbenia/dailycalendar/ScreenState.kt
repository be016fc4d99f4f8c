/*
 * Immutable screen snapshot: every field has a default, so ScreenState() gives the empty starting
 * screen and changes are made through copy().
 */
package com.melbenia.dailycalendar

import com.melbenia.dailycalendar.data.AppSettings
import com.melbenia.dailycalendar.data.Photo
import com.melbenia.dailycalendar.data.Quote

internal data class ScreenState(
    val photos: List<Photo> = emptyList(),
    val current: Photo? = null,
    val trash: List<Photo> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val quote: Quote? = null,
    val busy: Boolean = false,
    val location: String = "",
    val softReminder: Boolean = false,
    /** 设置是否已就绪。 */
    val settingsReady: Boolean = false
)
