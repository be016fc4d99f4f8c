/*
 * The test fills Host's gallery and starts the activity. On Android Q or later, with a photo
 * shown, it waits for the media-location request, allows it, and lets a place-text wait fail
 * silently before printing.
 */
package com.melbenia.dailycalendar

import android.Manifest
import android.graphics.Bitmap
import android.os.Build
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -q test -Dtest=Start -Dphotos=DIR`): Robolectric hosts MainActivity over
 * the JPEGs of DIR, the permissions are allowed as a user would, and once the page shows its photo
 * its texts are printed and the screen is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceTableGeocoder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Host.gallery(File(System.getProperty("photos") ?: error("-Dphotos=DIR names the folder of JPEGs")))
        val activity = Host.start().get()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Host.photoShown(activity)) {
            Host.waitUntil { Manifest.permission.ACCESS_MEDIA_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions }
            Host.answer(activity, allow = true)
            runCatching { Host.waitUntil(3) { Host.text(activity, R.id.place) != null } }
        }
        listOf(R.id.date, R.id.lunar, R.id.quote, R.id.quote_by, R.id.place, R.id.signature, R.id.message).forEach { id ->
            Host.text(activity, id)?.let { println("${activity.resources.getResourceEntryName(id)}: $it") }
        }
        val screen = File("target/screen.png")
        screen.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${screen.absolutePath}")
    }
}
