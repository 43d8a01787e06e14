/*
 * Drives each job through its real screens with Robolectric. Before each test the device, repair,
 * care log and evaluation repositories are emptied and the tags are reset. Tests build activities
 * with setup(), click views and flush the main looper, then assert on repository contents, toasts,
 * dialogs or view text. addDevice places a 12-month warranty a chosen number of days from its end,
 * and confirmLatestDialog presses the positive button of the dialog that opened last.
 */
package com.garmeza.warrantynote

import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyEvaluation
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.data.repo.WarrantyEvalRepository
import com.garmeza.warrantynote.ui.devices.DeviceDetailEditActivity
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.ui.settings.SettingsCenterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Each job of the app, driven through its own screens as the running app joins them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {

    @Before
    fun clear() {
        // The repositories are objects whose lists outlive a single test, so each test starts from
        // empty lists and the default tags. Each clearAll writes the empty list to storage and
        // calls its listeners.
        DeviceRepository.clearAll()
        RepairRepository.clearAll()
        CareLogRepository.clearAll()
        WarrantyEvalRepository.clearAll()
        TagRepository.resetToDefaults(RuntimeEnvironment.getApplication())
    }

    @Test
    fun deviceDetailRefusesNoNameThenCreatesEditsAndDeletes() {
        var screen = Robolectric.buildActivity(DeviceDetailEditActivity::class.java).setup().get()
        // Saving with no name must stop at a toast, with the screen left open and nothing stored.
        screen.findViewById<View>(R.id.btn_save_device).performClick()
        assertEquals("请填写设备名称", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.et_name).setText("洗衣机")
        // The first room and category chips are the first defaults, 客厅 and 大家电, because the tags
        // were reset before the test.
        screen.findViewById<ViewGroup>(R.id.form_room_chips).getChildAt(0).performClick()
        screen.findViewById<ViewGroup>(R.id.form_cat_chips).getChildAt(0).performClick()
        // The date is written straight into its text view, skipping the date picker. The saved end
        // date shows that the screen reads it from there.
        screen.findViewById<TextView>(R.id.tv_purchase_date).text = "2020-01-01"
        screen.findViewById<EditText>(R.id.et_warranty).setText("24")
        screen.findViewById<EditText>(R.id.et_price).setText("1999.5")
        screen.findViewById<View>(R.id.btn_save_device).performClick()
        assertTrue(screen.isFinishing)
        val saved = DeviceRepository.getAll().single()
        // warrantyEndDate adds the 24 typed months to the typed purchase date.
        assertEquals(listOf("客厅", "大家电", "2022-01-01"), listOf(saved.room, saved.category, saved.warrantyEndDate()))

        // Saving an edit unchanged keeps the price, also where the locale writes a decimal comma.
        Locale.setDefault(Locale.GERMANY)
        screen = Robolectric.buildActivity(DeviceDetailEditActivity::class.java,
            DeviceDetailEditActivity.intent(RuntimeEnvironment.getApplication(), saved.id)).setup().get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.card_detail_summary).visibility)
        screen.findViewById<View>(R.id.btn_save_device).performClick()
        assertEquals(1999.5, DeviceRepository.findById(saved.id)!!.price, 0.0)
        screen = Robolectric.buildActivity(DeviceDetailEditActivity::class.java,
            DeviceDetailEditActivity.intent(RuntimeEnvironment.getApplication(), saved.id)).setup().get()
        // Delete asks first, and the device is only gone after the dialog's positive button is
        // pressed.
        screen.findViewById<View>(R.id.btn_delete_device).performClick()
        confirmLatestDialog()
        assertTrue(DeviceRepository.getAll().isEmpty())
    }

    @Test
    fun deviceDetailQuickLogsWriteCareAndRepair() {
        val device = addDevice("空调", daysLeft = 100)
        val screen = Robolectric.buildActivity(DeviceDetailEditActivity::class.java,
            DeviceDetailEditActivity.intent(RuntimeEnvironment.getApplication(), device.id)).setup().get()
        // The quick-care menu is opened twice, picking item 0 and then item 1. The asserts show
        // that item 0 writes one care log for this device and item 1 writes one repair named after
        // it.
        for (which in 0..1) {
            screen.findViewById<View>(R.id.btn_quick_care).performClick()
            (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.let {
                it.performItemClick(it, which, which.toLong())
            }
        }
        assertEquals(device.id, CareLogRepository.getAll().single().deviceId)
        assertEquals("空调 报修排查记录", RepairRepository.getAll().single().faultDesc)
    }

    @Test
    fun devicesTabSearchesAndFiltersByRoom() {
        addDevice("冰箱", daysLeft = 200, room = "厨房")
        addDevice("电视", daysLeft = 200, room = "客厅")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigateToDevicesWithRoom("厨房")
        // Flushing the main looper runs the pending navigation and fragment work, so the tab's
        // view exists when the tab is found by its tag.
        ShadowLooper.idleMainLooper()
        val root = tab(main, "tag_devices").requireView()
        val list = root.findViewById<RecyclerView>(R.id.rv_devices)
        assertEquals(2, list.adapter!!.itemCount)
        root.findViewById<View>(R.id.ll_room_filter_bar).let { (it as ViewGroup).getChildAt(0).performClick() }
        root.findViewById<EditText>(R.id.et_search).setText("电视")
        assertEquals(2, list.adapter!!.itemCount)
        root.findViewById<EditText>(R.id.et_search).setText("洗碗机")
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.card_empty).visibility)
    }

    @Test
    fun remindersExtendAndVerify() {
        // 10 days left is within the 30-day window, so the device's card is expected first in the
        // urgent lane.
        val device = addDevice("热水器", daysLeft = 10)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigateToRemindersTab()
        ShadowLooper.idleMainLooper()
        val root = tab(main, "tag_reminders").requireView()
        val lane = root.findViewById<ViewGroup>(R.id.ll_lane_urgent)
        val card = lane.getChildAt(0)
        // Verify logs a care entry of type 检查 without a dialog.
        card.findViewById<View>(R.id.btn_reminder_verify).performClick()
        assertEquals("检查", CareLogRepository.getAll().single().actionType)
        // Extend needs confirmation. It raises the warranty from 12 to 24 months, which moves the
        // end a year past the 10 days left, so the urgent count drops to 0.
        card.findViewById<View>(R.id.btn_reminder_extend).performClick()
        confirmLatestDialog()
        assertEquals(24, DeviceRepository.findById(device.id)!!.warrantyMonths)
        assertEquals("0", root.findViewById<TextView>(R.id.tv_count_urgent).text.toString())
    }

    @Test
    fun evaluationSavesSyncsAndAdopts() {
        // 40 days left and a price of 5000, with a quote of 300 typed below, must give the
        // strongly-recommend verdict.
        val device = addDevice("冰箱", daysLeft = 40, price = 5000.0)
        // Starting with the evaluation extra opens the repairs tab with that device already
        // linked, as the button text shows.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra(MainActivity.EXTRA_EVAL_DEVICE_ID, device.id)).setup().get()
        ShadowLooper.idleMainLooper()
        val root = tab(main, "tag_repairs").requireView()
        assertEquals("已关联：冰箱", root.findViewById<TextView>(R.id.btn_eval_pick_device).text.toString())
        root.findViewById<EditText>(R.id.et_eval_quote).setText("300")
        root.findViewById<View>(R.id.btn_eval_submit).performClick()
        assertEquals(WarrantyEvaluation.VERDICT_STRONGLY_RECOMMEND, WarrantyEvalRepository.getAll().single().verdict)
        // Syncing finishes after the click returns, so the test polls for up to five seconds,
        // sleeping 50 ms and flushing the main looper each round. If time runs out, the loop just
        // ends and the asserts below decide.
        val deadline = System.currentTimeMillis() + 5000
        while (WarrantyEvalRepository.getAll().single().syncState != WarrantyEvaluation.SYNC_SYNCED &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        assertTrue(root.findViewById<TextView>(R.id.tv_eval_sync_status).text.contains("EVL-"))
        // Adopting sets the device's warranty to 24 months and marks the evaluation adopted.
        root.findViewById<View>(R.id.btn_eval_adopt).performClick()
        assertEquals(24, DeviceRepository.findById(device.id)!!.warrantyMonths)
        assertTrue(WarrantyEvalRepository.getAll().single().adopted)
    }

    @Test
    fun ledgerDialogRefusesMissingDescriptionThenAddsRepair() {
        addDevice("烤箱", daysLeft = 300)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.navigateToRepairsAndAdd()
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The empty form is refused with a toast and the dialog stays usable, since the same
        // dialog is filled in and confirmed next.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("请填写描述", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<EditText>(R.id.et_dlg_cost).setText("120")
        dialog.findViewById<EditText>(R.id.et_dlg_desc).setText("不加热")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(120.0, RepairRepository.getAll().single().cost, 0.0)
        val root = tab(main, "tag_repairs").requireView()
        assertEquals("¥120", root.findViewById<TextView>(R.id.tv_ledger_total_cost).text.toString())

        // Saving an edit unchanged keeps the cost, also where the locale writes a decimal comma.
        Locale.setDefault(Locale.GERMANY)
        root.findViewById<View>(R.id.btn_repair_edit).performClick()
        // Flushing the looper lets the edit dialog open before it is fetched as the latest one.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(120.0, RepairRepository.getAll().single().cost, 0.0)
    }

    @Test
    fun settingsTagsExportAndClear() {
        addDevice("电视", daysLeft = 5)
        val screen = Robolectric.buildActivity(SettingsCenterActivity::class.java).setup().get()
        val rooms = screen.findViewById<ViewGroup>(R.id.flex_rooms)
        screen.findViewById<EditText>(R.id.et_room_input).setText("客厅")
        screen.findViewById<View>(R.id.btn_room_add).performClick()
        // An existing name is refused with a toast. The new 书房 then makes six chips: the five
        // defaults plus one.
        assertEquals("房间已存在", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.et_room_input).setText("书房")
        screen.findViewById<View>(R.id.btn_room_add).performClick()
        assertEquals(6, rooms.childCount)
        // Closing chip 0, the default 客厅, leaves it in place, while chip 5, the added 书房, is
        // removed. The rooms are then back to the five defaults.
        rooms.getChildAt(0).findViewById<View>(R.id.iv_chip_close).performClick()
        rooms.getChildAt(5).findViewById<View>(R.id.iv_chip_close).performClick()
        assertEquals(TagRepository.getRooms(), listOf("客厅", "厨房", "卧室", "卫生间", "阳台"))

        screen.findViewById<View>(R.id.btn_export).performClick()
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // Export copies a reminder list to the clipboard. The device 5 days from expiry appears as
        // entry 1 with its end date, its name and the days left.
        assertTrue(clip.getItemAt(0).text.contains("[1] ${date(5)}  电视  保修到期（5 天后）"))

        screen.findViewById<View>(R.id.btn_clear).performClick()
        confirmLatestDialog()
        assertTrue(DeviceRepository.getAll().isEmpty())
    }

    /**
     * A dialog may be either the platform or the AppCompat AlertDialog, and both take the same
     * positive-button constant. After the click the looper is flushed, so any work the handler
     * posted has run.
     */
    private fun confirmLatestDialog() {
        val dialog = ShadowDialog.getLatestDialog()
        val ok = if (dialog is AlertDialog) dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        else (dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        ok.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The !! fails the test when no fragment with that tag has been added.
     */
    private fun tab(main: MainActivity, tag: String): Fragment =
        main.supportFragmentManager.findFragmentByTag(tag)!!

    /** A 12-month warranty that ends daysLeft days from today. */
    private fun addDevice(name: String, daysLeft: Int, room: String = "客厅", price: Double = -1.0): Device {
        // Going daysLeft days ahead and then a year back makes the 12 warranty months end exactly
        // daysLeft days from today.
        val purchase = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysLeft); add(Calendar.YEAR, -1) }
        val device = Device(name = name, room = room, category = "大家电", price = price, warrantyMonths = 12,
            purchaseDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(purchase.time))
        DeviceRepository.add(device)
        return device
    }

    private fun date(daysFromToday: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysFromToday) }.time)
}
