/*
 * Checks the trash from the user's side. An upward swipe trashes the photo and browsing then skips
 * it, deleting with nothing selected only shows a toast, and restore buttons bring photos back. It
 * also checks that the reminder appears once, on the ninth trashed photo, and that a twenty-first
 * photo is refused.
 */
package com.melbenia.dailycalendar

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TrashTest : AppTest() {
    @Test
    fun swipeUpTrashesAndTheTrashScreenRestores() {
        photos(5)
        val activity = start().get()
        val trashed = (1..3).map { activity.shownUri.also { activity.browse(0f, -400f) } }
        assertEquals("回收站 3", activity.trashCount())
        // Four forward swipes over the two remaining photos never land on a trashed one.
        repeat(4) { activity.browse(-400f, 0f); assertFalse(activity.shownUri in trashed) }
        val trash = activity.openTrash()
        trash.requireViewById<Button>(R.id.delete).performClick()
        assertEquals("没有选中照片", ShadowToast.getTextOfLatestToast())
        // No IntentSenderRequest means the empty selection never reached the model.
        assertNull(shadowOf(activity).lastIntentSenderRequest)
        (trash.requireViewById<ViewGroup>(R.id.trash_list).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        Host.waitUntil { activity.trashCount() == "回收站 2" }
        trash.requireViewById<Button>(R.id.restore_all).performClick()
        Host.waitUntil { activity.trashCount() == "回收站 0" }
    }

    @Test
    fun ninthPhotoBringsTheReminderOnceAndTheTwentyFirstIsRefused() {
        photos(21)
        val activity = start().get()
        repeat(8) { activity.browse(0f, -400f) }
        // Eight trashed photos bring no dialog, and the ninth brings the reminder.
        assertNull(ShadowDialog.getLatestDialog())
        activity.browse(0f, -400f)
        val reminder = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(reminder.isShowing)
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertFalse(reminder.isShowing)
        repeat(11) { activity.browse(0f, -400f) }
        // Eleven more bring the trash to 20, and the latest dialog is still the first reminder.
        assertEquals(reminder, ShadowDialog.getLatestDialog())
        // Uses Host.swipe, not browse, because a refused trash leaves the photo in place and
        // waiting for a change would time out.
        Host.swipe(activity, 0f, -400f)
        assertEquals("回收站已满（20 张）", ShadowToast.getTextOfLatestToast())
        assertEquals("回收站 20", activity.trashCount())
    }
}
