/*
 * Builds a dashboard that counts the stored devices by warranty status, sums their prices for
 * in-warranty and expiring devices, and lists devices per category with proportional bars. One
 * callback is subscribed to both DeviceRepository and WarrantyEvalRepository while the view
 * exists. Every notification, plus onViewCreated and onResume, recomputes everything in
 * refreshDashboard from a fresh getAll() read. Views are bound before any refresh, because
 * refreshDashboard writes to the lateinit fields. Taps on cards and stat rows pass navigation to
 * the hosting MainActivity.
 */
package com.garmeza.warrantynote.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.WarrantyEvalRepository
import com.garmeza.warrantynote.ui.widget.WarrantyRingView
import com.garmeza.warrantynote.util.TabDecorBinding
import java.util.Locale

/** 总览主页：保修分布环 + 统计卡片 + 入口胶囊/卡片 */
class OverviewFragment : Fragment() {

    private lateinit var ringView: WarrantyRingView
    private lateinit var tvRingTotal: TextView
    private lateinit var tvStatActive: TextView
    private lateinit var tvStatExpiring: TextView
    private lateinit var tvStatExpired: TextView
    private lateinit var tvStatUnknown: TextView
    private lateinit var tvActiveValuation: TextView
    private lateinit var tvActiveValuationSub: TextView
    private lateinit var tvExpiringValuation: TextView
    private lateinit var tvExpiringValuationSub: TextView
    private lateinit var llCategoryDist: LinearLayout
    private lateinit var tvCategoryDistEmpty: TextView
    private lateinit var tvEvalEntrySub: TextView

    /**
     * The callback is stored in one field so the same instance is given to observe and later to
     * unobserve. The isAdded and view checks skip refreshes that arrive while the fragment is
     * detached or its view is gone.
     */
    private val observerCallback: () -> Unit = {
        if (isAdded && view != null) refreshDashboard()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_overview,
            R.id.tab_promo_overview,
            R.drawable.img_tab_promo_overview,
            R.string.tab_promo_overview_title,
            R.string.tab_promo_overview_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupListeners(view)
        // Observers are registered only after bindViews, so a notification never reaches unset
        // lateinit views. The refreshDashboard call that follows paints the current data straight
        // away.
        DeviceRepository.observe(observerCallback)
        WarrantyEvalRepository.observe(observerCallback)
        refreshDashboard()
    }

    override fun onResume() {
        super.onResume()
        // The dashboard is re-read on every resume, so returning to this screen shows current
        // repository data even if no notification fired.
        refreshDashboard()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here ties the subscription to the view's lifetime, matching the
        // registration in onViewCreated.
        DeviceRepository.unobserve(observerCallback)
        WarrantyEvalRepository.unobserve(observerCallback)
    }

    private fun bindViews(root: View) {
        ringView = root.findViewById(R.id.warranty_ring_view)
        tvRingTotal = root.findViewById(R.id.tv_ring_total)
        tvStatActive = root.findViewById(R.id.tv_stat_active)
        tvStatExpiring = root.findViewById(R.id.tv_stat_expiring)
        tvStatExpired = root.findViewById(R.id.tv_stat_expired)
        tvStatUnknown = root.findViewById(R.id.tv_stat_unknown)
        tvActiveValuation = root.findViewById(R.id.tv_active_valuation)
        tvActiveValuationSub = root.findViewById(R.id.tv_active_valuation_sub)
        tvExpiringValuation = root.findViewById(R.id.tv_expiring_valuation)
        tvExpiringValuationSub = root.findViewById(R.id.tv_expiring_valuation_sub)
        llCategoryDist = root.findViewById(R.id.ll_category_dist)
        tvCategoryDistEmpty = root.findViewById(R.id.tv_category_dist_empty)
        tvEvalEntrySub = root.findViewById(R.id.tv_eval_entry_sub)
        val settings = root.findViewById<View>(R.id.btn_open_settings)
        // Converts 12dp to pixels. For example, a density of 3.0 gives 36px.
        val baseTopMarginPx = (12 * resources.displayMetrics.density).toInt()
        // Each insets pass sets the top margin to the fixed base plus the status-bar height, for
        // example 36 + 72 = 108px. Because the base is captured once, repeated passes do not
        // stack. The insets are returned unchanged so later listeners still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(settings) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = baseTopMarginPx + top
            v.layoutParams = lp
            insets
        }
        // Requests an insets dispatch so the listener runs for this view and the margin is
        // applied.
        settings.requestApplyInsets()
    }

    /**
     * Each handler casts with as?, so if the host is not MainActivity the tap does nothing.
     */
    private fun setupListeners(root: View) {
        root.findViewById<View>(R.id.btn_open_settings).setOnClickListener {
            (activity as? MainActivity)?.openSettingsCenter()
        }
        root.findViewById<View>(R.id.card_eval_entry).setOnClickListener {
            (activity as? MainActivity)?.navigateToWarrantyEval(null)
        }
        root.findViewById<View>(R.id.card_expiring_valuation).setOnClickListener {
            (activity as? MainActivity)?.navigateToRemindersTab()
        }
        root.findViewById<View>(R.id.row_stat_active).setOnClickListener {
            (activity as? MainActivity)?.navigateToDevicesWithStatus(WarrantyStatus.ACTIVE)
        }
        root.findViewById<View>(R.id.row_stat_expiring).setOnClickListener {
            (activity as? MainActivity)?.navigateToDevicesWithStatus(WarrantyStatus.EXPIRING_SOON)
        }
        root.findViewById<View>(R.id.row_stat_expired).setOnClickListener {
            (activity as? MainActivity)?.navigateToDevicesWithStatus(WarrantyStatus.EXPIRED)
        }
        // Unlike the other three rows, the unknown row opens the devices tab without a status
        // filter.
        root.findViewById<View>(R.id.row_stat_unknown).setOnClickListener {
            (activity as? MainActivity)?.navigateToDevicesTab()
        }
    }

    private fun refreshDashboard() {
        val all = DeviceRepository.getAll()
        var active = 0
        var expiring = 0
        var expired = 0
        var unknown = 0
        var activeVal = 0.0
        var activeValN = 0
        var expVal = 0.0
        var expValN = 0
        // Counts and sums are built in a single pass over the device list.
        all.forEach { d ->
            when (d.warrantyStatus()) {
                WarrantyStatus.ACTIVE -> {
                    active++
                    if (d.price >= 0) {
                        activeVal += d.price
                        activeValN++
                    }
                }
                // Expiring devices feed both sums, so activeVal covers every in-warranty device.
                // For example, one active device at ¥1000 and one expiring device at ¥500 give
                // activeVal 1500 and expVal 500.
                WarrantyStatus.EXPIRING_SOON -> {
                    expiring++
                    if (d.price >= 0) {
                        activeVal += d.price
                        activeValN++
                        expVal += d.price
                        expValN++
                    }
                }
                // Expired and unknown devices add nothing to either valuation.
                WarrantyStatus.EXPIRED -> expired++
                WarrantyStatus.UNKNOWN -> unknown++
                else -> Unit
            }
        }

        ringView.setCounts(active, expiring, expired, unknown)
        // The total uses all.size, so it includes devices that matched the else branch and can be
        // larger than the four counts combined.
        tvRingTotal.text = getString(R.string.overview_ring_total_fmt, all.size)
        tvStatActive.text = active.toString()
        tvStatExpiring.text = expiring.toString()
        tvStatExpired.text = expired.toString()
        tvStatUnknown.text = unknown.toString()

        // %.0f rounds to whole yuan, so 1499.6 is shown as ¥1500.
        tvActiveValuation.text = String.format(Locale.getDefault(), "¥%.0f", activeVal)
        tvActiveValuationSub.text =
            getString(R.string.overview_valuation_count_fmt, activeValN)
        tvExpiringValuation.text = String.format(Locale.getDefault(), "¥%.0f", expVal)
        tvExpiringValuationSub.text =
            getString(R.string.overview_valuation_count_fmt, expValN)

        val evalN = WarrantyEvalRepository.getAll().size
        // With no evaluations stored, a fixed subtitle replaces the count text.
        tvEvalEntrySub.text = if (evalN > 0) {
            getString(R.string.overview_eval_entry_count_fmt, evalN)
        } else {
            getString(R.string.overview_eval_entry_sub)
        }

        renderCategoryDistribution(all)
    }

    private fun renderCategoryDistribution(all: List<Device>) {
        // Clears rows built by the previous refresh so repeated refreshes do not stack duplicates.
        llCategoryDist.removeAllViews()
        if (all.isEmpty()) {
            llCategoryDist.visibility = View.GONE
            tvCategoryDistEmpty.visibility = View.VISIBLE
            return
        }
        llCategoryDist.visibility = View.VISIBLE
        tvCategoryDistEmpty.visibility = View.GONE

        val total = all.size.coerceAtLeast(1)
        // Empty or whitespace-only categories share one fallback label. Groups are ordered by
        // device count, largest first, and equal counts keep groupBy's first-seen order because
        // the sort is stable.
        val groups = all.groupBy { it.category.ifBlank { "其他品类" } }
            .entries
            .sortedByDescending { it.value.size }

        val ctx = requireContext()
        val density = resources.displayMetrics.density
        groups.forEachIndexed { index, (category, items) ->
            val inWarranty = items.count {
                val s = it.warrantyStatus()
                s == WarrantyStatus.ACTIVE || s == WarrantyStatus.EXPIRING_SOON
            }
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // Top spacing is added only from the second row onward, so the first row sits
                // flush.
                if (index > 0) setPadding(0, (10 * density).toInt(), 0, 0)
            }
            val header = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            header.addView(TextView(ctx).apply {
                text = category
                textSize = 13f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
                // Zero width with weight 1 lets the name take the remaining space, which pushes
                // the count text to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            header.addView(TextView(ctx).apply {
                // The formatted text has its leading "category · " removed, because the category
                // is already shown on the left. If the localized format does not start with that
                // prefix, the whole string is kept.
                text = getString(
                    R.string.overview_category_row_fmt,
                    category,
                    items.size,
                    inWarranty
                ).removePrefix("$category · ")
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary))
            })
            row.addView(header)
            val bar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                // The bar shows the category's share of all devices, truncated to a whole percent
                // and then raised to at least 6. For example, 1 device out of 40 gives 2.5, which
                // becomes 2 and is shown as 6, so small categories still show a visible sliver.
                progress = (items.size * 100f / total).toInt().coerceIn(6, 100)
                progressTintList = ContextCompat.getColorStateList(ctx, R.color.primary)
                progressBackgroundTintList = ContextCompat.getColorStateList(ctx, R.color.ring_track)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (8 * density).toInt()
                ).apply { topMargin = (5 * density).toInt() }
            }
            row.addView(bar)
            llCategoryDist.addView(row)
        }
    }
}
