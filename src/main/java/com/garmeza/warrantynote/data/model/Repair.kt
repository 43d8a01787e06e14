/*
 * One repair order of a device, with its status as one of STATUSES.
 */
package com.garmeza.warrantynote.data.model

import java.util.UUID

data class Repair(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String = "",
    val repairDate: String = "",
    val cost: Double = 0.0,
    val faultDesc: String = "",
    val result: String = "",
    val serviceProvider: String = "",
    val status: String = "待处理",
    val createdAt: Long = System.currentTimeMillis(),
) {
    companion object {
        val STATUSES = listOf("待处理", "维修中", "已完成", "已取消")
    }
}
