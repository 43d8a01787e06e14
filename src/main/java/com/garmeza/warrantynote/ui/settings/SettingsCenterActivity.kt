/*
 * Settings screen that keeps two tag lists, rooms and categories, shown as removable chips. It can
 * also export all data as text, wipe every repository and open the legal pages and the About
 * screen. onCreate sets up the edge-to-edge layout, binds the views, wires the listeners, draws
 * both chip groups once and then registers tagObserver with TagRepository; onDestroy unregisters
 * it. Adding or removing a tag only calls TagRepository, so the chips on screen are redrawn by
 * tagObserver rather than by the handlers themselves.
 */
package com.garmeza.warrantynote.ui.settings

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.flexbox.FlexboxLayout
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.data.repo.WarrantyEvalRepository
import com.garmeza.warrantynote.ui.about.AboutAppActivity
import com.garmeza.warrantynote.ui.webview.WebViewActivity
import com.garmeza.warrantynote.util.TabDecorBinding
import com.garmeza.warrantynote.util.TextExporter

class SettingsCenterActivity : AppCompatActivity() {

    private lateinit var flexRooms: FlexboxLayout
    private lateinit var flexCategories: FlexboxLayout
    private lateinit var etRoomInput: EditText
    private lateinit var etCategoryInput: EditText
    private lateinit var btnRoomAdd: TextView
    private lateinit var btnCategoryAdd: TextView
    private lateinit var btnExport: TextView
    private lateinit var btnCopy: TextView
    private lateinit var btnClear: TextView
    private lateinit var tvExportPreview: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars, so the back button below has to add the status
        // bar height to its own margin.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_settings_center)

        val root = findViewById<View>(android.R.id.content)
        TabDecorBinding.bindBackground(root, R.drawable.bg_tab_settings)
        findViewById<View>(R.id.tab_promo_settings)?.let {
            TabDecorBinding.bindPromoImmersive(
                it,
                R.drawable.img_tab_promo_settings,
                getString(R.string.tab_promo_settings_title),
                getString(R.string.tab_promo_settings_subtitle),
                isDark = true
            )
        }
        val btnBack = findViewById<View>(R.id.btn_settings_back)
        // Converts 12dp to pixels; for example, a density of 2.75 gives 33 px.
        val navBtnTopMargin = (12 * resources.displayMetrics.density).toInt()
        // Sets the back button's top margin to the status bar height plus the 12dp gap; a 66 px
        // bar at density 2.75 gives 66 + 33 = 99 px.
        ViewCompat.setOnApplyWindowInsetsListener(btnBack) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = bars.top + navBtnTopMargin
            v.layoutParams = lp
            // Returns the insets unconsumed, so other views still receive them.
            insets
        }
        // Asks for an insets pass so the listener runs with the current bar sizes.
        btnBack.requestApplyInsets()
        btnBack.setOnClickListener { finish() }

        bindViews()
        setupListeners()
        renderRoomChips()
        renderCategoryChips()
        // Registered after the first render; the lambda is a property set at construction, so it
        // already exists here even though it is declared lower in the class.
        TagRepository.observe(tagObserver)
    }

    // Re-renders both chip groups whenever the tag lists change
    private val tagObserver: () -> Unit = {
        renderRoomChips()
        renderCategoryChips()
    }

    /**
     * Detaches the observer using the same lambda instance that was registered, so removal can
     * match it by identity.
     */
    override fun onDestroy() {
        super.onDestroy()
        TagRepository.unobserve(tagObserver)
    }

    private fun bindViews() {
        flexRooms = findViewById(R.id.flex_rooms)
        flexCategories = findViewById(R.id.flex_categories)
        etRoomInput = findViewById(R.id.et_room_input)
        etCategoryInput = findViewById(R.id.et_category_input)
        btnRoomAdd = findViewById(R.id.btn_room_add)
        btnCategoryAdd = findViewById(R.id.btn_category_add)
        btnExport = findViewById(R.id.btn_export)
        btnCopy = findViewById(R.id.btn_copy)
        btnClear = findViewById(R.id.btn_clear)
        tvExportPreview = findViewById(R.id.tv_export_preview)

        // Shows the version name from readVersionName through a format string.
        findViewById<TextView>(R.id.tv_settings_version).text = getString(
            R.string.space_about_version_fmt,
            readVersionName()
        )
    }

    private fun setupListeners() {
        btnRoomAdd.setOnClickListener { handleAddRoom() }
        // Only the Done and Go keys add the room and consume the action; any other action returns
        // false and gets the default handling.
        etRoomInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                handleAddRoom(); true
            } else false
        }

        btnCategoryAdd.setOnClickListener { handleAddCategory() }
        etCategoryInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                handleAddCategory(); true
            } else false
        }

        // Export and Copy run the same export; only the toast message differs.
        btnExport.setOnClickListener { doExport(R.string.space_toast_exported) }
        btnCopy.setOnClickListener { doExport(R.string.space_toast_copied) }
        btnClear.setOnClickListener { confirmClearAll() }

        findViewById<View>(R.id.row_privacy_policy).setOnClickListener {
            val title = getString(R.string.privacy_policy_title)
            WebViewActivity.start(this, "https://legal.example/agreement/YOUR_APP_ID/privacy", title)
        }
        findViewById<View>(R.id.row_user_agreement).setOnClickListener {
            val title = getString(R.string.user_agreement_title)
            WebViewActivity.start(this, "https://legal.example/agreement/YOUR_APP_ID/user", title)
        }
        findViewById<View>(R.id.row_about_app).setOnClickListener {
            startActivity(AboutAppActivity.intent(this))
        }
    }

    // ---------- Room / Category Input ----------

    private fun handleAddRoom() {
        // Null text becomes an empty string and spaces are trimmed, so input made only of blanks
        // is rejected as empty.
        val v = etRoomInput.text?.toString()?.trim().orEmpty()
        if (v.isEmpty()) {
            Toast.makeText(this, R.string.space_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        // A false result from addRoom is reported as a duplicate; the field keeps its text so the
        // user can correct it.
        if (TagRepository.addRoom(v)) {
            etRoomInput.setText("")
            hideKeyboard(etRoomInput)
            Toast.makeText(this, R.string.space_toast_room_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.space_toast_room_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same flow as handleAddRoom, but for the category list and its messages.
     */
    private fun handleAddCategory() {
        val v = etCategoryInput.text?.toString()?.trim().orEmpty()
        if (v.isEmpty()) {
            Toast.makeText(this, R.string.space_toast_empty_input, Toast.LENGTH_SHORT).show()
            return
        }
        if (TagRepository.addCategory(v)) {
            etCategoryInput.setText("")
            hideKeyboard(etCategoryInput)
            Toast.makeText(this, R.string.space_toast_cat_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.space_toast_cat_duplicate, Toast.LENGTH_SHORT).show()
        }
    }

    // ---------- Export ----------

    private fun doExport(toastRes: Int) {
        // Copies the exported text to the clipboard under a fixed label and also shows it in the
        // preview box.
        val text = TextExporter.export()
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("warranty_export", text))
        tvExportPreview.text = text
        Toast.makeText(this, toastRes, Toast.LENGTH_SHORT).show()
    }

    // ---------- Clear All ----------

    private fun confirmClearAll() {
        // Nothing is deleted until the positive button is pressed; the cancel button has a null
        // listener and only closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.space_dialog_clear_title)
            .setMessage(R.string.settings_clear_all_msg)
            .setPositiveButton(R.string.space_action_clear) { _, _ ->
                DeviceRepository.clearAll()
                // The four data repositories are cleared first, and then the tag lists are reset
                // to their defaults instead of being emptied.
                RepairRepository.clearAll()
                CareLogRepository.clearAll()
                WarrantyEvalRepository.clearAll()
                TagRepository.resetToDefaults(this)
                // The preview still shows the text from before the wipe, so it goes back to the
                // hint.
                tvExportPreview.setText(R.string.settings_data_preview_hint)
                Toast.makeText(this, R.string.space_toast_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    // ---------- Chip Rendering ----------

    private fun renderRoomChips() {
        // Feeds the current room list into the shared chip renderer, with the room-specific
        // default check and remove calls.
        renderChips(
            container = flexRooms,
            items = TagRepository.getRooms(),
            isDefault = { TagRepository.isDefaultRoom(it) },
            onRemove = { TagRepository.removeRoom(it) }
        )
    }

    private fun renderCategoryChips() {
        renderChips(
            container = flexCategories,
            items = TagRepository.getCategories(),
            isDefault = { TagRepository.isDefaultCategory(it) },
            onRemove = { TagRepository.removeCategory(it) }
        )
    }

    /**
     * Rebuilds a chip group from scratch. isDefault and onRemove take the chip's position in
     * items, not its name. That position stays correct only while the list is unchanged since the
     * last render, which depends on the observer redrawing after every change.
     */
    private fun renderChips(
        container: FlexboxLayout,
        items: List<String>,
        isDefault: (Int) -> Boolean,
        onRemove: (Int) -> Unit
    ) {
        // Clears the old chips first; without this, every redraw would add the whole list again.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        items.forEachIndexed { index, name ->
            val chip = inflater.inflate(R.layout.widget_closeable_chip, container, false) as LinearLayout
            val tvName = chip.findViewById<TextView>(R.id.tv_chip_name)
            val ivClose = chip.findViewById<ImageView>(R.id.iv_chip_close)
            tvName.text = name

            // Default tags cannot be removed: their close icon is dimmed to 30% and never gets a
            // click listener.
            if (isDefault(index)) {
                ivClose.alpha = 0.3f
                ivClose.isClickable = false
            } else {
                // Alpha is set on both paths so the code does not rely on the value from the
                // layout.
                ivClose.alpha = 1f
                ivClose.setOnClickListener { onRemove(index) }
            }
            container.addView(chip)
        }
    }

    // ---------- Util ----------

    private fun readVersionName(): String {
        // Android 13 and later use the PackageInfoFlags overload; older versions use the
        // deprecated int-flag call.
        return try {
            val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            // Falls back to "1.0.0" when versionName is null or the package lookup throws.
            pi.versionName ?: "1.0.0"
        } catch (_: PackageManager.NameNotFoundException) { "1.0.0" }
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard using the window token of the field that had focus.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        /**
         * Builds the explicit intent used to open this screen.
         */
        fun intent(context: Context): Intent {
            return Intent(context, SettingsCenterActivity::class.java)
        }
    }
}
