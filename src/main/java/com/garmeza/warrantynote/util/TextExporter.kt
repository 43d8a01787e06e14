/*
 * Builds one plain-text report covering every stored device, repair, care log and
 * extended-warranty evaluation. export reads each list once from its repository. It derives expiry
 * reminders from the devices through buildReminders, which uses humanizedDuration for the
 * remaining-time text. It then writes a header of counts followed by five sections in fixed order,
 * using a placeholder for blank fields. The two SimpleDateFormat instances are object-level state
 * shared by every call.
 */
package com.garmeza.warrantynote.util

import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyEvaluation
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.WarrantyEvalRepository
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 纯文本导出：设备档案、维修工单、提醒列表（按到期排序）、养护记录与延保评估摘要。
 */
object TextExporter {

    /**
     * exportDateFmt stamps the export time to the minute. dateFmt parses and formats day-only
     * dates for the reminder arithmetic.
     */
    private val exportDateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    /** 提醒项：到期日期、设备名称、剩余时长文本与排序键 */
    private data class ReminderItem(
        val expiryDate: String,
        val deviceName: String,
        val durationText: String,
        val sortKey: String
    )

    /** 由各设备的保修到期日期生成提醒，按到期时间排序 */
    private fun buildReminders(devices: List<Device>): List<ReminderItem> {
        return devices.asSequence()
            .mapNotNull { d ->
                val end = d.warrantyEndDate()
                // Devices whose end date is blank are skipped, as are those whose date does not
                // parse (the catch and the elvis below), so reminders can be fewer than devices.
                if (end.isBlank()) return@mapNotNull null
                val endDate = try {
                    dateFmt.parse(end)
                } catch (e: ParseException) {
                    null
                } ?: return@mapNotNull null
                // Today is formatted and reparsed to drop the time of day, so both dates sit at
                // midnight. For example, an end date two days ahead gives 172800000 ms, divided by
                // 86400000, which is 2, shown as "2 天后".
                val today = dateFmt.parse(dateFmt.format(Date())) ?: Date()
                val durText = humanizedDuration((endDate.time - today.time) / (24L * 60 * 60 * 1000))
                ReminderItem(
                    expiryDate = end,
                    deviceName = d.name,
                    durationText = durText,
                    sortKey = end  // "yyyy-MM-dd" 字符串天然字典序 = 时间序
                )
            }
            .sortedBy { it.sortKey }
            .toList()
    }

    /**
     * Zero or negative days read as overdue, and the value is negated, so 0 prints "已过期 0 天".
     * Months are counted as 30 days. For example, 45 gives 1 month, 365 gives "12 个月后", and 400
     * gives 13 months, shown as 1 year 1 month.
     */
    private fun humanizedDuration(days: Long): String {
        return when {
            days <= 0 -> "已过期 ${-days} 天"
            days <= 30 -> "${days} 天后"
            days <= 365 -> {
                val months = (days / 30).toInt()
                "${months} 个月后"
            }
            else -> {
                val totalMonths = (days / 30).toInt()
                val years = totalMonths / 12
                val remaining = totalMonths % 12
                "${years} 年 ${remaining} 个月后"
            }
        }
    }

    /**
     * The four lists are snapshots taken at the start. Repair and care-log rows still call
     * DeviceRepository.findById per row to resolve names.
     */
    fun export(): String {
        val devices = DeviceRepository.getAll()
        val repairs = RepairRepository.getAll()
        val careLogs = CareLogRepository.getAll()
        val evaluations = WarrantyEvalRepository.getAll()
        val reminders = buildReminders(devices)

        return buildString {
            appendLine("恒信家电质保 — 数据导出")
            appendLine("导出时间：${exportDateFmt.format(Date())}")
            appendLine("设备总数：${devices.size}")
            appendLine("维修工单：${repairs.size}")
            appendLine("养护记录：${careLogs.size}")
            appendLine("延保评估：${evaluations.size}")
            appendLine("提醒项数：${reminders.size}")
            appendLine()

            appendLine("=================== 设备档案（${devices.size} 台）===================")
            if (devices.isEmpty()) {
                appendLine("（无）")
            } else {
                devices.forEachIndexed { idx, d ->
                    val n = idx + 1
                    appendLine("[$n] ${d.name.ifBlank { "（未命名）" }}")
                    appendLine("    品牌：${d.brand.ifBlank { "（无）" }}")
                    appendLine("    型号：${d.model.ifBlank { "（无）" }}")
                    appendLine("    序列号：${d.serial.ifBlank { "（无）" }}")
                    appendLine("    购买日期：${d.purchaseDate.ifBlank { "（无）" }}")
                    // A warranty of zero or fewer months prints the placeholder instead of a
                    // count.
                    appendLine("    保修期：${if (d.warrantyMonths > 0) "${d.warrantyMonths} 个月" else "（无）"}")
                    appendLine("    到期日期：${d.warrantyEndDate().ifBlank { "（无）" }}")
                    appendLine("    房间：${d.room.ifBlank { "（无）" }}")
                    appendLine("    品类：${d.category.ifBlank { "（无）" }}")
                    // A negative price means no price was recorded. Zero and above prints with two
                    // decimals.
                    appendLine("    购买价：${if (d.price >= 0) "¥%.2f".format(Locale.getDefault(), d.price) else "（无）"}")
                    appendLine("    备注：${d.note.ifBlank { "（无）" }}")
                    appendLine()
                }
            }

            appendLine("=================== 维修工单（${repairs.size} 条）===================")
            if (repairs.isEmpty()) {
                appendLine("（无）")
            } else {
                repairs.forEachIndexed { idx, r ->
                    val n = idx + 1
                    // If findById returns null, the repair is shown as belonging to a deleted
                    // device.
                    val device = DeviceRepository.findById(r.deviceId)
                    val deviceName = device?.name ?: "（已删除设备）"
                    appendLine("[$n] 关联设备：$deviceName")
                    appendLine("    维修日期：${r.repairDate.ifBlank { "（无）" }}")
                    appendLine("    状态：${r.status.ifBlank { "（无）" }}")
                    // Cost has no blank or negative check and always prints with two decimals.
                    appendLine("    费用：¥%.2f".format(Locale.getDefault(), r.cost))
                    appendLine("    故障描述：${r.faultDesc.ifBlank { "（无）" }}")
                    appendLine("    处理结果：${r.result.ifBlank { "（无）" }}")
                    appendLine("    服务商：${r.serviceProvider.ifBlank { "（无）" }}")
                    appendLine()
                }
            }

            appendLine("=================== 提醒列表（按到期排序）===================")
            if (reminders.isEmpty()) {
                appendLine("（无）")
            } else {
                reminders.forEachIndexed { idx, r ->
                    val n = idx + 1
                    appendLine("[$n] ${r.expiryDate}  ${r.deviceName}  保修到期（${r.durationText}）")
                }
            }

            // Reminder rows add no trailing blank line, so this line separates the reminder
            // section from the care-log section.
            appendLine()
            appendLine("=================== 养护记录（${careLogs.size} 条）===================")
            if (careLogs.isEmpty()) {
                appendLine("（无）")
            } else {
                careLogs.forEachIndexed { idx, c ->
                    val n = idx + 1
                    // A null deviceId and a deviceId whose device no longer exists both fall
                    // through to "通用养护".
                    val deviceName = c.deviceId?.let { DeviceRepository.findById(it)?.name } ?: "通用养护"
                    appendLine("[$n] ${c.date.ifBlank { "（无日期）" }} · ${c.actionType} · $deviceName")
                    appendLine("    内容：${c.description.ifBlank { "（无）" }}")
                    // A blank operator is shown as "我" rather than the usual placeholder.
                    appendLine("    操作人：${c.operator.ifBlank { "我" }}")
                }
            }

            appendLine()
            appendLine("=================== 延保评估摘要（${evaluations.size} 条）===================")
            if (evaluations.isEmpty()) {
                appendLine("（无）")
            } else {
                evaluations.forEachIndexed { idx, e ->
                    val n = idx + 1
                    // Any verdict other than the two known strings, including an empty one, reads
                    // as not recommended.
                    val verdictText = when (e.verdict) {
                        WarrantyEvaluation.VERDICT_STRONGLY_RECOMMEND -> "强烈建议延保"
                        WarrantyEvaluation.VERDICT_CONSIDER -> "酌情考虑"
                        else -> "不建议购买"
                    }
                    appendLine("[$n] ${e.deviceName}（${e.category}）")
                    // "%.0f" rounds the quote and the residual value to whole yuan.
                    appendLine("    延保年限：${e.extendYears} 年 · 报价：¥${"%.0f".format(Locale.getDefault(), e.quotePrice)} · 估算残值：¥${"%.0f".format(Locale.getDefault(), e.estimatedResidualValue)}")
                    // A blank receipt id shows as pending sync. The adopted note is appended only
                    // when adopted is true.
                    appendLine("    评估结论：$verdictText · 回执：${e.syncReceiptId.ifBlank { "待同步" }}${if (e.adopted) " · 已采纳并写回档案" else ""}")
                }
            }
        }
    }
}
