/*
 * Checks deleting from the trash through the consent step. Only the selected photos reach the
 * consent screen, refusal leaves files and trash as they were, and consent removes the files. It
 * also covers the page moving off a deleted photo, and the trash dropping photos that were deleted
 * elsewhere between runs.
 */
package com.melbenia.dailycalendar

import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeleteTest : AppTest() {
    /** Selects the trash screen's photos at [rows] and deletes them; gives what the consent named. */
    private fun MainActivity.deleteFromTrash(vararg rows: Int, yes: Boolean): List<Uri> {
        val trash = openTrash()
        val list = trash.requireViewById<ViewGroup>(R.id.trash_list)
        // Child 0 of each row is the thumbnail, so a click toggles that row's selection.
        rows.forEach { (list.getChildAt(it) as ViewGroup).getChildAt(0).performClick() }
        val earlier = shadowOf(this).lastIntentSenderRequest
        trash.requireViewById<Button>(R.id.delete).performClick()
        // A new IntentSenderRequest shows the delete went through the consent path.
        Host.waitUntil { shadowOf(this).lastIntentSenderRequest !== earlier }
        return Host.consent(this, yes).also { trash.dismiss() }
    }

    @Test
    fun consentDeletesExactlyTheSelectedPhotosAndRefusalKeepsThem() {
        photos(6)
        val activity = start().get()
        // Three upward swipes trash the first three photos shown. Deleting rows 0 and 1 must then
        // name trashed[0] and trashed[1].
        val trashed = (1..3).map { activity.shownUri.also { activity.browse(0f, -400f) } }
        assertEquals(2, activity.deleteFromTrash(0, 1, yes = false).size)
        assertEquals("回收站 3", activity.trashCount())
        assertEquals(6, folder.list()!!.size)
        val deleted = activity.deleteFromTrash(0, 1, yes = true).map { it.toString() }
        assertEquals(trashed.take(2), deleted)
        // Consent takes the trash from three to one, and the folder from 6 files to 4.
        Host.waitUntil { activity.trashCount() == "回收站 1" }
        assertEquals(4, folder.list()!!.size)
    }

    @Test
    fun deletingThePhotoOnScreenShowsAnother() {
        photos(2)
        val activity = start().get()
        val first = activity.shownUri
        activity.browse(-400f, 0f)
        activity.browse(-400f, 0f)
        activity.browse(0f, -400f)
        val other = activity.shownUri
        // Back through the history to the trashed photo.
        Host.swipe(activity, 400f, 0f)
        Host.swipe(activity, 400f, 0f)
        assertEquals(first, activity.shownUri)
        activity.deleteFromTrash(0, yes = true)
        Host.waitUntil { activity.shownUri == other }
    }

    @Test
    fun trashIsKeptAcrossRestartAndDropsPhotosThatAreGone() {
        photos(3)
        val controller = start()
        val trashed = (1..2).map { controller.get().shownUri.also { controller.get().browse(0f, -400f) } }
        val again = restart(controller)
        Host.waitUntil { again.get().trashCount() == "回收站 2" }
        // Another app deletes a trashed photo while this one is away.
        again.get().contentResolver.delete(Uri.parse(trashed[0]), null, null)
        val third = restart(again).get()
        Host.waitUntil { third.trashCount() == "回收站 1" }
    }
}
