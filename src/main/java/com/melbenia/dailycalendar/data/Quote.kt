/*
 * Holds one quote's text and category, with optional source and author.
 */
package com.melbenia.dailycalendar.data

data class Quote(
    val text: String,
    val category: String,
    val source: String?,
    val author: String?
)
