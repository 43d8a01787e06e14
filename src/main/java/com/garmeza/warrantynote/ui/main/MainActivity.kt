/*
 * Hosts the app's four main tabs as fragments in one container and switches between them by hiding
 * and showing fragments found by tag, so each tab keeps its state while hidden. Bottom-nav
 * selections, launch intents and the public navigate helpers all go through switchTab. Values
 * meant for a tab (a room or status filter, or a device to evaluate) are stored in pending fields
 * before switching, and the tab can read and clear them through the consume methods. Follow-up
 * calls into a tab fragment are posted to the decor view so that they run after the tab-switch
 * transaction has been queued.
 */
package com.garmeza.warrantynote.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.ui.devices.DeviceDetailEditActivity
import com.garmeza.warrantynote.ui.settings.SettingsCenterActivity

class MainActivity : AppCompatActivity() {

    private lateinit var bottomNav: BottomNavigationView
    /**
     * Each of the three pending values is set by a navigate helper and cleared by its consume
     * method, so a value is handed over at most once.
     */
    private var pendingDevicesRoomFilter: String? = null
    private var pendingDevicesStatusFilter: WarrantyStatus? = null
    private var pendingEvalDeviceId: String? = null
    /**
     * Written to the saved-state bundle and read back on recreation, so switchTab's early-return
     * check still knows which tab is shown.
     */
    private var currentTabId: Int = R.id.tab_overview

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws edge to edge behind the system bars, which is why the inset listener
        // below is needed.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_main)

        bottomNav = findViewById(R.id.bottom_nav)

        // Apply only the bottom system-bar inset as padding so the nav stays
        // above the gesture bar / navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Left, top and right padding are kept as they are; only the bottom padding follows
            // the system-bar inset.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bars.bottom)
            insets
        }

        bottomNav.setOnItemSelectedListener { item ->
            switchTab(item.itemId)
            // Returning true lets the navigation view mark the tapped item as selected.
            true
        }

        // Only a fresh start builds the first tab and reads the launch intent. On recreation the
        // fragment manager restores the fragments itself, so adding them again here would create
        // duplicates.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_overview)
            bottomNav.selectedItemId = R.id.tab_overview
            handleNavIntent(intent)
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_overview)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the latest one.
        setIntent(intent)
        handleNavIntent(intent)
    }

    private fun handleNavIntent(intent: Intent?) {
        intent ?: return
        // A value of 0 means no tab was requested.
        val tabId = intent.getIntExtra(EXTRA_NAV_TAB, 0)
        val evalDeviceId = intent.getStringExtra(EXTRA_EVAL_DEVICE_ID)
        // A device id or a request for the Repairs tab goes to the evaluation route. For example,
        // a Repairs tab request with no id calls navigateToWarrantyEval(null). Both extras are
        // removed so the same intent is not acted on again.
        if (!evalDeviceId.isNullOrBlank() || tabId == R.id.tab_repairs) {
            navigateToWarrantyEval(evalDeviceId)
            intent.removeExtra(EXTRA_NAV_TAB)
            intent.removeExtra(EXTRA_EVAL_DEVICE_ID)
            return
        }
        // Tab ids that tagFor does not know are ignored, and their extra is left on the intent.
        if (tabId != 0 && tagFor(tabId) != null) {
            switchTab(tabId)
            bottomNav.selectedItemId = tabId
            intent.removeExtra(EXTRA_NAV_TAB)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        val tag = tagFor(tabId) ?: return
        val existing = supportFragmentManager.findFragmentByTag(tag)

        // Does nothing when the requested tab is already current and visible.
        if (existing != null && existing.isVisible && currentTabId == tabId) return

        val transaction = supportFragmentManager.beginTransaction()

        // Hides every tab fragment other than the target; hidden fragments stay added and keep
        // their state.
        ALL_TAGS.forEach { t ->
            val frag = supportFragmentManager.findFragmentByTag(t)
            if (frag != null && frag != existing) {
                transaction.hide(frag)
            }
        }

        // A tab's fragment is created the first time that tab is shown.
        if (existing == null) {
            val newFrag = createFragment(tabId)
            transaction.add(R.id.fragment_container, newFrag, tag)
        } else {
            transaction.show(existing)
        }

        // commitNow() runs at once, so the switchTab that selecting the nav item triggers right
        // after finds the new fragment by tag instead of adding a second one.
        transaction.commitNow()
        currentTabId = tabId
    }

    /**
     * switchTab calls this only after tagFor has returned a tag, so the error branch is reached
     * only for ids outside the four tabs.
     */
    private fun createFragment(tabId: Int): Fragment = when (tabId) {
        R.id.tab_overview -> OverviewFragment()
        R.id.tab_devices -> DevicesFragment()
        R.id.tab_reminders -> RemindersFragment()
        R.id.tab_repairs -> RepairsFragment()
        else -> error("Unknown tab id: $tabId")
    }

    private fun tagFor(tabId: Int): String? = when (tabId) {
        R.id.tab_overview -> TAG_OVERVIEW
        R.id.tab_devices -> TAG_DEVICES
        R.id.tab_reminders -> TAG_REMINDERS
        R.id.tab_repairs -> TAG_REPAIRS
        else -> null
    }

    fun openSettingsCenter() {
        startActivity(SettingsCenterActivity.intent(this))
    }

    fun openDeviceDetailOrCreate(deviceId: String?) {
        startActivity(DeviceDetailEditActivity.intent(this, deviceId))
    }

    // ── Intra-tab navigation helpers ──────────────────────────────────────────

    /** Switches to the Devices tab without filters. */
    fun navigateToDevicesTab() {
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
    }

    /** Switches to the Reminders tab. */
    fun navigateToRemindersTab() {
        switchTab(R.id.tab_reminders)
        bottomNav.selectedItemId = R.id.tab_reminders
    }

    /**
     * Switches to Devices tab and pre-applies a warranty-status filter.
     */
    fun navigateToDevicesWithStatus(status: WarrantyStatus) {
        // The filter is stored before switching so that it can be read through
        // consumePendingDevicesStatusFilter.
        pendingDevicesStatusFilter = status
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
        // If the fragment is already alive (was hidden), apply the filter after the switch.
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_DEVICES) as? DevicesFragment)
                ?.applyPendingFilters()
        }
    }

    /**
     * Switches to Devices tab and pre-applies a room filter.
     */
    fun navigateToDevicesWithRoom(room: String) {
        pendingDevicesRoomFilter = room
        switchTab(R.id.tab_devices)
        bottomNav.selectedItemId = R.id.tab_devices
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_DEVICES) as? DevicesFragment)
                ?.applyPendingFilters()
        }
    }

    /**
     * Returns the pending room and clears it; returns null if nothing is pending.
     */
    fun consumePendingDevicesRoomFilter(): String? {
        val r = pendingDevicesRoomFilter; pendingDevicesRoomFilter = null; return r
    }

    fun consumePendingDevicesStatusFilter(): WarrantyStatus? {
        val s = pendingDevicesStatusFilter; pendingDevicesStatusFilter = null; return s
    }

    /**
     * Switches to the Repairs tab and opens the warranty evaluation for the given device.
     */
    fun navigateToWarrantyEval(deviceId: String?) {
        // The id is both kept as pending and passed straight to openWarrantyEval in the posted
        // call.
        pendingEvalDeviceId = deviceId
        switchTab(R.id.tab_repairs)
        bottomNav.selectedItemId = R.id.tab_repairs
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_REPAIRS) as? RepairsFragment)
                ?.openWarrantyEval(deviceId)
        }
    }

    fun consumePendingEvalDeviceId(): String? {
        val id = pendingEvalDeviceId; pendingEvalDeviceId = null; return id
    }

    /**
     * Switches to the Repairs tab and opens the ledger create dialog.
     */
    fun navigateToRepairsAndAdd() {
        switchTab(R.id.tab_repairs)
        bottomNav.selectedItemId = R.id.tab_repairs
        // No pending value is stored here. If the Repairs fragment is not found when the post
        // runs, the safe cast gives null and nothing opens.
        window.decorView.post {
            (supportFragmentManager.findFragmentByTag(TAG_REPAIRS) as? RepairsFragment)
                ?.openLedgerCreateDialog()
        }
    }

    companion object {
        /** Tab id to switch to when the activity receives the intent. */
        const val EXTRA_NAV_TAB = "extra_nav_tab"

        /** Device id whose warranty evaluation is opened on the Repairs tab. */
        const val EXTRA_EVAL_DEVICE_ID = "extra_eval_device_id"

        private const val KEY_TAB_ID = "key_tab_id"
        private const val TAG_OVERVIEW = "tag_overview"
        private const val TAG_DEVICES = "tag_devices"
        private const val TAG_REMINDERS = "tag_reminders"
        private const val TAG_REPAIRS = "tag_repairs"
        /**
         * These tags are what switchTab hides. Adding a tab means updating this list, tagFor and
         * createFragment together.
         */
        private val ALL_TAGS = listOf(TAG_OVERVIEW, TAG_DEVICES, TAG_REMINDERS, TAG_REPAIRS)
    }
}
