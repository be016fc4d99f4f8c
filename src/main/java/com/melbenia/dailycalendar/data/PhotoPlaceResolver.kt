/*
 * Turns a latitude and longitude into a short place label using the platform Geocoder, and keeps
 * results in a small cache keyed by coordinates rounded to two decimals. resolve first does a
 * reverse lookup in Simplified Chinese. If the country code is CN, it builds "province，city" from
 * those names; otherwise a second, English lookup supplies the city, and the country name comes
 * from the first result. Blank labels come back as null and are not cached.
 */
package com.melbenia.dailycalendar.data

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

class PhotoPlaceResolver(private val context: Context) {
    /**
     * The third constructor argument true makes the map access-ordered, so removeEldestEntry drops
     * the least recently read entry once more than 64 are stored.
     */
    private val cache = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
            size > 64
    }

    fun resolve(latitude: Double, longitude: Double): String? {
        if (!Geocoder.isPresent()) return null
        // Nearby points share one entry, e.g. 31.2304,121.4737 gives "31.23,121.47"; Locale.US
        // keeps the decimal separator a dot.
        val key = String.format(Locale.US, "%.2f,%.2f", latitude, longitude)
        // The lock covers only cache access and geocoding runs outside it, so two threads may look
        // up the same key and both store it.
        synchronized(cache) {
            cache[key]?.let { return it }
        }
        val chineseAddress = lookup(latitude, longitude, Locale.SIMPLIFIED_CHINESE) ?: return null
        val result = if (chineseAddress.countryCode.equals("CN", ignoreCase = true)) formatChineseAddress(chineseAddress)
        else formatInternationalAddress(latitude, longitude, chineseAddress)
        val normalized = result.takeIf { it.isNotBlank() }
        if (normalized != null) synchronized(cache) { cache[key] = normalized }
        return normalized
    }

    /**
     * Any exception from the Geocoder becomes null, and only the first match is used.
     */
    private fun lookup(latitude: Double, longitude: Double, locale: Locale): Address? = runCatching {
        @Suppress("DEPRECATION")
        Geocoder(context, locale)
            .getFromLocation(latitude, longitude, 1)
            ?.firstOrNull()
    }.getOrNull()

    private fun formatChineseAddress(address: Address): String {
        // Strips province-level suffixes, e.g. "广西壮族自治区" becomes "广西" and "上海市" becomes "上海".
        val province = address.adminArea
            ?.removeSuffix("省")
            ?.removeSuffix("市")
            ?.replace("壮族自治区", "")
            ?.replace("回族自治区", "")
            ?.replace("维吾尔自治区", "")
            ?.removeSuffix("自治区")
        // The city is dropped when it equals the province, so "上海市" with locality "上海市" yields
        // just "上海".
        val city = (address.locality ?: address.subAdminArea)
            ?.removeSuffix("市")
            ?.takeUnless { it.isBlank() || it == province }
        return listOfNotNull(province?.takeIf { it.isNotBlank() }, city).joinToString("，")
    }

    private fun formatInternationalAddress(latitude: Double, longitude: Double, fallback: Address): String {
        val english = lookup(latitude, longitude, Locale.ENGLISH)
        val city = (english?.locality ?: english?.subAdminArea ?: fallback.locality)
            ?.takeIf { it.isNotBlank() }
        val country = fallback.countryName?.takeIf { it.isNotBlank() }
        return listOfNotNull(city, country).joinToString(", ")
    }
}
