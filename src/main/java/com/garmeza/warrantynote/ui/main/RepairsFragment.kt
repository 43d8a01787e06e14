/*
 * Puts two switchable sections on one screen: an extended-warranty form that runs
 * ExtendedWarrantyEngine, stores and lists the evaluations, and a ledger that merges repair and
 * care records into one date-sorted list with totals and filter chips. Views are bound once in
 * onViewCreated, and each render method then rebuilds its container from fresh repository
 * snapshots instead of updating rows in place. One shared observer is registered with the device,
 * repair, care-log and evaluation repositories and removed in onDestroyView. It re-runs the
 * history, result-card and ledger rendering, so writes made here show up through it. Form choices
 * live in plain fields that clicks change before the chips are repainted.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.flexbox.FlexboxLayout
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.data.model.WarrantyEvaluation
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.data.repo.WarrantyEvalRepository
import com.garmeza.warrantynote.domain.ExtendedWarrantyEngine
import com.garmeza.warrantynote.util.TabDecorBinding
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 工单追踪 + 延保测算 合并 Fragment。
 *
 * 两个分段：
 *   - 测算：调用 ExtendedWarrantyEngine.evaluate，保存结果 + 详情卡 + 历史列表刷新。
 *   - 工单档案本：把「报修」与「养护」两类事件按日期统一展示在列表里，
 *     顶部为「总维修次数 / 总维修费用 / 保养次数」三个数字卡，中段为筛选 Chip。
 */
class RepairsFragment : Fragment() {

    /**
     * switchSegment is the only method that changes the current segment after the initial value.
     */
    private enum class Segment { EVAL, LEDGER }
    /**
     * ALL shows both kinds and REPAIRS or CARE show one kind. PENDING, REPAIRING and DONE keep
     * only repairs whose status equals the matching literal in renderLedger. A cancelled repair
     * has no filter of its own and appears only under ALL and REPAIRS.
     */
    private enum class LedgerFilter { ALL, REPAIRS, CARE, PENDING, REPAIRING, DONE }

    // ---- 段控件 ----
    private lateinit var segEval: TextView
    private lateinit var segLedger: TextView
    private lateinit var layoutEvalSection: View
    private lateinit var layoutLedgerSection: View
    private var currentSegment: Segment = Segment.EVAL

    // ---- 测算表单 ----
    private lateinit var btnPickDevice: TextView
    private lateinit var etEvalName: EditText
    private lateinit var flexEvalCategory: FlexboxLayout
    private lateinit var etEvalPrice: EditText
    private lateinit var etEvalQuote: EditText
    private lateinit var etEvalUsedMonths: EditText
    private lateinit var etEvalWarrantyMonths: EditText
    private lateinit var chipYear1: TextView
    private lateinit var chipYear2: TextView
    private lateinit var chipYear3: TextView
    private lateinit var chipIntLight: TextView
    private lateinit var chipIntMedium: TextView
    private lateinit var chipIntHigh: TextView
    private lateinit var btnEvalSubmit: TextView

    private lateinit var cardResult: View
    private lateinit var tvResultTitle: TextView
    private lateinit var tvResultVerdict: TextView
    private lateinit var tvResResidual: TextView
    private lateinit var tvResRisk: TextView
    private lateinit var tvResRatio: TextView
    private lateinit var tvResCap: TextView
    private lateinit var llEvalReasons: LinearLayout
    private lateinit var tvEvalSyncStatus: TextView
    private lateinit var btnEvalAdopt: TextView

    private lateinit var llEvalHistory: LinearLayout
    private lateinit var tvEvalHistoryEmpty: View

    // ---- 工单档案本数据绑定 ----
    private lateinit var tvLedgerRepairsCount: TextView
    private lateinit var tvLedgerTotalCost: TextView
    private lateinit var tvLedgerCareCount: TextView
    private lateinit var llLedgerFilters: LinearLayout
    private lateinit var llLedgerList: LinearLayout
    private lateinit var cardLedgerEmpty: View
    /**
     * Starts at ALL for each new fragment instance; a filter chip tap changes it and re-runs
     * renderLedger.
     */
    private var currentLedgerFilter: LedgerFilter = LedgerFilter.ALL

    // ---- 表单状态 ----
    private var linkedDeviceId: String? = null
    /**
     * Fallback for when the tag repository has no categories; onViewCreated replaces it with the
     * first category when one exists.
     */
    private var evalCategory: String = "大家电"
    /**
     * Set to 1, 2 or 3 by the year chips; adoptEvaluation later multiplies the stored years by 12.
     */
    private var evalExtendYears: Int = 1
    /**
     * Holds "LIGHT", "MEDIUM" or "HIGH". refreshEvalChoiceChips compares these strings to
     * highlight a chip, and they go to the engine unchanged as usageIntensity.
     */
    private var evalIntensity: String = WarrantyEvaluation.INTENSITY_MEDIUM
    /**
     * Gives the same yyyy-MM-dd shape as the dialog's date picker, so dates from both sources sort
     * correctly as plain strings in the ledger.
     */
    private val isoFmt: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /**
     * The isAdded and view checks skip work when a notification arrives while no view exists,
     * because every render method touches lateinit views and calls requireContext.
     */
    private val dataObserver: () -> Unit = {
        if (isAdded && view != null) {
            // Re-reading the shown evaluation by id picks up a changed sync state or adopted flag.
            // If the evaluation is gone, findById gives nothing and the card is left as it was, so
            // the delete handler hides it itself.
            renderEvalHistory()
            // 测算 tab 显示中的评估如果被删除/同步成功后被刷新
            displayedEvalId?.let { eid ->
                WarrantyEvalRepository.findById(eid)?.let { renderResultCard(it) }
            }
            // The ledger is rebuilt on every notification, including ones caused only by an
            // evaluation change.
            renderLedger()
        }
    }
    /**
     * Only tag changes reach this observer, and they affect only the category chips of the form.
     */
    private val tagObserver: () -> Unit = {
        if (isAdded && view != null) renderEvalCategories()
    }
    /**
     * Evaluation currently on the result card. It is set on submit and on a history detail tap,
     * and cleared when that evaluation is deleted.
     */
    private var displayedEvalId: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_repairs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            fragment = this,
            root = view,
            wallpaperRes = R.drawable.bg_tab_repairs,
            promoIncludeRootId = R.id.tab_promo_repairs,
            promoImageDrawable = R.drawable.img_tab_promo_repairs,
            titleRes = R.string.tab_promo_repairs_title,
            subtitleRes = R.string.tab_promo_repairs_subtitle
        )
        super.onViewCreated(view, savedInstanceState)

        // bindViews must run before setupListeners and any render call, since all of them read the
        // lateinit views it assigns.
        bindViews(view)
        setupListeners()
        // The category is chosen before the first renderEvalCategories, so one chip is highlighted
        // from the start when categories exist.
        evalCategory = TagRepository.getCategories().firstOrNull() ?: "大家电"
        renderEvalCategories()
        // Paints the default 1-year and MEDIUM selections, which otherwise would show no
        // highlight.
        refreshEvalChoiceChips()
        switchSegment(Segment.EVAL)

        // Registered after the first render; onDestroyView undoes all five registrations.
        DeviceRepository.observe(dataObserver)
        RepairRepository.observe(dataObserver)
        CareLogRepository.observe(dataObserver)
        WarrantyEvalRepository.observe(dataObserver)
        TagRepository.observe(tagObserver)
        // 处理 MainActivity 中待测算的设备
        consumePendingEvalDevice()
    }

    /**
     * Picks up a device id queued while the fragment was already alive, and rebuilds both lists in
     * case data changed while it was paused.
     */
    override fun onResume() {
        super.onResume()
        consumePendingEvalDevice()
        renderEvalHistory()
        renderLedger()
    }

    /**
     * Unobserving here ties the observers to the life of the view they draw into, not to the
     * fragment instance.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(dataObserver)
        RepairRepository.unobserve(dataObserver)
        CareLogRepository.unobserve(dataObserver)
        WarrantyEvalRepository.unobserve(dataObserver)
        TagRepository.unobserve(tagObserver)
    }

    /** 切到测算分段，并用指定设备预填表单。 */
    fun openWarrantyEval(deviceId: String?) {
        // A call that arrives before the view exists does nothing, since switching segments and
        // filling the form need the views bound in onViewCreated.
        if (!isAdded || view == null) return
        switchSegment(Segment.EVAL)
        // A blank or unknown id still switches to the evaluation section but leaves the form
        // untouched.
        if (!deviceId.isNullOrBlank()) {
            DeviceRepository.findById(deviceId)?.let { applyDeviceToEvalForm(it) }
        }
    }

    /** 切到工单档案本 + 立即弹出「添加新记录」对话框。 */
    fun openLedgerCreateDialog() {
        // The same guard applies; the dialog opens even if the ledger list is empty.
        if (!isAdded || view == null) return
        switchSegment(Segment.LEDGER)
        showLedgerDialog(editing = null, editingCare = null)
    }

    private fun consumePendingEvalDevice() {
        // Works only when hosted by MainActivity. The id is consumed there, so each queued device
        // fills the form once, whether it is seen here from onViewCreated or from onResume.
        val activity = activity as? MainActivity ?: return
        activity.consumePendingEvalDeviceId()?.let { openWarrantyEval(it) }
    }

    // ----------------------------------------------------------------
    // 视图绑定
    // ----------------------------------------------------------------

    private fun bindViews(root: View) {
        segEval = root.findViewById(R.id.seg_tab_eval)
        segLedger = root.findViewById(R.id.seg_tab_ledger)
        layoutEvalSection = root.findViewById(R.id.layout_eval_section)
        layoutLedgerSection = root.findViewById(R.id.layout_ledger_section)

        btnPickDevice = root.findViewById(R.id.btn_eval_pick_device)
        etEvalName = root.findViewById(R.id.et_eval_name)
        flexEvalCategory = root.findViewById(R.id.flex_eval_category)
        etEvalPrice = root.findViewById(R.id.et_eval_price)
        etEvalQuote = root.findViewById(R.id.et_eval_quote)
        etEvalUsedMonths = root.findViewById(R.id.et_eval_used_months)
        etEvalWarrantyMonths = root.findViewById(R.id.et_eval_warranty_months)
        chipYear1 = root.findViewById(R.id.chip_year_1)
        chipYear2 = root.findViewById(R.id.chip_year_2)
        chipYear3 = root.findViewById(R.id.chip_year_3)
        chipIntLight = root.findViewById(R.id.chip_int_light)
        chipIntMedium = root.findViewById(R.id.chip_int_medium)
        chipIntHigh = root.findViewById(R.id.chip_int_high)
        btnEvalSubmit = root.findViewById(R.id.btn_eval_submit)

        cardResult = root.findViewById(R.id.card_eval_result)
        tvResultTitle = root.findViewById(R.id.tv_result_title)
        tvResultVerdict = root.findViewById(R.id.tv_result_verdict)
        tvResResidual = root.findViewById(R.id.tv_res_residual)
        tvResRisk = root.findViewById(R.id.tv_res_risk)
        tvResRatio = root.findViewById(R.id.tv_res_ratio)
        tvResCap = root.findViewById(R.id.tv_res_cap)
        llEvalReasons = root.findViewById(R.id.ll_eval_reasons)
        tvEvalSyncStatus = root.findViewById(R.id.tv_eval_sync_status)
        btnEvalAdopt = root.findViewById(R.id.btn_eval_adopt)

        llEvalHistory = root.findViewById(R.id.ll_eval_history)
        tvEvalHistoryEmpty = root.findViewById(R.id.tv_eval_history_empty)

        // 工单档案本
        tvLedgerRepairsCount = root.findViewById(R.id.tv_ledger_repairs_count)
        tvLedgerTotalCost = root.findViewById(R.id.tv_ledger_total_cost)
        tvLedgerCareCount = root.findViewById(R.id.tv_ledger_care_count)
        llLedgerFilters = root.findViewById(R.id.ll_ledger_filters)
        llLedgerList = root.findViewById(R.id.ll_ledger_list)
        cardLedgerEmpty = root.findViewById(R.id.card_ledger_empty)
    }

    private fun setupListeners() {
        // Segment taps change only visibility and tab styling; no data is re-rendered.
        segEval.setOnClickListener { switchSegment(Segment.EVAL) }
        segLedger.setOnClickListener { switchSegment(Segment.LEDGER) }

        // 测算表单
        btnPickDevice.setOnClickListener { showEvalDevicePicker() }
        // Each choice chip sets its field and then repaints all six chips, so exactly one year
        // chip and one intensity chip stay highlighted.
        chipYear1.setOnClickListener { evalExtendYears = 1; refreshEvalChoiceChips() }
        chipYear2.setOnClickListener { evalExtendYears = 2; refreshEvalChoiceChips() }
        chipYear3.setOnClickListener { evalExtendYears = 3; refreshEvalChoiceChips() }
        chipIntLight.setOnClickListener { evalIntensity = WarrantyEvaluation.INTENSITY_LIGHT; refreshEvalChoiceChips() }
        chipIntMedium.setOnClickListener { evalIntensity = WarrantyEvaluation.INTENSITY_MEDIUM; refreshEvalChoiceChips() }
        chipIntHigh.setOnClickListener { evalIntensity = WarrantyEvaluation.INTENSITY_HIGH; refreshEvalChoiceChips() }
        btnEvalSubmit.setOnClickListener { submitEvaluation() }

        // 档案本
        view?.findViewById<View>(R.id.btn_ledger_add)?.setOnClickListener {
            showLedgerDialog(editing = null, editingCare = null)
        }
    }

    // ----------------------------------------------------------------
    // 段切换
    // ----------------------------------------------------------------

    private fun switchSegment(seg: Segment) {
        currentSegment = seg
        val isEval = seg == Segment.EVAL
        // GONE rather than INVISIBLE, so the hidden section takes no space.
        layoutEvalSection.visibility = if (isEval) View.VISIBLE else View.GONE
        layoutLedgerSection.visibility = if (isEval) View.GONE else View.VISIBLE

        val ctx = requireContext()
        val white = ContextCompat.getColor(ctx, R.color.white)
        val textPrimary = ContextCompat.getColor(ctx, R.color.text_primary)
        // The selected tab gets the filled chip background with white text, and the other tab gets
        // the plain chip with primary text.
        segEval.setBackgroundResource(if (isEval) R.drawable.bg_chip_selected else R.drawable.bg_chip)
        segEval.setTextColor(if (isEval) white else textPrimary)
        segLedger.setBackgroundResource(if (isEval) R.drawable.bg_chip else R.drawable.bg_chip_selected)
        segLedger.setTextColor(if (isEval) textPrimary else white)
    }

    // ----------------------------------------------------------------
    // 测算表单：选设备 / 预填
    // ----------------------------------------------------------------

    private fun showEvalDevicePicker() {
        val devices = DeviceRepository.getAll()
        // With no devices the picker never opens, so its manual entry can only be reached while at
        // least one device exists.
        if (devices.isEmpty()) {
            Toast.makeText(requireContext(), R.string.repair_form_toast_device_required, Toast.LENGTH_SHORT).show()
            return
        }
        // Entry 0 is the manual option, so device i sits at index i + 1; the click handler
        // subtracts 1 to get it back.
        val manual = arrayOf(getString(R.string.eval_pick_device_manual))
        // For example, a price of 1999.9 with a blank category shows "(家电 · ¥1999)" because toInt
        // truncates; a price of 0 or below shows "未标价".
        val items = manual + devices.map { dev ->
            val priceText = if (dev.price > 0) "¥${dev.price.toInt()}" else "未标价"
            "${dev.name} (${dev.category.ifBlank { "家电" }} · $priceText)"
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.eval_pick_device_btn)
            .setItems(items) { _, which ->
                if (which == 0) {
                    // Choosing manual entry only unlinks the device; the fields already filled in
                    // stay as they are.
                    linkedDeviceId = null
                    btnPickDevice.setText(R.string.eval_pick_device_btn)
                } else {
                    applyDeviceToEvalForm(devices[which - 1])
                }
            }
            .show()
    }

    /**
     * Fields the device cannot supply, such as a blank category or a non-positive price, keep
     * whatever the user had typed.
     */
    private fun applyDeviceToEvalForm(device: Device) {
        linkedDeviceId = device.id
        btnPickDevice.text = getString(R.string.eval_linked_device_fmt, device.name)
        etEvalName.setText(device.name)
        // A device category that is not among the tag categories highlights no chip, but
        // evalCategory still holds it and it is sent to the engine.
        if (!device.category.isNullOrBlank()) {
            evalCategory = device.category
            renderEvalCategories()
        }
        // Rounded to whole units, for example 2599.5 shows as "2600".
        if (device.price > 0) etEvalPrice.setText(String.format(Locale.getDefault(), "%.0f", device.price))
        etEvalUsedMonths.setText(device.usedMonthsSincePurchase().toString())
        // A negative warranty month count is shown as 0.
        etEvalWarrantyMonths.setText(device.warrantyMonths.coerceAtLeast(0).toString())
    }

    // ----------------------------------------------------------------
    // Chip 渲染
    // ----------------------------------------------------------------

    private fun renderEvalCategories() {
        // Rebuilt from scratch on each call, so the chip row always matches the current
        // TagRepository.getCategories result.
        flexEvalCategory.removeAllViews()
        val ctx = requireContext()
        val inflater = LayoutInflater.from(ctx)
        val white = ContextCompat.getColor(ctx, R.color.white)
        val textPrimary = ContextCompat.getColor(ctx, R.color.text_primary)
        TagRepository.getCategories().forEach { name ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, flexEvalCategory, false) as TextView
            chip.text = name
            val selected = name == evalCategory
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(if (selected) white else textPrimary)
            // Re-rendering the whole row clears the old highlight, instead of restyling two single
            // chips.
            chip.setOnClickListener {
                evalCategory = name
                renderEvalCategories()
            }
            flexEvalCategory.addView(chip)
        }
    }

    private fun refreshEvalChoiceChips() {
        val ctx = requireContext()
        val white = ContextCompat.getColor(ctx, R.color.white)
        val textPrimary = ContextCompat.getColor(ctx, R.color.text_primary)

        // Each value is paired with its chip, so one loop decides the highlight for all three year
        // chips.
        listOf(1 to chipYear1, 2 to chipYear2, 3 to chipYear3).forEach { (years, view) ->
            val sel = evalExtendYears == years
            view.setBackgroundResource(if (sel) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            view.setTextColor(if (sel) white else textPrimary)
        }
        listOf(
            WarrantyEvaluation.INTENSITY_LIGHT to chipIntLight,
            WarrantyEvaluation.INTENSITY_MEDIUM to chipIntMedium,
            WarrantyEvaluation.INTENSITY_HIGH to chipIntHigh
        ).forEach { (i, view) ->
            val sel = evalIntensity == i
            view.setBackgroundResource(if (sel) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            view.setTextColor(if (sel) white else textPrimary)
        }
    }

    // ----------------------------------------------------------------
    // 提交测算 + 同步
    // ----------------------------------------------------------------

    private fun submitEvaluation() {
        // Trimmed text that is empty or not a number parses to null. The price must be strictly
        // positive, so 0 is rejected.
        val price = etEvalPrice.text.toString().trim().toDoubleOrNull()
        if (price == null || price <= 0) {
            Toast.makeText(requireContext(), R.string.eval_toast_price_required, Toast.LENGTH_SHORT).show()
            etEvalPrice.requestFocus()
            return
        }
        val quote = etEvalQuote.text.toString().trim().toDoubleOrNull()
        // A quote of 0 is accepted; only a missing or negative quote is rejected.
        if (quote == null || quote < 0) {
            Toast.makeText(requireContext(), R.string.eval_toast_quote_required, Toast.LENGTH_SHORT).show()
            etEvalQuote.requestFocus()
            return
        }
        // An empty name becomes the category plus "设备", for example "大家电设备".
        val name = etEvalName.text.toString().trim().ifBlank { "${evalCategory}设备" }
        // Missing, non-numeric or negative month counts all become 0, for example "-3" gives 0 and
        // "abc" gives 0.
        val usedM = etEvalUsedMonths.text.toString().trim().toIntOrNull()?.coerceAtLeast(0) ?: 0
        val currentW = etEvalWarrantyMonths.text.toString().trim().toIntOrNull()?.coerceAtLeast(0) ?: 0

        // The years and intensity come from the chip fields, not from text fields, and deviceId is
        // null when no device is linked.
        val eval = ExtendedWarrantyEngine.evaluate(
            ExtendedWarrantyEngine.EvaluationInput(
                deviceId = linkedDeviceId,
                deviceName = name,
                category = evalCategory,
                purchasePrice = price,
                usedMonths = usedM,
                currentWarrantyMonths = currentW,
                extendYears = evalExtendYears,
                quotePrice = quote,
                usageIntensity = evalIntensity
            )
        )
        // Set before save, so any observer callback that the save triggers already re-reads this
        // evaluation for the card.
        displayedEvalId = eval.id
        WarrantyEvalRepository.save(eval)
        // The card and history are drawn here directly as well, so they update even without an
        // observer callback.
        renderResultCard(eval)
        renderEvalHistory()

        // Runs on the view lifecycle scope, so the sync is cancelled if the view is destroyed.
        // Nothing here waits for it; the card keeps the pending text until it is rendered again.
        viewLifecycleOwner.lifecycleScope.launch {
            WarrantyEvalSyncWorker.syncEvaluation(eval, this@RepairsFragment)
        }
    }

    private fun renderResultCard(eval: WarrantyEvaluation) {
        cardResult.visibility = View.VISIBLE
        tvResultTitle.text = "${eval.deviceName} · 延保 ${eval.extendYears} 年"
        applyVerdictStyle(tvResultVerdict, eval.verdict)
        // Money values are rounded to whole units. The ratio is stored as a fraction, so 0.125 is
        // shown as "12.5%".
        tvResResidual.text = String.format(Locale.getDefault(), "¥%.0f", eval.estimatedResidualValue)
        tvResRisk.text = String.format(Locale.getDefault(), "¥%.0f", eval.riskExposure)
        tvResRatio.text = String.format(Locale.getDefault(), "%.1f%%", eval.feeToResidualRatio * 100.0)
        tvResCap.text = String.format(Locale.getDefault(), "¥%.0f", eval.maxRecommendedQuote)

        // Reasons from the previous card are removed first; each new one gets a bullet prefix.
        llEvalReasons.removeAllViews()
        val ctx = requireContext()
        eval.reasons.forEach { reason ->
            val tv = TextView(ctx).apply {
                text = "• $reason"
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
                setPadding(0, 4, 0, 4)
            }
            llEvalReasons.addView(tv)
        }

        // Any sync state other than "SYNCED" is shown as pending.
        tvEvalSyncStatus.text = when (eval.syncState) {
            WarrantyEvaluation.SYNC_SYNCED -> getString(R.string.eval_sync_synced_fmt, eval.syncReceiptId)
            else -> getString(R.string.eval_sync_pending)
        }

        // 「采纳延保」按钮：仅当关联到具体设备时显示，已采纳则置灰
        val linkedDevice = eval.deviceId?.let { DeviceRepository.findById(it) }
        // Hidden when the evaluation has no device id or its device has since been deleted.
        if (linkedDevice == null) {
            btnEvalAdopt.visibility = View.GONE
        } else {
            btnEvalAdopt.visibility = View.VISIBLE
            // An adopted evaluation keeps the button visible but disabled, faded and without a
            // listener, so it cannot be adopted twice from this card.
            if (eval.adopted) {
                btnEvalAdopt.setText(R.string.eval_adopted_badge)
                btnEvalAdopt.isEnabled = false
                btnEvalAdopt.alpha = 0.65f
                btnEvalAdopt.setOnClickListener(null)
            } else {
                btnEvalAdopt.setText(R.string.eval_btn_adopt)
                btnEvalAdopt.isEnabled = true
                btnEvalAdopt.alpha = 1.0f
                // Captures this evaluation and the device looked up at render time; the card shows
                // the adopted state only after it is rendered again.
                btnEvalAdopt.setOnClickListener { adoptEvaluation(eval, linkedDevice) }
            }
        }
    }

    /**
     * 把测算单里的延保结果回写到 Device.warrantyMonths + 标记 adopted。
     */
    private fun adoptEvaluation(eval: WarrantyEvaluation, device: Device) {
        // Adds to the device's current warranty. For example, 12 months with a 2-year extension
        // becomes 12 + 24 = 36.
        val extendedMonths = eval.extendYears * 12
        val updated = device.copy(warrantyMonths = device.warrantyMonths + extendedMonths)
        // The device is written before the evaluation is flagged as adopted; both go through their
        // repositories, so the screen updates via the observers.
        DeviceRepository.update(updated)
        WarrantyEvalRepository.markAdopted(eval.id)
        Toast.makeText(
            requireContext(),
            getString(R.string.eval_adopt_toast_fmt, device.name, extendedMonths),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * One card per evaluation, in the order getAll returns them. An empty repository shows only
     * the placeholder.
     */
    private fun renderEvalHistory() {
        val all = WarrantyEvalRepository.getAll()
        llEvalHistory.removeAllViews()
        tvEvalHistoryEmpty.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
        if (all.isEmpty()) return
        val inflater = LayoutInflater.from(requireContext())
        all.forEach { eval ->
            val view = inflater.inflate(R.layout.widget_eval_history_card, llEvalHistory, false)
            view.findViewById<TextView>(R.id.tv_hist_name).text = "${eval.deviceName} (${eval.category})"
            applyVerdictStyle(view.findViewById(R.id.tv_hist_verdict), eval.verdict)
            view.findViewById<TextView>(R.id.tv_hist_meta).text =
                getString(
                    R.string.eval_history_meta_fmt,
                    eval.extendYears,
                    eval.quotePrice,
                    eval.estimatedResidualValue
                )
            val syncText = when (eval.syncState) {
                WarrantyEvaluation.SYNC_SYNCED -> getString(R.string.eval_sync_synced_fmt, eval.syncReceiptId)
                else -> getString(R.string.eval_sync_pending)
            }
            // The adopted badge is appended to the sync text, so one line shows both states.
            val syncSuffix = if (eval.adopted) " · ${getString(R.string.eval_adopted_badge)}" else ""
            view.findViewById<TextView>(R.id.tv_hist_sync).text = syncText + syncSuffix

            val adoptBtn = view.findViewById<View>(R.id.btn_hist_adopt)
            val targetDevice = eval.deviceId?.let { DeviceRepository.findById(it) }
            // Shown only for evaluations that are not yet adopted and whose device still exists;
            // otherwise no listener is attached.
            adoptBtn.visibility = if (targetDevice != null && !eval.adopted) View.VISIBLE else View.GONE
            if (targetDevice != null && !eval.adopted) {
                adoptBtn.setOnClickListener { adoptEvaluation(eval, targetDevice) }
            }

            // Making this the displayed evaluation means later observer refreshes keep it on the
            // card.
            view.findViewById<View>(R.id.btn_hist_detail).setOnClickListener {
                displayedEvalId = eval.id
                renderResultCard(eval)
            }
            view.findViewById<View>(R.id.btn_hist_delete).setOnClickListener {
                // After confirmation, the card is hidden before the delete if it shows this
                // evaluation, because dataObserver would no longer find the evaluation to redraw
                // or clear it.
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.eval_delete_confirm_title)
                    .setMessage(getString(R.string.eval_delete_confirm_msg, eval.deviceName))
                    .setPositiveButton(R.string.common_delete) { _, _ ->
                        if (displayedEvalId == eval.id) {
                            displayedEvalId = null
                            cardResult.visibility = View.GONE
                        }
                        WarrantyEvalRepository.delete(eval.id)
                    }
                    .setNegativeButton(R.string.common_cancel, null)
                    .show()
            }
            llEvalHistory.addView(view)
        }
    }

    /**
     * Only "STRONGLY_RECOMMEND" and "CONSIDER" get their own style. Any other value, including
     * unknown strings, is styled as not recommended.
     */
    private fun applyVerdictStyle(tv: TextView, verdict: String) {
        val ctx = requireContext()
        val (bg, colorRes, labelRes) = when (verdict) {
            WarrantyEvaluation.VERDICT_STRONGLY_RECOMMEND ->
                Triple(R.drawable.bg_pill_active, R.color.success, R.string.eval_verdict_strong)
            WarrantyEvaluation.VERDICT_CONSIDER ->
                Triple(R.drawable.bg_device_status_warn, R.color.warning_dark, R.string.eval_verdict_consider)
            else ->
                Triple(R.drawable.bg_device_status_expired, R.color.error, R.string.eval_verdict_not_rec)
        }
        tv.setBackgroundResource(bg)
        tv.setTextColor(ContextCompat.getColor(ctx, colorRes))
        tv.setText(labelRes)
    }

    // ----------------------------------------------------------------
    // 工单档案本
    // ----------------------------------------------------------------

    /** 计算+渲染档案本区的三个数字卡 + 列表 + 筛选。 */
    private fun renderLedger() {
        // The three numbers always cover every repair and care log, whatever filter is selected.
        val repairs = RepairRepository.getAll()
        val care = CareLogRepository.getAll()

        // 1. 三个核心数字
        val totalRepairCost = repairs.sumOf { it.cost }
        tvLedgerRepairsCount.text = repairs.size.toString()
        // Rounded to whole units, for example 120.5 + 80 = 200.5 shows as "¥201".
        tvLedgerTotalCost.text = String.format(Locale.getDefault(), "¥%.0f", totalRepairCost)
        tvLedgerCareCount.text = care.size.toString()

        // 2. 渲染筛选 Chip
        renderLedgerFilterChips()

        // 3. 统一字段（dateKey 用于排序，createdAt 作次要排序）
        data class Entry(val dateKey: String?, val createdAt: Long, val isRepair: Boolean,
                         val repair: Repair?, val care: CareLog?)

        // Once filled, the list is sorted by date string descending, then by createdAt descending.
        // yyyy-MM-dd strings sort like dates, so the latest day comes first, same-day entries are
        // ordered newest-created first, and a null date counts as empty and sinks to the end.
        val merged = ArrayList<Entry>()
        when (currentLedgerFilter) {
            LedgerFilter.ALL -> {
                repairs.forEach { merged += Entry(it.repairDate, it.createdAt, true, it, null) }
                care.forEach { merged += Entry(it.date, it.createdAt, false, null, it) }
            }
            LedgerFilter.REPAIRS -> repairs.forEach { merged += Entry(it.repairDate, it.createdAt, true, it, null) }
            LedgerFilter.CARE -> care.forEach { merged += Entry(it.date, it.createdAt, false, null, it) }
            // Status is compared with exact literals, so a repair whose status is any other text
            // shows up only under ALL and REPAIRS.
            LedgerFilter.PENDING -> repairs.filter { it.status == "待处理" }
                .forEach { merged += Entry(it.repairDate, it.createdAt, true, it, null) }
            LedgerFilter.REPAIRING -> repairs.filter { it.status == "维修中" }
                .forEach { merged += Entry(it.repairDate, it.createdAt, true, it, null) }
            LedgerFilter.DONE -> repairs.filter { it.status == "已完成" }
                .forEach { merged += Entry(it.repairDate, it.createdAt, true, it, null) }
        }

        // 4. 排序：dateKey desc 优先，再按 createdAt desc
        merged.sortWith(
            compareByDescending<Entry> { it.dateKey ?: "" }.thenByDescending { it.createdAt }
        )

        // 5. 渲染
        llLedgerList.removeAllViews()
        // An empty result, including a filter that matches nothing, shows the empty card and hides
        // the list.
        val isEmpty = merged.isEmpty()
        cardLedgerEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        llLedgerList.visibility = if (isEmpty) View.GONE else View.VISIBLE
        if (isEmpty) return

        val inflater = LayoutInflater.from(requireContext())
        merged.forEach { entry ->
            val card = inflater.inflate(R.layout.widget_repair_card, llLedgerList, false)
            // Each entry holds exactly one of a repair or a care log, as isRepair says; both kinds
            // are drawn with the same card layout.
            if (entry.isRepair && entry.repair != null) {
                bindRepairCard(card, entry.repair)
            } else if (entry.care != null) {
                bindCareCard(card, entry.care)
            }
            llLedgerList.addView(card)
        }
    }

    /**
     * Rebuilt on each renderLedger call, so the highlight always follows currentLedgerFilter.
     */
    private fun renderLedgerFilterChips() {
        llLedgerFilters.removeAllViews()
        val ctx = requireContext()
        val inflater = LayoutInflater.from(ctx)
        val white = ContextCompat.getColor(ctx, R.color.white)
        val textPrimary = ContextCompat.getColor(ctx, R.color.text_primary)

        listOf(
            LedgerFilter.ALL to getString(R.string.ledger_filter_all),
            LedgerFilter.REPAIRS to getString(R.string.ledger_filter_repair),
            LedgerFilter.CARE to getString(R.string.ledger_filter_care),
            LedgerFilter.PENDING to getString(R.string.repairs_status_pending),
            LedgerFilter.REPAIRING to getString(R.string.repairs_status_repairing),
            LedgerFilter.DONE to getString(R.string.repairs_status_done)
        ).forEach { (filter, label) ->
            val chip = inflater.inflate(R.layout.widget_filter_chip, llLedgerFilters, false) as TextView
            chip.text = label
            val selected = currentLedgerFilter == filter
            chip.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            chip.setTextColor(if (selected) white else textPrimary)
            // A tap re-runs the whole ledger render, which also rebuilds this chip row.
            chip.setOnClickListener {
                currentLedgerFilter = filter
                renderLedger()
            }
            llLedgerFilters.addView(chip)
        }
    }

    private fun bindRepairCard(card: View, repair: Repair) {
        // A repair whose device was deleted is still listed, with a placeholder name.
        val device = DeviceRepository.findById(repair.deviceId)
        val deviceName = device?.name ?: getString(R.string.repair_card_device_deleted)
        card.findViewById<TextView>(R.id.tv_repair_device).text = "【工单】$deviceName"

        val statusView = card.findViewById<TextView>(R.id.tv_repair_status)
        statusView.text = repair.status
        // For example, "已取消" gets the cancelled style, while "已完成" and any unknown status both get
        // the done style.
        val statusBg = when (repair.status) {
            "待处理" -> R.drawable.bg_tag_status_pending
            "维修中" -> R.drawable.bg_tag_status_repairing
            "已取消" -> R.drawable.bg_tag_status_cancelled
            else -> R.drawable.bg_tag_status_done
        }
        statusView.setBackgroundResource(statusBg)

        card.findViewById<TextView>(R.id.tv_repair_date).text = repair.repairDate
        card.findViewById<TextView>(R.id.tv_repair_cost).apply {
            visibility = View.VISIBLE
            // Shown with two decimals, while the header total is rounded to whole units.
            text = String.format(Locale.getDefault(), "¥%.2f", repair.cost)
        }
        val faultTv = card.findViewById<TextView>(R.id.tv_repair_fault)
        faultTv.text = repair.faultDesc.ifBlank { getString(R.string.repair_card_fault_empty) }

        val resultTv = card.findViewById<TextView>(R.id.tv_repair_result)
        resultTv.text = repair.result
        // Empty result and provider rows are collapsed, so the card has no blank lines.
        resultTv.visibility = if (repair.result.isBlank()) View.GONE else View.VISIBLE

        val providerTv = card.findViewById<TextView>(R.id.tv_repair_provider)
        providerTv.text = repair.serviceProvider
        providerTv.visibility = if (repair.serviceProvider.isBlank()) View.GONE else View.VISIBLE

        // Opens the shared dialog in repair-edit mode, where the kind switch is hidden.
        card.findViewById<View>(R.id.btn_repair_edit).setOnClickListener {
            showLedgerDialog(editing = repair, editingCare = null)
        }
        card.findViewById<View>(R.id.btn_repair_delete).setOnClickListener {
            // Nothing is removed from the list here; the card goes away only when the ledger is
            // rendered again.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.repair_dialog_delete_title)
                .setMessage(R.string.repair_dialog_delete_message)
                .setPositiveButton(R.string.repair_dialog_delete_confirm) { _, _ ->
                    RepairRepository.delete(repair.id)
                    Toast.makeText(requireContext(), R.string.repair_deleted_toast, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(R.string.repair_dialog_delete_cancel, null)
                .show()
        }
    }

    /**
     * Reuses the repair card layout: the status tag shows the action type, the fault line shows
     * the description, the result line shows the note, the provider line shows the operator, and
     * the cost is hidden.
     */
    private fun bindCareCard(card: View, care: CareLog) {
        // Care logs may have no device, and those show a no-device label instead of a name.
        val device = care.deviceId?.let { DeviceRepository.findById(it) }
        val deviceName = device?.name ?: getString(R.string.care_card_no_device)
        card.findViewById<TextView>(R.id.tv_repair_device).text = "【养护】$deviceName"

        val statusView = card.findViewById<TextView>(R.id.tv_repair_status)
        statusView.text = care.actionType
        // "清洁", "保养" and any unknown type share the done style.
        val statusBg = when (care.actionType) {
            "清洁" -> R.drawable.bg_tag_status_done
            "保养" -> R.drawable.bg_tag_status_done
            "检查" -> R.drawable.bg_tag_status_pending
            "更换部件" -> R.drawable.bg_tag_status_repairing
            "断电封存" -> R.drawable.bg_tag_status_cancelled
            else -> R.drawable.bg_tag_status_done
        }
        statusView.setBackgroundResource(statusBg)

        card.findViewById<TextView>(R.id.tv_repair_date).text = care.date
        card.findViewById<View>(R.id.tv_repair_cost).visibility = View.GONE
        card.findViewById<TextView>(R.id.tv_repair_fault).text = care.description
        card.findViewById<TextView>(R.id.tv_repair_result).apply {
            text = care.note
            visibility = if (care.note.isBlank()) View.GONE else View.VISIBLE
        }
        card.findViewById<TextView>(R.id.tv_repair_provider).apply {
            text = care.operator
            visibility = if (care.operator.isBlank()) View.GONE else View.VISIBLE
        }

        card.findViewById<View>(R.id.btn_repair_edit).setOnClickListener {
            showLedgerDialog(editing = null, editingCare = care)
        }
        card.findViewById<View>(R.id.btn_repair_delete).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.repair_dialog_delete_title)
                .setMessage(R.string.repair_dialog_delete_message)
                .setPositiveButton(R.string.repair_dialog_delete_confirm) { _, _ ->
                    CareLogRepository.delete(care.id)
                    Toast.makeText(requireContext(), R.string.care_deleted_toast, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(R.string.repair_dialog_delete_cancel, null)
                .show()
        }
    }

    /**
     * 新建/编辑 对话框：顶部「维修 / 养护」分段切换，选中后字段切换为对应表单。
     * 编辑模式：repair 与 care 仅有其一非空，自动切到对应分段并隐藏切换开关。
     */
    private fun showLedgerDialog(editing: Repair?, editingCare: CareLog?) {
        // All dialog state lives in local variables captured by the listeners below, so each
        // opened dialog has its own independent state.
        val ctx = requireContext()
        val root = LayoutInflater.from(ctx).inflate(R.layout.dialog_ledger_entry, null)

        val llKindSwitch = root.findViewById<View>(R.id.ll_kind_switch)
        val btnKindRepair = root.findViewById<TextView>(R.id.btn_kind_repair)
        val btnKindCare = root.findViewById<TextView>(R.id.btn_kind_care)
        val tvDlgDevice = root.findViewById<TextView>(R.id.tv_dlg_device)
        val tvDlgDate = root.findViewById<TextView>(R.id.tv_dlg_date)
        val tvDlgSubkindLabel = root.findViewById<TextView>(R.id.tv_dlg_subkind_label)
        val tvDlgSubkind = root.findViewById<TextView>(R.id.tv_dlg_subkind)
        val llDlgCostRow = root.findViewById<View>(R.id.ll_dlg_cost_row)
        val etDlgCost = root.findViewById<EditText>(R.id.et_dlg_cost)
        val etDlgProvider = root.findViewById<EditText>(R.id.et_dlg_provider)
        val etDlgDesc = root.findViewById<EditText>(R.id.et_dlg_desc)
        val etDlgResult = root.findViewById<EditText>(R.id.et_dlg_result)

        // 初始化状态
        var isRepair = editingCare == null
        // New dialogs and repair edits start as repair; only a care edit starts as care. The
        // device comes from whichever record is being edited.
        var deviceId: String? = editing?.deviceId ?: editingCare?.deviceId
        // Holds the repair status or the care action type. "已完成" is only a starting value, which
        // refreshKindUI replaces when it does not fit the current kind.
        var subkind: String = editing?.status ?: editingCare?.actionType ?: "已完成"
        // Used when the record has no date.
        val today = isoFmt.format(System.currentTimeMillis())

        // 新建维修记录时默认选中第一台设备
        val allDevices = DeviceRepository.getAll()
        // A new dialog always starts as repair, so it preselects the first device, and that choice
        // stays if the user then switches to care.
        if (deviceId == null && isRepair && allDevices.isNotEmpty()) {
            deviceId = allDevices[0].id
        }

        // 编辑模式：隐藏分段切换，不允许切换维修/养护
        llKindSwitch.visibility = if (editing == null && editingCare == null) View.VISIBLE else View.GONE

        // 填充编辑预填
        val initialDate = editing?.repairDate ?: editingCare?.date
        // A blank stored date also falls back to today.
        tvDlgDate.text = if (initialDate.isNullOrBlank()) today else initialDate

        // The placeholder is chosen from the kind at opening and is not updated when the kind is
        // switched.
        val placeholderDevice = if (isRepair)
            getString(R.string.repair_form_picker_placeholder_device)
        else
            getString(R.string.care_form_field_device_optional)
        // If the referenced device has been deleted, the placeholder is shown while deviceId still
        // keeps the old id.
        tvDlgDevice.text = deviceId
            ?.let { DeviceRepository.findById(it)?.name }
            ?: placeholderDevice

        if (editing != null) {
            // For example, a cost of 35 is shown as "35.00", and 0 or below as "0". Locale.US writes
            // the dot that save parses back.
            etDlgCost.setText(if (editing.cost > 0) "%.2f".format(Locale.US, editing.cost) else "0")
            etDlgProvider.setText(editing.serviceProvider)
            etDlgDesc.setText(editing.faultDesc)
            etDlgResult.setText(editing.result)
        }
        if (editingCare != null) {
            etDlgProvider.setText(editingCare.operator)
            etDlgDesc.setText(editingCare.description)
            etDlgResult.setText(editingCare.note)
        }

        // Runs once at setup and after each kind tap. It restyles the kind buttons, shows the cost
        // row only for repairs, relabels the subkind and keeps subkind valid for the kind.
        fun refreshKindUI() {
            val white = ContextCompat.getColor(ctx, R.color.white)
            val textPrimary = ContextCompat.getColor(ctx, R.color.text_primary)
            btnKindRepair.setBackgroundResource(if (isRepair) R.drawable.bg_chip_selected else R.drawable.bg_chip)
            btnKindRepair.setTextColor(if (isRepair) white else textPrimary)
            btnKindCare.setBackgroundResource(if (isRepair) R.drawable.bg_chip else R.drawable.bg_chip_selected)
            btnKindCare.setTextColor(if (isRepair) textPrimary else white)

            llDlgCostRow.visibility = if (isRepair) View.VISIBLE else View.GONE
            tvDlgSubkindLabel.setText(if (isRepair)
                R.string.repair_form_field_status
            else
                R.string.care_form_field_type)
            // 维修 → 状态；养护 → 动作类型。切换时 subkind 不在可选列表内则重置为默认值
            if (isRepair) {
                // For example, switching from care with "清洁" to repair resets it to "已完成";
                // switching back gives "清洁" rather than the earlier action type.
                if (!Repair.STATUSES.contains(subkind)) subkind = "已完成"
            } else {
                if (!CareLog.ACTION_TYPES.contains(subkind)) subkind = "清洁"
            }
            tvDlgSubkind.text = subkind
        }
        refreshKindUI()

        btnKindRepair.setOnClickListener { isRepair = true; refreshKindUI() }
        btnKindCare.setOnClickListener { isRepair = false; refreshKindUI() }

        // The device list is read fresh at tap time, so devices added after the dialog opened also
        // appear.
        tvDlgDevice.setOnClickListener {
            val deviceList = DeviceRepository.getAll()
            // A repair needs at least one device; care can open the picker with only its no-device
            // entry.
            if (deviceList.isEmpty() && isRepair) {
                Toast.makeText(ctx, R.string.repair_form_toast_device_required, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The care list gets an extra first entry meaning no device, which shifts every device
            // down by one.
            val names: Array<String> = if (isRepair) {
                deviceList.map { it.name.orEmpty() }.toTypedArray()
            } else {
                (listOf(getString(R.string.care_form_field_device_optional)) +
                    deviceList.map { it.name.orEmpty() }).toTypedArray()
            }
            AlertDialog.Builder(ctx)
                .setTitle(R.string.repair_form_picker_device_title)
                .setItems(names) { _, idx ->
                    if (isRepair) {
                        deviceId = deviceList[idx].id
                        tvDlgDevice.text = deviceList[idx].name
                    } else {
                        // For example, index 0 clears the device, and index 2 picks deviceList[1].
                        val offset = idx - 1
                        deviceId = if (offset < 0) null else deviceList[offset].id
                        tvDlgDevice.text = names[idx]
                    }
                }
                .show()
        }
        tvDlgDate.setOnClickListener {
            // The picker always starts on today, not on the date already shown. The month is
            // shifted by 1 because Calendar months start at 0, so the text stays in yyyy-MM-dd
            // form.
            val cal = Calendar.getInstance()
            DatePickerDialog(
                ctx,
                { _, y, m, d ->
                    tvDlgDate.text = String.format(Locale.getDefault(), "%04d-%02d-%02d", y, m + 1, d)
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
        // The options come from the status list or the action-type list, depending on the kind at
        // the moment of the tap.
        tvDlgSubkind.setOnClickListener {
            val items = if (isRepair) Repair.STATUSES.toTypedArray() else CareLog.ACTION_TYPES.toTypedArray()
            AlertDialog.Builder(ctx)
                .setTitle(if (isRepair) R.string.repair_form_field_status else R.string.care_form_field_type)
                .setItems(items) { _, which ->
                    subkind = items[which]
                    tvDlgSubkind.text = subkind
                }
                .show()
        }

        // The edit titles depend on which record was passed in, not on the current kind.
        val titleRes = when {
            editing != null -> R.string.ledger_dialog_edit_repair_title
            editingCare != null -> R.string.ledger_dialog_edit_care_title
            else -> R.string.ledger_dialog_new_title
        }
        // Passing null for the positive button and taking it over in onShowListener stops
        // AlertDialog from closing on its own, so a failed check keeps the form open.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle(titleRes)
            .setView(root)
            .setPositiveButton(R.string.common_save, null) // 延迟接管，便于校验不关闭
            .setNegativeButton(R.string.common_cancel, null)
            .create()
        dialog.setOnShowListener {
            // The button exists only once the dialog is shown, which is why the listener is
            // attached here.
            val btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            btnOk.setOnClickListener {
                val date = tvDlgDate.text.toString().trim()
                val costStr = etDlgCost.text.toString().trim()
                val provider = etDlgProvider.text.toString().trim()
                val desc = etDlgDesc.text.toString().trim()
                val result = etDlgResult.text.toString().trim()

                // A description is required for both kinds; a repair also needs a device.
                if (desc.isBlank()) {
                    Toast.makeText(ctx, R.string.care_form_toast_desc_required, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (isRepair) {
                    val did = deviceId
                    if (did.isNullOrBlank()) {
                        Toast.makeText(ctx, R.string.repair_form_toast_device_pick, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // Empty or non-numeric cost text saves as 0.0.
                    val cost = costStr.toDoubleOrNull() ?: 0.0
                    // When editing, copy keeps the fields not named here, such as id, so update
                    // replaces the same record; otherwise a new Repair is built.
                    val target = editing?.copy(
                        deviceId = did, repairDate = date, cost = cost,
                        faultDesc = desc, result = result, serviceProvider = provider, status = subkind
                    ) ?: Repair(
                        deviceId = did, repairDate = date, cost = cost,
                        faultDesc = desc, result = result, serviceProvider = provider, status = subkind
                    )
                    if (editing != null) RepairRepository.update(target) else RepairRepository.add(target)
                } else {
                    // A blank operator is saved as "我".
                    val operator = provider.ifBlank { "我" }
                    // deviceId may remain null for a care log.
                    val target = (editingCare?.copy(
                        deviceId = deviceId, operator = operator,
                        actionType = subkind, date = date, description = desc, note = result
                    )) ?: CareLog(
                        deviceId = deviceId, operator = operator,
                        actionType = subkind, date = date, description = desc, note = result
                    )
                    if (editingCare != null) CareLogRepository.update(target) else CareLogRepository.add(target)
                }
                // The dialog closes only after a successful save; the list refresh itself comes
                // from the repository observers.
                Toast.makeText(ctx, R.string.ledger_toast_saved, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

}
