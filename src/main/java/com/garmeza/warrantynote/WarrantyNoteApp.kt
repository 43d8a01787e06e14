/*
 * Initializes the app at process start in a set order: MMKVStore first, since DeviceRepository,
 * CareLogRepository and TagRepository read their saved lists from it in init, then the network
 * client, then the repositories.
 */
package com.garmeza.warrantynote

import android.app.Application
import android.content.pm.ApplicationInfo
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.data.repo.WarrantyEvalRepository
import com.garmeza.warrantynote.net.api.ApiConfig
import com.garmeza.warrantynote.net.http.NetworkManager
import com.garmeza.warrantynote.util.MMKVStore

/** 启动时依次初始化存储、网络层与各仓库。 */
class WarrantyNoteApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // A debuggable build picks the base URL and turns on request logging.
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        MMKVStore.init(this)
        NetworkManager.init(this, ApiConfig.currentBaseUrl(debuggable), enableLog = debuggable)
        DeviceRepository.init(this)
        RepairRepository.init(this)
        CareLogRepository.init(this)
        WarrantyEvalRepository.init(this)
        TagRepository.init(this)
    }
}
