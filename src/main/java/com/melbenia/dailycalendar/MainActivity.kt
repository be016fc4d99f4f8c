/*
 * Shows one calendar page over a gallery photo that CalendarViewModel picks: today's date in the
 * locale's pattern, an optional Chinese lunar date, a quote with its author and source, the
 * photo's place and a signature. onCreate asks for the photo permission, then collects the model's
 * ScreenState while the activity is started. Every state goes through render, which stores it in a
 * field so the settings and trash dialogs read current values. Horizontal swipes step through
 * photos and an upward swipe trashes one. The trash dialog restores photos or deletes selected
 * ones, going through the system consent screen when the model needs it. Settings changes go to
 * the model and come back as a new state.
 */
package com.melbenia.dailycalendar

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.icu.util.Calendar
import android.icu.util.ChineseCalendar
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil3.load
import com.melbenia.dailycalendar.data.AppSettings
import com.melbenia.dailycalendar.data.Photo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch

/** The calendar page: today's date, the lunar date and a quote over a photo from the gallery. */
class MainActivity : ComponentActivity() {
    /**
     * The model takes the application context, which outlives this activity as the model itself
     * does across configuration changes.
     */
    private val model: CalendarViewModel by viewModels {
        viewModelFactory { initializer { CalendarViewModel(applicationContext) } }
    }
    /**
     * The last state given to render. It starts empty, and openSettings, fillTrash and the fling
     * handler read it between renders.
     */
    private var state = ScreenState()
    /**
     * The uri of the photo now in the ImageView. render reloads the image only when the state's
     * current uri differs, and tests watch it to see a swipe take effect.
     */
    internal var shownUri: String? = null
        private set
    /**
     * photosAllowed and refused both stay false until the permission answer arrives, so neither
     * message shows before then.
     */
    private var photosAllowed = false
    private var refused = false
    /**
     * The language last applied to resources. It starts empty, so the first render always applies
     * the saved language.
     */
    private var language = ""
    /**
     * Guards the media location request within this instance, because the saved
     * hasRequestedMediaLocation flag reaches render only after the model's update comes back.
     */
    private var askedMediaLocation = false
    /**
     * Non-null while the reminder dialog is up, so repeated renders with softReminder set do not
     * stack dialogs.
     */
    private var reminder: AlertDialog? = null
    /**
     * Null while the trash dialog is closed; shownTrash is the list it was last filled from, and
     * render compares it by equality so it refills only on change.
     */
    private var trashDialog: Dialog? = null
    private var shownTrash: List<Photo>? = null
    /**
     * Ids of the trash thumbnails the user has tapped. They are cleared when the dialog opens and
     * trimmed to the current trash on each refill.
     */
    private val selected = mutableSetOf<Long>()
    /**
     * Ids handed to the consent screen, kept here because the consent callback is registered
     * before any deletion starts and cannot capture them.
     */
    private var deleting = emptySet<Long>()

    /**
     * On a grant the model loads photos. On a refusal render runs again with the last state so the
     * refused message appears, since no new state would arrive.
     */
    private val photoPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        photosAllowed = it
        refused = !it
        if (it) model.load() else render(state)
    }
    /**
     * Launched only from render, on API 29 and later; after a grant the model is asked to refresh
     * the location.
     */
    private val mediaLocationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) model.refreshLocation()
    }
    /**
     * The delete of the parked ids counts as done only on RESULT_OK; any other result, including
     * backing out, counts as refused.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        model.deleted(deleting, it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // onDown returns true so the detector keeps receiving the rest of the gesture and can see
        // a fling.
        val gestures = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // e1 can be null when the down event was not seen; such a fling is ignored and not
                // consumed.
                val dx = e2.x - (e1 ?: return false).x
                val dy = e2.y - e1.y
                // A mostly horizontal fling browses: leftward (dx < 0) goes to the next photo,
                // rightward to the previous one. Otherwise an upward fling asks the model to trash
                // the photo, and false means the trash is full. A downward fling does nothing but
                // is still consumed. For example, dx -400 with dy 30 goes next, and dx 50 with dy
                // -400 trashes.
                when {
                    abs(dx) > abs(dy) -> if (dx < 0) model.next() else model.previous()
                    dy < 0 && !model.swipeTrash() -> toast(R.string.trash_full)
                }
                return true
            }
        })
        requireViewById<View>(R.id.page).setOnTouchListener { _, event -> gestures.onTouchEvent(event) }
        requireViewById<View>(R.id.settings).setOnClickListener { openSettings() }
        requireViewById<View>(R.id.trash).setOnClickListener { openTrash() }
        requireViewById<View>(R.id.guide).setOnClickListener {
            model.updateSettings { it.copy(hasSeenGestureGuide = true) }
        }
        // Asked on every creation. READ_MEDIA_IMAGES replaces the storage permission from API 33.
        // Nothing loads until the answer reaches photoPermission.
        photoPermission.launch(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Collection stops when the activity drops below STARTED and resubscribes on return, so
        // render runs only while the page is visible.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { model.state.collect(::render) } }
    }

    private fun render(s: ScreenState) {
        state = s
        // The locale is switched in place on the existing resources, so getString below follows
        // the new language without recreating the activity. That is why the settings and trash
        // labels are set again on every render.
        if (s.settings.language != language) {
            language = s.settings.language
            @Suppress("DEPRECATION")
            resources.updateConfiguration(
                Configuration(resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) },
                resources.displayMetrics,
            )
        }
        val photo = requireViewById<ImageView>(R.id.photo)
        // Comparing uris avoids reloading the same photo on every state change; a null uri clears
        // the image.
        if (s.current?.uri != shownUri) {
            shownUri = s.current?.uri
            if (shownUri == null) photo.setImageDrawable(null) else photo.load(shownUri)
        }
        val locale = resources.configuration.locales[0]
        val today = Date()
        // The best pattern orders month, day and weekday for the locale, giving for example
        // 5月1日星期三 in Chinese or Wednesday, May 1 in English.
        show(R.id.date, SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "MMMMdEEEE"), locale).format(today))
        show(R.id.lunar, lunarDate(today).takeIf { s.settings.showLunar })
        show(R.id.quote, s.quote?.text)
        // Joins the author and the 《source》 behind a dash, and hides the line when both are
        // missing. Author A with source B gives "—— A《B》"; author A alone gives "—— A".
        show(R.id.quote_by, s.quote?.let { quote ->
            listOfNotNull(quote.author, quote.source?.let { "《$it》" }).joinToString("").ifEmpty { null }?.let { "—— $it" }
        })
        show(R.id.place, s.location.takeIf { s.settings.showLocation })
        show(R.id.signature, s.settings.author.takeIf { s.settings.showAuthor })
        requireViewById<View>(R.id.progress).visibility = if (s.busy) View.VISIBLE else View.GONE
        // Refusal wins over the empty-gallery message. The no-photos message needs a granted
        // permission and a finished load that left nothing to show.
        show(R.id.message, when {
            refused -> getString(R.string.permission_refused)
            photosAllowed && !s.busy && s.current == null -> getString(R.string.no_photos)
            else -> null
        })
        // Waits for settingsReady so the guide does not flash before the saved settings say it was
        // already seen.
        show(R.id.guide, getString(R.string.guide).takeIf { s.settingsReady && !s.settings.hasSeenGestureGuide })
        requireViewById<Button>(R.id.settings).text = getString(R.string.settings)
        requireViewById<Button>(R.id.trash).text = getString(R.string.trash, s.trash.size)
        // The place permission is asked once, after the photo permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && photosAllowed && s.settingsReady &&
            !s.settings.hasRequestedMediaLocation && !askedMediaLocation
        ) {
            askedMediaLocation = true
            model.updateSettings { it.copy(hasRequestedMediaLocation = true) }
            mediaLocationPermission.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
        }
        // The dismiss listener runs for both buttons and for back. It clears the reference and
        // tells the model the reminder was dismissed.
        if (s.softReminder && reminder == null) {
            reminder = AlertDialog.Builder(this)
                .setMessage(R.string.reminder)
                .setPositiveButton(R.string.open_trash) { _, _ -> openTrash() }
                .setNegativeButton(R.string.later, null)
                .setOnDismissListener { reminder = null; model.dismissSoftReminder() }
                .show()
        }
        // Refills the open trash dialog when the trash list changed; fillTrash returns at once if
        // no dialog is open.
        if (s.trash != shownTrash) fillTrash()
    }

    private fun show(id: Int, text: String?) {
        val view = requireViewById<TextView>(id)
        view.text = text
        // Null or blank text hides the view, so empty lines take no space.
        view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun toast(id: Int) = Toast.makeText(this, id, Toast.LENGTH_SHORT).show()

    /** The Chinese lunar date of [date], such as 农历冬月初七. */
    private fun lunarDate(date: Date): String {
        // ChineseCalendar counts months from 0, so MONTH indexes the twelve month names directly,
        // and IS_LEAP_MONTH marks the repeated month. Days run 1 to 30: 7 gives 初七, 10 gives 初十,
        // 14 gives 十四, 20 gives 二十, 23 gives 廿三 and 30 gives 三十.
        val calendar = ChineseCalendar(date)
        val digits = "一二三四五六七八九十"
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val dayText = when {
            day <= 10 -> "初" + digits[day - 1]
            day < 20 -> "十" + digits[day - 11]
            day == 20 -> "二十"
            day < 30 -> "廿" + digits[day - 21]
            else -> "三十"
        }
        val leap = if (calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) "闰" else ""
        return "农历$leap${"正二三四五六七八九十冬腊"[calendar.get(Calendar.MONTH)]}月$dayText"
    }

    private fun openSettings() {
        // Every control writes to the model as soon as it changes, so Close only dismisses the
        // dialog.
        val view = layoutInflater.inflate(R.layout.settings, null)
        val settings = state.settings
        val keys = resources.getStringArray(R.array.category_keys)
        view.requireViewById<Spinner>(R.id.category).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, resources.getStringArray(R.array.category_labels))
            // A saved category missing from the keys gives index -1, which falls back to the first
            // entry.
            setSelection(keys.indexOf(settings.category).coerceAtLeast(0))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, item: View?, position: Int, id: Long) {
                    // Comparing with the latest saved category keeps the selection event that
                    // follows setSelection from writing the same value back.
                    if (keys[position] != state.settings.category) model.updateSettings { it.copy(category = keys[position]) }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }
        view.toggle(R.id.show_location, settings.showLocation) { copy(showLocation = it) }
        view.toggle(R.id.show_author, settings.showAuthor) { copy(showAuthor = it) }
        view.toggle(R.id.show_lunar, settings.showLunar) { copy(showLunar = it) }
        view.requireViewById<EditText>(R.id.author).apply {
            setText(settings.author)
            // Saves on every keystroke, so each typed character sends an update.
            doAfterTextChanged { text -> model.updateSettings { it.copy(author = text.toString()) } }
        }
        view.requireViewById<RadioGroup>(R.id.language).apply {
            // Any language other than en shows the Chinese button checked, and picking it saves
            // zh.
            check(if (settings.language == "en") R.id.language_en else R.id.language_zh)
            setOnCheckedChangeListener { _, checked ->
                model.updateSettings { it.copy(language = if (checked == R.id.language_en) "en" else "zh") }
            }
        }
        AlertDialog.Builder(this).setTitle(R.string.settings).setView(view).setPositiveButton(R.string.close, null).show()
    }

    /**
     * The switch is set before the listener is attached, so the initial value is not written back.
     * change maps the checked value onto a copy of the settings.
     */
    private fun View.toggle(id: Int, on: Boolean, change: AppSettings.(Boolean) -> AppSettings) {
        requireViewById<CompoundButton>(id).apply {
            isChecked = on
            setOnCheckedChangeListener { _, checked -> model.updateSettings { it.change(checked) } }
        }
    }

    private fun openTrash() {
        // Starts with an empty selection. The dismiss listener nulls trashDialog, so render stops
        // refilling a closed dialog.
        selected.clear()
        trashDialog = Dialog(this).apply {
            setContentView(R.layout.trash)
            requireViewById<View>(R.id.restore_all).setOnClickListener { model.untrashAll() }
            requireViewById<View>(R.id.delete).setOnClickListener { deleteSelected() }
            setOnDismissListener { trashDialog = null }
            show()
        }
        fillTrash()
    }

    /** Each trashed photo as a thumbnail that a tap selects, with its own restore button. */
    private fun fillTrash() {
        // Does nothing while the trash dialog is closed. render calls it on every trash change,
        // and openTrash calls it once after showing the dialog.
        val list = trashDialog?.requireViewById<LinearLayout>(R.id.trash_list) ?: return
        shownTrash = state.trash
        // Drops the selection of photos that left the trash, for example after a restore, so
        // deleteSelected never sends them.
        selected.retainAll(state.trash.map { it.id }.toSet())
        list.removeAllViews()
        // 96 dp in pixels, for example 288 at density 3.
        val size = (96 * resources.displayMetrics.density).toInt()
        state.trash.forEach { photo ->
            val row = LinearLayout(this)
            row.addView(ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(size, size)
                setPadding(8, 8, 8, 8)
                scaleType = ImageView.ScaleType.CENTER_CROP
                load(photo.uri)
                fun select(on: Boolean) {
                    isSelected = on
                    setBackgroundColor(if (on) 0xFF2196F3.toInt() else 0)
                }
                // Rebuilt rows take their selection from the selected set; a selected thumbnail
                // gets a blue background.
                select(photo.id in selected)
                setOnClickListener {
                    select(!isSelected)
                    if (isSelected) selected += photo.id else selected -= photo.id
                }
            })
            row.addView(Button(this).apply {
                setText(R.string.restore)
                setOnClickListener { model.untrash(photo.id) }
            })
            list.addView(row)
        }
    }

    /**
     * The selection is copied, so taps made during the delete do not change what is deleted. If
     * the model needs consent, the ids are parked in deleting for the consent callback; otherwise
     * the outcome is reported at once, counted as done only for Deleted.
     */
    private fun deleteSelected() {
        if (selected.isEmpty()) return toast(R.string.nothing_selected)
        val ids = selected.toSet()
        lifecycleScope.launch {
            when (val attempt = model.delete(ids.toList())) {
                is DeleteAttempt.NeedsConsent -> {
                    deleting = ids
                    consent.launch(IntentSenderRequest.Builder(attempt.intentSender).build())
                }
                else -> model.deleted(ids, attempt == DeleteAttempt.Deleted)
            }
        }
    }
}
