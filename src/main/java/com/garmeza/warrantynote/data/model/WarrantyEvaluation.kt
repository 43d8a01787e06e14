/*
 * Holds one warranty evaluation as an immutable record: the device and quote inputs, the resulting
 * figures and verdict, and its sync status, with string constants for verdict, intensity and sync
 * values.
 */
package com.garmeza.warrantynote.data.model

import java.util.UUID

/**
 * Each instance built without an id or createdAt gets a fresh random UUID and the current clock
 * time, so two default instances still differ in id.
 */
data class WarrantyEvaluation(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String? = null,
    val deviceName: String = "",
    val category: String = "",
    val purchasePrice: Double = 0.0,
    val usedMonths: Int = 0,
    val currentWarrantyMonths: Int = 0,
    val extendYears: Int = 1,
    val quotePrice: Double = 0.0,
    val usageIntensity: String = INTENSITY_MEDIUM,
    val estimatedResidualValue: Double = 0.0,
    val riskExposure: Double = 0.0,
    val feeToResidualRatio: Double = 0.0,
    val maxRecommendedQuote: Double = 0.0,
    val verdict: String = VERDICT_CONSIDER,
    val reasons: List<String> = emptyList(),
    val syncState: String = SYNC_PENDING,
    val syncReceiptId: String = "",
    val syncedAt: Long = 0L,
    val adopted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * verdict, usageIntensity and syncState are plain Strings, so nothing limits them to these
     * constants; defaults are CONSIDER, MEDIUM and PENDING.
     */
    companion object {
        const val VERDICT_STRONGLY_RECOMMEND = "STRONGLY_RECOMMEND"
        const val VERDICT_CONSIDER = "CONSIDER"
        const val VERDICT_NOT_RECOMMEND = "NOT_RECOMMEND"

        const val INTENSITY_LIGHT = "LIGHT"
        const val INTENSITY_MEDIUM = "MEDIUM"
        const val INTENSITY_HIGH = "HIGH"

        const val SYNC_PENDING = "PENDING"
        const val SYNC_SYNCED = "SYNCED"
    }
}
