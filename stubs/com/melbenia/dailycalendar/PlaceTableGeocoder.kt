/*
 * Reverse geocoding returns the nearest of six fixed places, with longitude distance scaled by
 * cos(latitude), named in Chinese when the locale language is zh.
 */
package com.melbenia.dailycalendar

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale
import kotlin.math.cos
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's Geocoder (a Robolectric shadow): the nearest place of a small table,
 * named in Chinese for a Chinese locale and in English otherwise.
 */
@Implements(Geocoder::class)
class PlaceTableGeocoder {
    private class Place(
        val latitude: Double, val longitude: Double, val countryCode: String,
        val country: Pair<String, String>, val province: Pair<String, String>, val city: Pair<String, String>,
    )

    private var locale: Locale = Locale.getDefault()

    @Implementation
    protected fun __constructor__(context: Context, locale: Locale) {
        this.locale = locale
    }

    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        val place = places.minBy {
            val dx = (it.longitude - longitude) * cos(Math.toRadians(latitude))
            (it.latitude - latitude) * (it.latitude - latitude) + dx * dx
        }
        fun Pair<String, String>.name() = if (locale.language == "zh") first else second
        return listOf(Address(locale).apply {
            this.latitude = latitude
            this.longitude = longitude
            countryCode = place.countryCode
            countryName = place.country.name()
            adminArea = place.province.name()
            locality = place.city.name()
        }).take(maxResults)
    }

    companion object {
        private val china = "中国" to "China"
        private val places = listOf(
            Place(31.2304, 121.4737, "CN", china, "上海市" to "Shanghai", "上海市" to "Shanghai"),
            Place(39.9042, 116.4074, "CN", china, "北京市" to "Beijing", "北京市" to "Beijing"),
            Place(30.2741, 120.1551, "CN", china, "浙江省" to "Zhejiang", "杭州市" to "Hangzhou"),
            Place(48.8566, 2.3522, "FR", "法国" to "France", "法兰西岛大区" to "Île-de-France", "巴黎" to "Paris"),
            Place(35.6762, 139.6503, "JP", "日本" to "Japan", "东京都" to "Tokyo", "东京" to "Tokyo"),
            Place(40.7128, -74.006, "US", "美国" to "United States", "纽约州" to "New York", "纽约" to "New York"),
        )

        /**
         * This always returns true, whereas Android's isPresent reports whether a geocoding
         * service exists.
         */
        @JvmStatic
        @Implementation
        protected fun isPresent() = true
    }
}
