/*
 * Settings with defaults: category random, all three show toggles on, language zh, and both
 * has-flags false.
 */
package com.melbenia.dailycalendar.data

data class AppSettings(
    val category: String = "random",
    val showLocation: Boolean = true,
    val showAuthor: Boolean = true,
    val showLunar: Boolean = true,
    val author: String = "",
    val language: String = "zh",
    val hasSeenGestureGuide: Boolean = false,
    val hasRequestedMediaLocation: Boolean = false
)
