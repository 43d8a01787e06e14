/*
 * One care action (cleaning, upkeep, check…), for a device or, with a null deviceId, the home in
 * general.
 */
package com.garmeza.warrantynote.data.model

import java.util.UUID

data class CareLog(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String? = null,
    val operator: String = "我",
    val actionType: String = "清洁",
    val date: String = "",
    val description: String = "",
    val note: String = "",
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        val ACTION_TYPES = listOf("清洁", "保养", "检查", "更换部件", "断电封存")
    }
}
