/*
 * Provides one screen that creates a new device or edits an existing one, with a summary card,
 * quick-log dialog and delete action shown only when editing. onCreate reads the id extra and
 * looks it up, and whether editingDevice ends up null drives every mode branch: summary card and
 * delete visibility, form prefill, update versus add on save, and whether the quick-care, evaluate
 * and delete buttons act. Room and category are held in formRoom and formCategory rather than in
 * views; chip taps change them and redraw both chip groups. Views must be bound before the form is
 * filled and chips drawn, and submitForm validates, writes through DeviceRepository and closes the
 * screen.
 */
package com.garmeza.warrantynote.ui.devices

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.flexbox.FlexboxLayout
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.domain.ExtendedWarrantyEngine
import com.garmeza.warrantynote.ui.main.MainActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Standalone activity for viewing/editing a device.
 *
 * Launch with intent(context, deviceId).
 * If deviceId is null/blank → create mode (empty form, no summary card, no delete button).
 * If deviceId is a real id → edit mode (prefilled form, summary card visible, delete button visible).
 */
class DeviceDetailEditActivity : AppCompatActivity() {

    /**
     * Produces the yyyy-MM-dd strings stored as the date of quick care and repair logs.
     */
    private val isoFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * Null means create mode; it is set once in onCreate and never reassigned, so the mode cannot
     * change while the screen is open.
     */
    private var editingDevice: Device? = null

    // Summary card (edit mode only)
    private lateinit var cardSummary: View
    private lateinit var tvCountdown: TextView
    private lateinit var tvStatusPill: TextView
    private lateinit var tvEndDate: TextView
    private lateinit var tvDepreciation: TextView
    private lateinit var btnQuickCare: TextView
    private lateinit var btnGoEval: TextView

    // Form fields
    private lateinit var etName: EditText
    private lateinit var etBrand: EditText
    private lateinit var etModel: EditText
    private lateinit var etSerial: EditText
    private lateinit var layoutPurchaseDate: View
    private lateinit var tvPurchaseDate: TextView
    private lateinit var etWarranty: EditText
    private lateinit var etPrice: EditText
    private lateinit var etFilterCycle: EditText
    private lateinit var formRoomChips: FlexboxLayout
    private lateinit var formCatChips: FlexboxLayout
    private lateinit var etNote: EditText
    private lateinit var btnDelete: TextView
    private lateinit var btnSave: TextView

    /**
     * Empty string means no chip is selected; submitForm rejects an empty room or category.
     */
    private var formRoom = ""
    private var formCategory = ""

    /**
     * The call order matters: bindViews must run first or the lateinit fields throw on access, and
     * bindFormInitialState must set formRoom and formCategory before renderFormChips so an edited
     * device's chips are drawn as selected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_detail_edit)

        val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID)
        // A missing extra, or an id for which findById yields null, leaves editingDevice null, so
        // the screen opens in create mode.
        editingDevice = deviceId?.let { DeviceRepository.findById(it) }

        // Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(
            if (editingDevice != null) R.string.device_detail_edit_title
            else R.string.device_detail_new_title
        )
        toolbar.setNavigationOnClickListener { finish() }

        bindViews()
        bindFormInitialState()
        setupListeners()
        renderFormChips()
    }

    private fun bindViews() {
        cardSummary = findViewById(R.id.card_detail_summary)
        tvCountdown = findViewById(R.id.tv_detail_countdown)
        tvStatusPill = findViewById(R.id.tv_detail_status_pill)
        tvEndDate = findViewById(R.id.tv_detail_end_date)
        tvDepreciation = findViewById(R.id.tv_detail_depreciation)
        btnQuickCare = findViewById(R.id.btn_quick_care)
        btnGoEval = findViewById(R.id.btn_go_eval)
        etName = findViewById(R.id.et_name)
        etBrand = findViewById(R.id.et_brand)
        etModel = findViewById(R.id.et_model)
        etSerial = findViewById(R.id.et_serial)
        layoutPurchaseDate = findViewById(R.id.layout_purchase_date)
        tvPurchaseDate = findViewById(R.id.tv_purchase_date)
        etWarranty = findViewById(R.id.et_warranty)
        etPrice = findViewById(R.id.et_price)
        etFilterCycle = findViewById(R.id.et_filter_cycle)
        formRoomChips = findViewById(R.id.form_room_chips)
        formCatChips = findViewById(R.id.form_cat_chips)
        etNote = findViewById(R.id.et_note)
        btnDelete = findViewById(R.id.btn_delete_device)
        btnSave = findViewById(R.id.btn_save_device)
    }

    /**
     * In create mode it only hides the summary card and delete button and returns, leaving every
     * field empty and both chip values "".
     */
    private fun bindFormInitialState() {
        val device = editingDevice
        if (device == null) {
            cardSummary.visibility = View.GONE
            btnDelete.visibility = View.GONE
            return
        }

        cardSummary.visibility = View.VISIBLE
        btnDelete.visibility = View.VISIBLE

        renderSummaryCard(device)

        etName.setText(device.name)
        etBrand.setText(device.brand)
        etModel.setText(device.model)
        etSerial.setText(device.serial)
        tvPurchaseDate.text = device.purchaseDate
        // A warranty of 0 or less shows as an empty field; submitForm turns an empty field back
        // into 0.
        etWarranty.setText(if (device.warrantyMonths > 0) device.warrantyMonths.toString() else "")
        // A negative price is the "no price" value: -1.0 shows as empty, while 0 shows as "0.00".
        // Empty input becomes -1.0 again on save. Locale.US writes the dot that save parses back.
        etPrice.setText(
            if (device.price >= 0) String.format(Locale.US, "%.2f", device.price) else ""
        )
        // Like warranty, a cycle of 0 or less is shown blank and saved back as 0.
        etFilterCycle.setText(if (device.filterCycleDays > 0) device.filterCycleDays.toString() else "")
        etNote.setText(device.note)

        formRoom = device.room
        formCategory = device.category
    }

    /** Renders the top summary card: countdown, end date, status pill and depreciation. */
    private fun renderSummaryCard(device: Device) {
        // Countdown cases: null gives the unknown text, days = 12 gives the days-left text with
        // 12, days = -5 gives the overdue text with 5, and days = 0 counts as overdue with 0.
        val days = device.daysUntilExpiry()
        val end = device.warrantyEndDate()
        tvCountdown.text = when {
            days == null -> getString(R.string.device_detail_countdown_unknown)
            days <= 0 -> getString(R.string.device_detail_days_over_fmt, (-days).toInt())
            else -> getString(R.string.device_detail_days_left_fmt, days.toInt())
        }
        // A blank end date both empties and hides the line, so no label appears without a date.
        tvEndDate.text = if (end.isNotBlank()) getString(R.string.device_detail_end_date_fmt, end) else ""
        tvEndDate.visibility = if (end.isNotBlank()) View.VISIBLE else View.GONE

        // Each status maps to a background, text colour and label; UNKNOWN reuses the expired
        // background but uses the hint colour and its own label.
        val (bgRes, textColorRes, labelRes) = when (device.warrantyStatus()) {
            WarrantyStatus.ACTIVE -> Triple(R.drawable.bg_device_status, R.color.brand_dark, R.string.device_card_status_active)
            WarrantyStatus.EXPIRING_SOON -> Triple(R.drawable.bg_device_status_warn, R.color.warning_dark, R.string.device_card_status_expiring)
            WarrantyStatus.EXPIRED -> Triple(R.drawable.bg_device_status_expired, R.color.error, R.string.device_card_status_expired)
            WarrantyStatus.UNKNOWN -> Triple(R.drawable.bg_device_status_expired, R.color.text_hint, R.string.devices_status_unknown)
        }
        tvStatusPill.setBackgroundResource(bgRes)
        tvStatusPill.setTextColor(ContextCompat.getColor(this, textColorRes))
        tvStatusPill.setText(labelRes)

        // Only a positive price gets a residual estimate; a price of 0 or the -1 "no price" value
        // shows the empty depreciation text.
        if (device.price > 0) {
            val used = device.usedMonthsSincePurchase()
            val residual = ExtendedWarrantyEngine.estimateResidualValue(device.category, device.price, used)
            tvDepreciation.text = getString(R.string.device_detail_depreciation_fmt, device.price, residual)
        } else {
            tvDepreciation.text = getString(R.string.device_detail_depreciation_empty)
        }
    }

    private fun setupListeners() {
        layoutPurchaseDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker opens on today rather than the stored purchase date. Its month is
            // zero-based, hence m + 1, so m = 0 is written as "01".
            DatePickerDialog(
                this,
                { _, y, m, d ->
                    tvPurchaseDate.text = String.format(Locale.getDefault(), "%04d-%02d-%02d", y, m + 1, d)
                },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
            ).show()
        }

        // The quick-log, evaluate and delete handlers all return without acting in create mode,
        // even though only the summary card and delete button are hidden there.
        btnQuickCare.setOnClickListener {
            val device = editingDevice ?: return@setOnClickListener
            showQuickCareOrRepairDialog(device)
        }

        btnGoEval.setOnClickListener {
            val device = editingDevice ?: return@setOnClickListener
            // Navigate back to MainActivity on the repairs tab with device pre-selected
            val launchIntent = Intent(this, MainActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the back stack has the
            // activities above it cleared and receives this intent instead of being recreated.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            launchIntent.putExtra(MainActivity.EXTRA_NAV_TAB, R.id.tab_repairs)
            launchIntent.putExtra(MainActivity.EXTRA_EVAL_DEVICE_ID, device.id)
            startActivity(launchIntent)
            finish()
        }

        // Deletion runs only on the positive button; the negative button has no listener and just
        // dismisses the dialog, leaving the device untouched.
        btnDelete.setOnClickListener {
            val device = editingDevice ?: return@setOnClickListener
            AlertDialog.Builder(this)
                .setTitle(R.string.device_dialog_delete_title)
                .setMessage(getString(R.string.device_dialog_delete_message, device.name))
                .setNegativeButton(R.string.device_dialog_delete_cancel, null)
                .setPositiveButton(R.string.device_dialog_delete_confirm) { _, _ ->
                    DeviceRepository.delete(device.id)
                    Toast.makeText(this, R.string.device_deleted_toast, Toast.LENGTH_SHORT).show()
                    finish()
                }
                .show()
        }

        btnSave.setOnClickListener { submitForm() }
    }

    /**
     * Offers two one-tap logs for the current device, each stamped with today's date in isoFmt
     * form and followed by a toast naming the device and the log kind.
     */
    private fun showQuickCareOrRepairDialog(device: Device) {
        val items = arrayOf(
            getString(R.string.device_detail_quick_log_care),
            getString(R.string.device_detail_quick_log_repair),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.device_detail_quick_log_title)
            .setItems(items) { _, which ->
                val today = isoFmt.format(System.currentTimeMillis())
                // which is the index into items: 0 is the care entry, and any other index is the
                // repair entry.
                when (which) {
                    0 -> {
                        // The care log uses a fixed action type and a note built from the device
                        // name.
                        CareLogRepository.add(
                            CareLog(
                                deviceId = device.id,
                                actionType = "清洁",
                                date = today,
                                note = "${device.name} 日常清洁与运行检查",
                            )
                        )
                        Toast.makeText(
                            this,
                            getString(
                                R.string.device_detail_quick_log_saved,
                                device.name,
                                getString(R.string.ledger_dialog_kind_care),
                            ),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                    else -> {
                        // The repair entry is created with zero cost, a fixed pending status and a
                        // note built from the device name.
                        RepairRepository.add(
                            Repair(
                                deviceId = device.id,
                                repairDate = today,
                                cost = 0.0,
                                faultDesc = "${device.name} 报修排查记录",
                                status = "待处理",
                            )
                        )
                        Toast.makeText(
                            this,
                            getString(
                                R.string.device_detail_quick_log_saved,
                                device.name,
                                getString(R.string.ledger_dialog_kind_repair),
                            ),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
            .show()
    }

    /**
     * Each tap toggles: tapping the chip already selected clears it to "", and tapping another
     * replaces it. For example, with formRoom "A", tapping "A" gives "" and tapping "B" gives "B".
     * Both groups are then fully redrawn so the highlight follows the new value.
     */
    private fun renderFormChips() {
        renderChipGroup(formRoomChips, TagRepository.getRooms(), formRoom) { value ->
            formRoom = if (formRoom == value) "" else value
            renderFormChips()
        }
        renderChipGroup(formCatChips, TagRepository.getCategories(), formCategory) { value ->
            formCategory = if (formCategory == value) "" else value
            renderFormChips()
        }
    }

    /**
     * Rebuilds a chip group from scratch, marking the chip equal to currentValue as selected. A
     * currentValue not in items leaves every chip unselected.
     */
    private fun renderChipGroup(
        container: FlexboxLayout,
        items: List<String>,
        currentValue: String,
        onClick: (String) -> Unit,
    ) {
        // Clearing first prevents redraws from appending duplicate chips to the container.
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        val selectedTextColor = ContextCompat.getColor(this, R.color.white)
        val normalTextColor = ContextCompat.getColor(this, R.color.text_primary)
        for (item in items) {
            // Inflating with attachToRoot false gives the layout params of the container without
            // adding the view, so addView below adds each chip exactly once.
            val chip = inflater.inflate(R.layout.widget_filter_chip, container, false) as TextView
            chip.text = item
            chip.setBackgroundResource(
                if (item == currentValue) R.drawable.bg_chip_selected else R.drawable.bg_chip
            )
            chip.setTextColor(if (item == currentValue) selectedTextColor else normalTextColor)
            chip.setOnClickListener { onClick(item) }
            container.addView(chip)
        }
    }

    /**
     * Checks name, room and category in that order and stops at the first failure with a toast;
     * only the name check moves focus, since chips have no field to focus.
     */
    private fun submitForm() {
        val name = etName.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(this, R.string.device_toast_name_required, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        if (formRoom.isBlank()) {
            Toast.makeText(this, R.string.device_toast_room_required, Toast.LENGTH_SHORT).show()
            return
        }
        if (formCategory.isBlank()) {
            Toast.makeText(this, R.string.device_toast_category_required, Toast.LENGTH_SHORT).show()
            return
        }

        val brand = etBrand.text.toString().trim()
        val model = etModel.text.toString().trim()
        val serial = etSerial.text.toString().trim()
        val purchaseDate = tvPurchaseDate.text.toString().trim()
        // Unparseable or empty numbers fall back instead of failing: warranty "abc" becomes 0, an
        // empty price becomes -1.0, and an empty filter cycle becomes 0.
        val warranty = etWarranty.text.toString().trim().toIntOrNull() ?: 0
        val price = etPrice.text.toString().trim().toDoubleOrNull() ?: -1.0
        val filterCycle = etFilterCycle.text.toString().trim().toIntOrNull() ?: 0
        val note = etNote.text.toString().trim()

        val current = editingDevice
        // copy keeps the id and any Device fields the form does not cover, so update targets the
        // same record.
        if (current != null) {
            DeviceRepository.update(
                current.copy(
                    name = name,
                    brand = brand,
                    model = model,
                    serial = serial,
                    purchaseDate = purchaseDate,
                    warrantyMonths = warranty,
                    room = formRoom,
                    category = formCategory,
                    price = price,
                    note = note,
                    filterCycleDays = filterCycle,
                )
            )
        } else {
            // Fields not passed here take the defaults of Device.
            DeviceRepository.add(
                Device(
                    name = name,
                    brand = brand,
                    model = model,
                    serial = serial,
                    purchaseDate = purchaseDate,
                    warrantyMonths = warranty,
                    room = formRoom,
                    category = formCategory,
                    price = price,
                    note = note,
                    filterCycleDays = filterCycle,
                )
            )
        }

        Toast.makeText(this, R.string.device_saved_toast, Toast.LENGTH_SHORT).show()
        // Closing on success means a second save tap cannot add the same new device again from
        // this screen.
        finish()
    }

    companion object {
        /**
         * Shared by intent() and onCreate, so the writer and reader of the id always use the same
         * key.
         */
        private const val EXTRA_DEVICE_ID = "extra_device_id"

        /**
         * Build an intent for this Activity.
         * @param deviceId null or blank → create new; any other → edit existing.
         */
        fun intent(context: Context, deviceId: String?): Intent {
            return Intent(context, DeviceDetailEditActivity::class.java).apply {
                // A blank id is never put, so onCreate sees null and opens create mode rather than
                // looking up a blank id.
                if (!deviceId.isNullOrBlank()) {
                    putExtra(EXTRA_DEVICE_ID, deviceId)
                }
            }
        }
    }
}
