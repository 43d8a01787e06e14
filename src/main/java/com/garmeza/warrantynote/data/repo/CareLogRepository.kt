package com.garmeza.warrantynote.data.repo

import com.garmeza.warrantynote.data.model.CareLog

/**
 * 养护记录存储（内存 + MMKV JSON 持久化）
 */
object CareLogRepository : JsonListRepository<CareLog>("care_logs_json_v1", CareLog::class.java, { it.id })
