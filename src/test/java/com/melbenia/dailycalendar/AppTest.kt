/*
 * Base for the app tests. Before each test it resets the saved settings store and points
 * FolderMediaProvider at an empty DCIM folder. Tests then add JPEGs with photo or photos and
 * launch the page with start. The extension functions on MainActivity drive the page as a user
 * would, waiting on shownUri or on labels instead of fixed delays.
 */
package com.melbenia.dailycalendar

import android.app.Dialog
import android.view.View
import android.widget.Button
import androidx.exifinterface.media.ExifInterface
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Runs the app as its users do: MainActivity in Robolectric over a folder of JPEGs. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaceTableGeocoder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule
    val temporary = TemporaryFolder()
    lateinit var folder: File

    @Before
    fun gallery() {
        // The app's one DataStore outlives a test in Robolectric's sandbox: each test makes it anew
        // in its own files, as on a fresh install.
        val delegate = Class.forName("com.melbenia.dailycalendar.data.SettingsStoreKt")
            .getDeclaredField("dailyStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        folder = temporary.newFolder("DCIM")
        Host.gallery(folder)
    }

    /** A JPEG taken on [day] (yyyy:MM:dd), and where given at latitude, longitude. */
    fun photo(name: String, day: String, place: DoubleArray? = null, color: Int = 0x3366AA): File {
        // A flat-colour 60 by 80 image. The day is stored as DateTimeOriginal at noon, which
        // FolderMediaProvider reads as the date taken.
        val file = File(folder, "$name.jpg")
        val image = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 60) for (y in 0 until 80) image.setRGB(x, y, color)
        ImageIO.write(image, "jpg", file)
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "$day 12:00:00")
            place?.let { setLatLong(it[0], it[1]) }
            saveAttributes()
        }
        return file
    }

    /**
     * Relaunches with guideSeen false, because a guide that was already dismissed stays hidden and
     * waiting for it would time out.
     */
    fun restart(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        controller.pause().stop().destroy()
        return start(guideSeen = false)
    }

    /**
     * Spreads dates over the year: photo 1 is 2024:02:02 and photo 13 is 2024:02:14.
     */
    fun photos(count: Int) = (1..count).map { photo("p$it", "2024:%02d:%02d".format(it % 12 + 1, it % 28 + 1)) }

    /** Starts the app as Host.start does and, unless told otherwise, taps the gesture guide away. */
    fun start(guideSeen: Boolean = true): ActivityController<MainActivity> {
        val controller = Host.start()
        val activity = controller.get()
        if (guideSeen) {
            // Waits for the guide to appear first, because it shows only once the saved settings
            // have loaded.
            Host.waitUntil { Host.text(activity, R.id.guide) != null }
            activity.requireViewById<View>(R.id.guide).performClick()
            Host.waitUntil { Host.text(activity, R.id.guide) == null }
        }
        return controller
    }
}

/** Swipes by dx, dy and waits for the page to show another photo. */
fun MainActivity.browse(dx: Float, dy: Float) {
    val shown = shownUri
    Host.swipe(this, dx, dy)
    // A swipe that leaves the same photo on screen makes this wait time out.
    Host.waitUntil { shownUri != shown }
}

/** The trash button's label, which counts the trashed photos. */
fun MainActivity.trashCount() = requireViewById<Button>(R.id.trash).text.toString()

fun MainActivity.openTrash(): Dialog {
    requireViewById<Button>(R.id.trash).performClick()
    // Gives the dialog shown last, which is the trash dialog only if nothing opened after it.
    return ShadowDialog.getLatestDialog()
}
