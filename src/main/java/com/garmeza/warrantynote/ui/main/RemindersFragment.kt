/*
 * Shows the user's devices in four collapsible lanes, grouped by days until the warranty ends, and
 * lets each card extend the warranty, open the device editor or log a check. Data flows from
 * DeviceRepository.getAll through renderLanes, which splits devices into lanes, to renderLane and
 * bindCard, which build the cards and wire their buttons. The button actions write back to
 * DeviceRepository or CareLogRepository. The view fields and expand flags are shared by all of
 * these. bindViews must run before any render, and dataObserver stays registered only between
 * onViewCreated and onDestroyView.
 */
package com.garmeza.warrantynote.ui.main

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.CareLog
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.devices.DeviceDetailEditActivity
import com.garmeza.warrantynote.util.TabDecorBinding
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 保修预警泳道：所有变更即时落库。
 * 紧急(1–30天) / 即将(31–90天) / 储备(91–180天) / 已过期(≤0天)。
 */
class RemindersFragment : Fragment() {

    private lateinit var tvCountUrgent: TextView
    private lateinit var tvCountSoon: TextView
    private lateinit var tvCountReserve: TextView
    private lateinit var tvCountExpired: TextView
    private lateinit var tvMissingBanner: TextView
    private lateinit var llUrgent: LinearLayout
    private lateinit var llSoon: LinearLayout
    private lateinit var llReserve: LinearLayout
    private lateinit var llExpired: LinearLayout
    private lateinit var badgeUrgent: TextView
    private lateinit var badgeSoon: TextView
    private lateinit var badgeReserve: TextView
    private lateinit var badgeExpired: TextView
    private lateinit var cardEmpty: View

    /**
     * The expand flags are plain fields and are not saved in the Bundle. They survive a view
     * rebuild within the same fragment instance, but a new instance starts with every lane open.
     */
    private var urgentExpanded = true
    private var soonExpanded = true
    private var reserveExpanded = true
    private var expiredExpanded = true

    /**
     * dateFmt parses warranty end strings and stamps today's date on care logs. monthFmt and
     * dayFmt render a card's date tile as a two-digit month with a 月 suffix and a two-digit day.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val monthFmt = SimpleDateFormat("MM月", Locale.getDefault())
    private val dayFmt = SimpleDateFormat("dd", Locale.getDefault())

    /**
     * The repository can call back after the fragment is detached or its view is gone. Rendering
     * then would touch stale lateinit views and call getString without a context, so this guard
     * skips those calls.
     */
    private val dataObserver = { if (isAdded && view != null) renderLanes() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reminders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        TabDecorBinding.bindTabImmersive(
            this,
            view,
            R.drawable.bg_tab_reminders,
            R.id.tab_promo_reminders,
            R.drawable.img_tab_promo_reminders,
            R.string.tab_promo_reminders_title,
            R.string.tab_promo_reminders_subtitle
        )
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // Registration comes after bindViews because renderLanes reads the lateinit views. It is
        // paired with unobserve in onDestroyView so the repository does not keep a callback into a
        // destroyed view.
        DeviceRepository.observe(dataObserver)
        renderLanes()
    }

    override fun onResume() {
        super.onResume()
        // The lanes are rebuilt on every resume. On first display they are therefore built twice:
        // once in onViewCreated and once here.
        renderLanes()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        DeviceRepository.unobserve(dataObserver)
    }

    private fun bindViews(v: View) {
        tvCountUrgent = v.findViewById(R.id.tv_count_urgent)
        tvCountSoon = v.findViewById(R.id.tv_count_soon)
        tvCountReserve = v.findViewById(R.id.tv_count_reserve)
        tvCountExpired = v.findViewById(R.id.tv_count_expired)
        tvMissingBanner = v.findViewById(R.id.tv_missing_warranty_banner)
        llUrgent = v.findViewById(R.id.ll_lane_urgent)
        llSoon = v.findViewById(R.id.ll_lane_soon)
        llReserve = v.findViewById(R.id.ll_lane_reserve)
        llExpired = v.findViewById(R.id.ll_lane_expired)
        badgeUrgent = v.findViewById(R.id.tv_lane_urgent_badge)
        badgeSoon = v.findViewById(R.id.tv_lane_soon_badge)
        badgeReserve = v.findViewById(R.id.tv_lane_reserve_badge)
        badgeExpired = v.findViewById(R.id.tv_lane_expired_badge)
        cardEmpty = v.findViewById(R.id.card_reminders_empty)

        // Each header only flips its own lane's flag, then redraws all four lanes from current
        // repository data.
        v.findViewById<View>(R.id.header_lane_urgent).setOnClickListener {
            urgentExpanded = !urgentExpanded; renderLanes()
        }
        v.findViewById<View>(R.id.header_lane_soon).setOnClickListener {
            soonExpanded = !soonExpanded; renderLanes()
        }
        v.findViewById<View>(R.id.header_lane_reserve).setOnClickListener {
            reserveExpanded = !reserveExpanded; renderLanes()
        }
        v.findViewById<View>(R.id.header_lane_expired).setOnClickListener {
            expiredExpanded = !expiredExpanded; renderLanes()
        }
        tvMissingBanner.setOnClickListener {
            // Opens the editor for the first device with no end date. If none is found, for
            // example because the list changed after the banner was drawn, it switches to the
            // devices tab instead.
            val first = DeviceRepository.getAll().firstOrNull { it.warrantyEndDate().isBlank() }
            if (first != null) startActivity(DeviceDetailEditActivity.intent(requireContext(), first.id))
            else (activity as? MainActivity)?.navigateToDevicesTab()
        }
    }

    private fun renderLanes() {
        val all = DeviceRepository.getAll()
        // Devices whose daysUntilExpiry is null are dropped. The rest are sorted ascending, so
        // each lane lists the soonest dates first and the longest-expired first. Example: days 45,
        // -3, 10, 200 sort to -3, 10, 45, 200, giving urgent [10], soon [45], reserve [] and
        // expired [-3]. The device at 200 appears in no lane and no count.
        val withExpiry = all.mapNotNull { d -> d.daysUntilExpiry()?.let { d to it } }.sortedBy { it.second }
        // The banner counts blank end dates directly and does not rely on daysUntilExpiry
        // returning null for them.
        val missingCount = all.count { it.warrantyEndDate().isBlank() }

        tvMissingBanner.visibility = if (missingCount > 0) View.VISIBLE else View.GONE
        if (missingCount > 0) {
            tvMissingBanner.text = getString(R.string.reminders_missing_banner_fmt, missingCount)
        }

        val urgent = withExpiry.filter { it.second in 1..30 }
        val soon = withExpiry.filter { it.second in 31..90 }
        val reserve = withExpiry.filter { it.second in 91..180 }
        val expired = withExpiry.filter { it.second <= 0 }

        tvCountUrgent.text = urgent.size.toString()
        tvCountSoon.text = soon.size.toString()
        tvCountReserve.text = reserve.size.toString()
        tvCountExpired.text = expired.size.toString()

        // The empty card depends only on the four lanes. It shows even when devices exist, if all
        // of them are beyond 180 days or have no expiry.
        cardEmpty.visibility = if (urgent.isEmpty() && soon.isEmpty() && reserve.isEmpty() && expired.isEmpty()) {
            View.VISIBLE
        } else View.GONE

        renderLane(llUrgent, badgeUrgent, urgent, urgentExpanded)
        renderLane(llSoon, badgeSoon, soon, soonExpanded)
        renderLane(llReserve, badgeReserve, reserve, reserveExpanded)
        renderLane(llExpired, badgeExpired, expired, expiredExpanded)
    }

    private fun renderLane(
        container: LinearLayout,
        badge: TextView,
        items: List<Pair<Device, Long>>,
        expanded: Boolean
    ) {
        val arrow = if (expanded) "▾" else "▸"
        // The badge always shows the lane's count, even when the lane is collapsed, and the arrow
        // reflects the expand flag.
        badge.text = getString(R.string.reminders_lane_count_fmt, items.size) + " " + arrow
        // Old children are cleared before the collapse check, so a collapsed lane never keeps
        // stale cards from an earlier render.
        container.removeAllViews()
        if (!expanded) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE
        if (items.isEmpty()) {
            val empty = TextView(requireContext()).apply {
                text = getString(R.string.reminders_lane_empty)
                textSize = 12f
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_hint))
                // setPadding takes raw pixels, not dp.
                setPadding(8, 8, 8, 12)
            }
            container.addView(empty)
            return
        }
        val inflater = LayoutInflater.from(requireContext())
        for ((d, days) in items) {
            // Inflating with the container as parent but not attaching lets the card's layout
            // params resolve against the LinearLayout before addView.
            val card = inflater.inflate(R.layout.widget_reminder_card, container, false)
            bindCard(card, d, days)
            container.addView(card)
        }
    }

    private fun bindCard(card: View, device: Device, days: Long) {
        val endStr = device.warrantyEndDate()
        // A blank or malformed end string makes parse throw. That failure, along with the null
        // check, falls to the catch and shows "--" in both tiles.
        try {
            val d = dateFmt.parse(endStr)!!
            card.findViewById<TextView>(R.id.tv_reminder_month).text = monthFmt.format(d)
            card.findViewById<TextView>(R.id.tv_reminder_day).text = dayFmt.format(d)
        } catch (e: Exception) {
            card.findViewById<TextView>(R.id.tv_reminder_month).text = "--"
            card.findViewById<TextView>(R.id.tv_reminder_day).text = "--"
        }
        card.findViewById<TextView>(R.id.tv_reminder_title).text = device.name
        // Blank parts are skipped. Room "Kitchen" with a blank category gives "Kitchen · 到期 …",
        // and if both are blank the fallback label is used.
        val sub = listOf(device.room, device.category).filter { it.isNotBlank() }.joinToString(" · ")
        card.findViewById<TextView>(R.id.tv_reminder_subtitle).text =
            (sub.ifBlank { "家庭资产" }) + " · 到期 " + endStr
        card.findViewById<TextView>(R.id.tv_reminder_badge).text = when {
            // Negative days are negated so the string gets a positive count. For example, -3 days
            // shows as expired for 3 days.
            days < 0 -> getString(R.string.reminders_card_duration_expired, -days)
            days == 0L -> getString(R.string.reminders_days_today)
            else -> getString(R.string.reminders_card_duration_days, days.toInt())
        }

        // Each handler captures the Device as it was when this card was bound, not a fresh copy
        // from the repository.
        card.findViewById<View>(R.id.btn_reminder_extend).setOnClickListener {
            confirmExtend12Months(device)
        }
        card.findViewById<View>(R.id.btn_reminder_fill).setOnClickListener {
            startActivity(DeviceDetailEditActivity.intent(requireContext(), device.id))
        }
        card.findViewById<View>(R.id.btn_reminder_verify).setOnClickListener {
            recordVerification(device)
        }
    }

    private fun confirmExtend12Months(device: Device) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.reminders_extend_confirm_title)
            .setMessage(getString(R.string.reminders_extend_confirm_msg, device.name))
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                DeviceRepository.update(device.copy(warrantyMonths = device.warrantyMonths + 12))
                Toast.makeText(requireContext(), getString(R.string.reminders_extend_toast, device.name), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    /**
     * Adds a care log of kind 检查, dated today in yyyy-MM-dd, for this device. The device record
     * and the lanes are not changed.
     */
    private fun recordVerification(device: Device) {
        val today = dateFmt.format(System.currentTimeMillis())
        CareLogRepository.add(
            CareLog(
                deviceId = device.id,
                actionType = "检查",
                date = today,
                description = "保修预警核验：确认「${device.name}」运行与保障状态已检查"
            )
        )
        // The toast appears right after add returns, with no check of the write's outcome.
        Toast.makeText(
            requireContext(),
            getString(R.string.reminders_verify_toast, device.name),
            Toast.LENGTH_SHORT
        ).show()
    }
}
