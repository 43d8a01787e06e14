/*
 * One household appliance: its identity, purchase, warranty length, room, category, price (-1 when
 * not priced) and filter cycle, with the warranty arithmetic that the screens and the export read.
 */
package com.garmeza.warrantynote.data.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

data class Device(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val brand: String = "",
    val model: String = "",
    val serial: String = "",
    val purchaseDate: String = "",
    val warrantyMonths: Int = 0,
    val room: String = "",
    val category: String = "",
    val price: Double = -1.0,
    val note: String = "",
    val filterCycleDays: Int = 0,
) {
    /** 购买日期 + 保修月数，"yyyy-MM-dd"；日期缺失、无法解析或保修月数 ≤ 0 时为空串。 */
    fun warrantyEndDate(): String = endCalendar()?.let { dateFormat().format(it.time) } ?: ""

    /** 距到期的天数，今天到期为 0，已过期为负；无到期日时为 null。 */
    fun daysUntilExpiry(): Long? {
        // The end is the purchase day at local midnight plus the warranty months. Today is cut to
        // local midnight by formatting the clock as a date and parsing it back, so both ends are
        // whole days.
        val endMs = endCalendar()?.timeInMillis ?: return null
        val todayMs = dateFormat().run { parse(format(System.currentTimeMillis())) }?.time ?: return null
        // Rounding instead of truncating stops a day shortened to 23 hours by daylight saving from
        // counting one less. An end two days ahead gives 2.
        return Math.round((endMs - todayMs) / 86_400_000.0)
    }

    fun warrantyStatus(): WarrantyStatus {
        val days = daysUntilExpiry() ?: return WarrantyStatus.UNKNOWN
        return when {
            // Expiring today (0 days) already counts as expired. From 1 to 30 days is expiring
            // soon, so 30 is soon and 31 is active.
            days <= 0 -> WarrantyStatus.EXPIRED
            days <= EXPIRING_SOON_DAYS -> WarrantyStatus.EXPIRING_SOON
            else -> WarrantyStatus.ACTIVE
        }
    }

    /**
     * The %.0f format rounds half up and drops the decimals, so 1999.5 shows as ¥2000. Any
     * negative price reads 未标价.
     */
    fun priceTagText(): String =
        if (price >= 0) String.format(Locale.getDefault(), "¥%.0f", price) else "未标价"

    /** 购买至今的整月数；无购买日期或日期在将来时为 0。 */
    fun usedMonthsSincePurchase(): Int {
        val start = purchaseCalendar() ?: return 0
        val now = Calendar.getInstance()
        var months = (now.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 +
            now.get(Calendar.MONTH) - start.get(Calendar.MONTH)
        // Takes one month off when today's day of month hasn't reached the purchase day: bought on
        // the 20th and checked two calendar months later on the 10th gives 1.
        if (now.get(Calendar.DAY_OF_MONTH) < start.get(Calendar.DAY_OF_MONTH)) months--
        return months.coerceAtLeast(0)
    }

    private fun endCalendar(): Calendar? {
        if (warrantyMonths <= 0) return null
        return purchaseCalendar()?.apply { add(Calendar.MONTH, warrantyMonths) }
    }

    private fun purchaseCalendar(): Calendar? {
        if (purchaseDate.isBlank()) return null
        // The formatter is strict, so a day that doesn't exist, such as month 02 day 30, throws.
        // The device then counts as having no purchase date.
        val date = try {
            dateFormat().parse(purchaseDate.trim())
        } catch (e: Exception) {
            null
        } ?: return null
        return Calendar.getInstance().apply { time = date }
    }

    private fun dateFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { isLenient = false }

    companion object {
        const val EXPIRING_SOON_DAYS = 30
    }
}
