/*
 * Loads quotes from a bundled JSON asset once per instance, then picks random quotes by category,
 * avoiding a repeat of the given text when it can.
 */
package com.melbenia.dailycalendar.data

import android.content.Context
import kotlin.random.Random
import org.json.JSONArray

class QuoteManager(context: Context) {
    /**
     * Any read or parse failure leaves the list empty; array entries that are not objects are
     * dropped.
     */
    private val quotes = runCatching {
        val json = context.assets.open("quotes.json").bufferedReader().use { it.readText() }
        val array = JSONArray(json)
        (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let {
                Quote(
                    text = it.optString("text"),
                    category = it.optString("category"),
                    source = it.optString("source").ifBlank { null },
                    author = it.optString("author").ifBlank { null }
                )
            }
        }
    }.getOrDefault(emptyList())

    fun random(category: String, excluding: String = ""): Quote {
        // The category "random" matches every quote, and a category with no matches falls back to
        // the whole list.
        val scoped = quotes
            .filter { category == "random" || it.category == category }
            .ifEmpty { quotes }
        if (scoped.isEmpty()) {
            return Quote("生活明朗，万物可爱。", "fresh", null, null)
        }
        // Skipping the excluded text avoids an immediate repeat unless nothing else is left, so a
        // scope holding one quote returns that same quote again.
        return scoped.filter { it.text != excluding }.randomOrNull(Random) ?: scoped.random(Random)
    }
}
