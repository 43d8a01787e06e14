package com.garmeza.warrantynote.data.repo

import com.garmeza.warrantynote.data.model.Device

/**
 * 设备档案存储（内存 + MMKV JSON 持久化）
 */
object DeviceRepository : JsonListRepository<Device>("devices_json_v1", Device::class.java, { it.id })
