/*
 * Checks that MainActivity opens on the overview tab as its only fragment, counting one expired
 * device. It then checks that choosing the devices tab in the bottom navigation shows
 * DevicesFragment with a count of one.
 */
package com.garmeza.warrantynote

import android.widget.TextView
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.ui.main.DevicesFragment
import com.garmeza.warrantynote.ui.main.MainActivity
import com.garmeza.warrantynote.ui.main.OverviewFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnOverviewAndSwitchesTabs() {
        DeviceRepository.clearAll()
        // Bought in 2000 with a 12-month warranty, the device is long expired, so the overview's
        // expired count reads 1.
        DeviceRepository.add(Device(name = "冰箱", purchaseDate = "2000-01-01", warrantyMonths = 12, category = "大家电"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.fragments.single() is OverviewFragment)
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_stat_expired).text.toString())

        activity.findViewById<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.tab_devices
        // Flushing the main looper lets the tab switch's fragment transaction run before the
        // fragments are read.
        ShadowLooper.idleMainLooper()
        val devices = activity.supportFragmentManager.fragments.first { it is DevicesFragment }
        assertTrue(devices.isVisible)
        assertEquals("共 1 台设备", devices.requireView().findViewById<TextView>(R.id.tv_device_count).text.toString())
    }
}
