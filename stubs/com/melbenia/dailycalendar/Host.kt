/*
 * Unlike the real consent screen, where the system deletes the items itself once the user
 * approves, consent deletes the named uris through the content resolver before dispatching
 * RESULT_OK.
 */
package com.melbenia.dailycalendar

import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Stand-in for the host around the app in the start command and the tests: the gallery, the
 * user's answers to the system's permission and consent screens, a finger on the screen, and the
 * wait for work on other threads.
 */
object Host {
    fun gallery(folder: File) {
        FolderMediaProvider.folder = folder
        Robolectric.setupContentProvider(FolderMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Starts MainActivity, allows the photo permission when it is asked, and waits until the page
     * shows its photo or its message.
     */
    fun start(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Once allowed, the photo permission is not asked again.
        if (shadowOf(activity).lastRequestedPermission != null) answer(activity, allow = true)
        waitUntil { photoShown(activity) || text(activity, R.id.message) != null }
        return controller
    }

    /** Answers the activity's last permission request as a user would. */
    fun answer(activity: Activity, allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (allow) shadowOf(activity.application).grantPermissions(*permissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        idle()
    }

    /** Plays the system's consent screen for the last delete request; gives the uris it named. */
    fun consent(activity: ComponentActivity, yes: Boolean): List<Uri> {
        val request = shadowOf(activity).lastIntentSenderRequest
        request.send()
        val clip = shadowOf(activity.application).nextStartedActivity.clipData!!
        val uris = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        if (yes) uris.forEach { activity.contentResolver.delete(it, null, null) }
        activity.activityResultRegistry.dispatchResult(
            request.requestCode, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null,
        )
        idle()
        return uris
    }

    /** A quick swipe over the page by dx, dy pixels. */
    fun swipe(activity: Activity, dx: Float, dy: Float) {
        val page = activity.requireViewById<View>(R.id.page)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { step, action ->
            val event = MotionEvent.obtain(0, step * 20L, action, 300 + dx * step / 2, 400 + dy * step / 2, 0)
            page.dispatchTouchEvent(event)
            event.recycle()
        }
        // A person's next swipe comes later: the background work that this one started settles.
        idle()
        Thread.sleep(100)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The shown text of a page view, or null when it is hidden. */
    fun text(activity: Activity, id: Int): String? =
        activity.requireViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    fun photoShown(activity: Activity) = activity.requireViewById<ImageView>(R.id.photo).drawable != null
}
