/*
 * Drives the settings dialog and checks what it does to the page: a new quote category, the show
 * switches, the signature, English labels, and choices kept across restarts. It also checks that
 * the gesture guide and the media location permission are each dealt with once and remembered.
 */
package com.melbenia.dailycalendar

import android.Manifest
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {
    /**
     * Opens the settings and gives the dialog, as the latest one shown.
     */
    private fun MainActivity.settings() = requireViewById<View>(R.id.settings).performClick()
        .let { ShadowDialog.getLatestDialog() }

    @Test
    fun newCategoryShowsAnotherQuoteOfThatCategory() {
        photos(2)
        val activity = start().get()
        val before = Host.text(activity, R.id.quote)
        val keys = activity.resources.getStringArray(R.array.category_keys)
        // Picks a category other than random and other than the shown quote's, so the new quote
        // must differ and its category proves the change.
        val category = keys.first { it != "random" && it != categoryOf(activity, before) }
        activity.settings().requireViewById<Spinner>(R.id.category).setSelection(keys.indexOf(category))
        Host.waitUntil { Host.text(activity, R.id.quote) != before }
        assertEquals(category, categoryOf(activity, Host.text(activity, R.id.quote)))
    }

    /**
     * Finds the quote's category by its text in the quotes.json asset; first throws if no quote
     * matches.
     */
    private fun categoryOf(activity: MainActivity, text: String?): String {
        val quotes = JSONArray(activity.assets.open("quotes.json").reader().readText())
        return (0 until quotes.length()).map { quotes.getJSONObject(it) }.first { it.getString("text") == text }.getString("category")
    }

    @Test
    fun switchesShowAndHideTheirLines() {
        photo("shanghai", "2023:05:01", doubleArrayOf(31.2304, 121.4737))
        val activity = start().get()
        Host.waitUntil { Host.text(activity, R.id.place) == "上海" }
        val dialog = activity.settings()
        // setText fires the text watcher that saves the author, and the signature line follows.
        dialog.requireViewById<EditText>(R.id.author).setText("小林")
        Host.waitUntil { Host.text(activity, R.id.signature) == "小林" }
        // Each switch starts on, so one click hides its line. The place switch is then clicked
        // again to bring the place back.
        for ((switch, line) in listOf(R.id.show_lunar to R.id.lunar, R.id.show_author to R.id.signature, R.id.show_location to R.id.place)) {
            dialog.requireViewById<CompoundButton>(switch).performClick()
            Host.waitUntil { Host.text(activity, line) == null }
        }
        dialog.requireViewById<CompoundButton>(R.id.show_location).performClick()
        Host.waitUntil { Host.text(activity, R.id.place) == "上海" }
    }

    @Test
    fun englishDateAndLabelsAndSettingsAreKeptAfterRestart() {
        photos(2)
        val controller = start()
        val activity = controller.get()
        val dialog = activity.settings()
        dialog.requireViewById<EditText>(R.id.author).setText("Lin")
        dialog.requireViewById<RadioGroup>(R.id.language).check(R.id.language_en)
        // The English pattern gives a date such as Wednesday, May 1, and the Settings label comes
        // from getString after the locale switch.
        Host.waitUntil { Host.text(activity, R.id.date)!!.matches(Regex("""[A-Z][a-z]+day, [A-Z][a-z]+ \d+""")) }
        assertEquals("Settings", activity.requireViewById<Button>(R.id.settings).text)
        val again = restart(controller).get()
        Host.waitUntil { Host.text(again, R.id.signature) == "Lin" }
        assertTrue(Host.text(again, R.id.date)!!.contains("day, "))
        // Trash 0 shows that the English strings are used again after the restart.
        assertEquals("Trash 0", again.trashCount())
    }

    @Test
    fun gestureGuideShowsUntilTapped() {
        photos(2)
        val controller = start(guideSeen = false)
        val guide = controller.get().requireViewById<View>(R.id.guide)
        Host.waitUntil { guide.isShown }
        guide.performClick()
        Host.waitUntil { !guide.isShown }
        val again = restart(controller).get()
        // The saved hasSeenGestureGuide keeps the guide hidden after the restart.
        assertNull(Host.text(again, R.id.guide))
    }

    @Test
    fun placePermissionIsAskedOnceAfterThePhotoPermission() {
        photo("paris", "2022:07:14", doubleArrayOf(48.8566, 2.3522))
        val controller = start()
        val activity = controller.get()
        // Host.start already allowed the photo permission, so the next request made by render is
        // the media location one.
        Host.waitUntil { shadowOf(activity).lastRequestedPermission.requestedPermissions.contentEquals(arrayOf(Manifest.permission.ACCESS_MEDIA_LOCATION)) }
        Host.answer(activity, allow = true)
        Host.waitUntil { Host.text(activity, R.id.place) == "Paris, 法国" }
        // Nothing is requested after the restart. The RequestPermission contract answers an
        // already granted photo permission without asking, and the saved flag stops the location
        // request.
        assertNull(shadowOf(restart(controller).get()).lastRequestedPermission)
    }
}
