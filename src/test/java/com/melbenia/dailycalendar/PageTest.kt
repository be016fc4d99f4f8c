/*
 * Checks the page as first shown: the photo, the Chinese date, the lunar date and the quote lines.
 * It also checks the messages for a refused permission and an empty gallery, browsing back through
 * the history, and place names taken from photo location metadata.
 */
package com.melbenia.dailycalendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PageTest : AppTest() {
    private fun MainActivity.place() = Host.text(this, R.id.place)

    @Test
    fun startShowsPhotoDateLunarDateAndQuote() {
        photos(3)
        val activity = start().get()
        assertTrue(Host.photoShown(activity))
        assertTrue(Host.text(activity, R.id.date)!!.matches(Regex("""\d+月\d+日星期.""")))
        assertTrue(Host.text(activity, R.id.lunar)!!.matches(Regex("农历闰?[正二三四五六七八九十冬腊]月(初.|十.|二十|廿.|三十)")))
        assertNotNull(Host.text(activity, R.id.quote))
        assertTrue(Host.text(activity, R.id.quote_by)!!.matches(Regex("—— .*《.+》")))
        assertEquals(null, Host.text(activity, R.id.message))
    }

    @Test
    fun emptyGalleryAndRefusedPermissionSayWhy() {
        // Built directly so the permission can be refused by hand. The later start() launches a
        // second activity over a folder with no photos.
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.answer(refused, allow = false)
        assertEquals("没有读取照片的权限", Host.text(refused, R.id.message))
        assertEquals("相册里没有可用的照片", Host.text(start().get(), R.id.message))
    }

    @Test
    fun swipesBrowseForwardAndBack() {
        photos(4)
        val activity = start().get()
        val seen = mutableListOf(activity.shownUri)
        repeat(2) {
            activity.browse(-400f, 0f)
            seen += activity.shownUri
        }
        // Back swipes use Host.swipe and check the exact uri, rather than waiting for any change.
        Host.swipe(activity, 400f, 0f)
        assertEquals(seen[1], activity.shownUri)
        Host.swipe(activity, 400f, 0f)
        assertEquals(seen[0], activity.shownUri)
    }

    @Test
    fun placeIsNamedInChineseInChinaAndInEnglishWithChineseCountryAbroad() {
        photo("shanghai", "2023:05:01", doubleArrayOf(31.2304, 121.4737))
        photo("paris", "2022:07:14", doubleArrayOf(48.8566, 2.3522))
        val activity = start().get()
        val places = mutableSetOf<String>()
        // Reads one place and moves on, twice; the set ignores which photo came first.
        repeat(2) {
            Host.waitUntil { activity.place() != null }
            places += activity.place()!!
            activity.browse(-400f, 0f)
        }
        assertEquals(setOf("上海", "Paris, 法国"), places)
    }
}
