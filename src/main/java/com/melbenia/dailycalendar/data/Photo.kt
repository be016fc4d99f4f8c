/*
 * One photo: id, URI as a String, date in milliseconds, and dimensions.
 */
package com.melbenia.dailycalendar.data

data class Photo(
    val id: Long,
    val uri: String,
    val dateMillis: Long,
    val width: Int,
    val height: Int
)
