/*
 * Scores whether a paid extended warranty is worth its quoted price for an appliance. evaluate
 * clamps the raw inputs and looks up a category profile. It estimates residual value, scales a
 * yearly risk rate by usage, age and extension length to get a risk exposure, and derives a
 * recommended quote cap from that. determineVerdict and buildReasons then turn those figures into
 * a verdict and explanation lines, and everything is packed into a WarrantyEvaluation marked
 * PENDING. The object holds only fixed lookup tables, so calls share no changing state.
 */
package com.garmeza.warrantynote.domain

import com.garmeza.warrantynote.data.model.WarrantyEvaluation
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt

object ExtendedWarrantyEngine {
    data class EvaluationInput(
        val deviceId: String? = null,
        val deviceName: String = "",
        val category: String = "",
        val purchasePrice: Double = 0.0,
        val usedMonths: Int = 0,
        val currentWarrantyMonths: Int = 0,
        val extendYears: Int = 1,
        val quotePrice: Double = 0.0,
        val usageIntensity: String = WarrantyEvaluation.INTENSITY_MEDIUM
    )

    /**
     * All rates are yearly fractions; the floor ratio is the lowest share of the purchase price
     * that the residual value may fall to.
     */
    private data class CategoryProfile(
        val annualDepreciationRate: Double,
        val baseAnnualRiskRate: Double,
        val floorResidualRatio: Double
    )

    private val categoryProfiles = mapOf(
        "大家电" to CategoryProfile(0.14, 0.090, 0.18),
        "厨电" to CategoryProfile(0.17, 0.110, 0.15),
        "空气水暖" to CategoryProfile(0.16, 0.110, 0.16),
        "清洁护理" to CategoryProfile(0.23, 0.130, 0.12),
        "影音数码" to CategoryProfile(0.22, 0.080, 0.12)
    )
    /**
     * Used for any category that matches no key after trimming, blank ones included.
     */
    private val defaultProfile = CategoryProfile(0.18, 0.100, 0.15)

    /**
     * Compounds yearly depreciation over fractional years and keeps the floor. Example: 大家电, 5000,
     * 24 months gives 5000 × 0.86² = 3698, above the floor of 900, so 3698.0. Negative months
     * count as zero, which returns the full price.
     */
    fun estimateResidualValue(category: String, purchasePrice: Double, usedMonths: Int): Double {
        if (purchasePrice <= 0) return 0.0
        val profile = resolveProfile(category)
        val years = usedMonths.coerceAtLeast(0) / 12.0
        val modeled = purchasePrice * (1.0 - profile.annualDepreciationRate).pow(years)
        val floor = purchasePrice * profile.floorResidualRatio
        return round2(maxOf(floor, modeled))
    }

    fun evaluate(input: EvaluationInput): WarrantyEvaluation {
        val safePrice = input.purchasePrice.coerceAtLeast(0.0)
        val safeMonths = input.usedMonths.coerceAtLeast(0)
        val safeCurrentMonths = input.currentWarrantyMonths.coerceAtLeast(0)
        // An extension of 0 years becomes 1, and 10 years becomes 5.
        val safeExtendYears = input.extendYears.coerceIn(1, 5)
        val safeQuote = input.quotePrice.coerceAtLeast(0.0)
        val intensity = normalizeIntensity(input.usageIntensity)

        val profile = resolveProfile(input.category)
        val residual = estimateResidualValue(input.category, safePrice, safeMonths)

        val intensityFactor = when (intensity) {
            WarrantyEvaluation.INTENSITY_LIGHT -> 0.78
            WarrantyEvaluation.INTENSITY_HIGH -> 1.38
            else -> 1.0
        }
        // Adds 0.18 per year of use, capped at +0.90 after five years, so the factor stays between
        // 1.0 and 1.9.
        val agingFactor = 1.0 + minOf((safeMonths / 12.0) * 0.18, 0.90)
        // Two years is set explicitly to 1.82, while the formula gives 3 → 2.56 and 5 → 4.12.
        val extendFactor = when (safeExtendYears) {
            1 -> 1.0
            2 -> 1.82
            else -> 1.0 + (safeExtendYears - 1) * 0.78
        }

        // Continuing the example at MEDIUM for 1 year: 3698 × 0.09 × 1.0 × 1.36 × 1.0 ≈ 452.64.
        // That is under the 90% cap of 3328.2, so riskExposure is 452.64 and maxRecommendedQuote
        // is min(362.11, 1294.3) = 362.11.
        val expectedRiskExposure = residual * profile.baseAnnualRiskRate * intensityFactor * agingFactor * extendFactor
        val riskExposure = if (safePrice <= 0) 0.0 else round2(minOf(expectedRiskExposure, residual * 0.9))
        val maxRecommendedQuote = if (residual <= 0) 0.0 else round2(minOf(riskExposure * 0.8, residual * 0.35))
        // When the residual is zero, any positive quote is treated as 100% of the residual.
        val feeToResidualRatio = if (residual > 0) round4(safeQuote / residual) else if (safeQuote > 0) 1.0 else 0.0

        val verdict = determineVerdict(
            safePrice = safePrice,
            residual = residual,
            safeQuote = safeQuote,
            riskExposure = riskExposure,
            maxRecommendedQuote = maxRecommendedQuote,
            feeToResidualRatio = feeToResidualRatio
        )

        // A blank category uses the default profile, so both the reasons text and the stored
        // category call it 综合品类.
        val reasons = buildReasons(
            category = input.category.ifBlank { "综合品类" },
            safePrice = safePrice,
            safeMonths = safeMonths,
            safeExtendYears = safeExtendYears,
            safeQuote = safeQuote,
            intensity = intensity,
            residual = residual,
            riskExposure = riskExposure,
            maxRecommendedQuote = maxRecommendedQuote,
            feeToResidualRatio = feeToResidualRatio,
            verdict = verdict
        )

        return WarrantyEvaluation(
            deviceId = input.deviceId,
            deviceName = input.deviceName.trim().ifBlank { "未命名家电" },
            category = input.category.trim().ifBlank { "综合品类" },
            purchasePrice = round2(safePrice),
            usedMonths = safeMonths,
            currentWarrantyMonths = safeCurrentMonths,
            extendYears = safeExtendYears,
            quotePrice = round2(safeQuote),
            usageIntensity = intensity,
            estimatedResidualValue = residual,
            riskExposure = riskExposure,
            feeToResidualRatio = feeToResidualRatio,
            maxRecommendedQuote = maxRecommendedQuote,
            verdict = verdict,
            reasons = reasons
        )
    }

    /**
     * Tiers are checked from strictest to loosest. With a cap of 362.11 and a residual of 3698, a
     * quote of 300 passes all three strong tests. A quote of 400 fails the 325.90 limit but fits
     * 452.64 with a ratio near 0.108, so it gets CONSIDER.
     */
    private fun determineVerdict(
        safePrice: Double,
        residual: Double,
        safeQuote: Double,
        riskExposure: Double,
        maxRecommendedQuote: Double,
        feeToResidualRatio: Double
    ): String {
        if (safePrice <= 0 || residual <= 0) return WarrantyEvaluation.VERDICT_NOT_RECOMMEND
        if (safeQuote <= maxRecommendedQuote * 0.90 && feeToResidualRatio <= 0.22 && riskExposure >= safeQuote * 1.15) {
            return WarrantyEvaluation.VERDICT_STRONGLY_RECOMMEND
        }
        if (safeQuote <= maxRecommendedQuote * 1.25 && feeToResidualRatio <= 0.38) {
            return WarrantyEvaluation.VERDICT_CONSIDER
        }
        return WarrantyEvaluation.VERDICT_NOT_RECOMMEND
    }

    private fun buildReasons(
        category: String,
        safePrice: Double,
        safeMonths: Int,
        safeExtendYears: Int,
        safeQuote: Double,
        intensity: String,
        residual: Double,
        riskExposure: Double,
        maxRecommendedQuote: Double,
        feeToResidualRatio: Double,
        verdict: String
    ): List<String> {
        // Without a price only these two fixed lines are returned; otherwise there are always
        // four.
        if (safePrice <= 0) {
            return listOf(
                "购入价为 0 或未填写，无法建立有效残值基准，建议先补全设备原值后再评估。",
                "在缺少原值参考时购买付费延保，容易出现保费高于设备残值的情况。"
            )
        }

        val intensityText = when (intensity) {
            WarrantyEvaluation.INTENSITY_LIGHT -> "轻度使用"
            WarrantyEvaluation.INTENSITY_HIGH -> "高频重度使用"
            else -> "中度日常使用"
        }
        // Locale.US keeps a dot as the decimal mark whatever the device locale.
        val ratioPercent = String.format(Locale.US, "%.1f%%", feeToResidualRatio * 100)
        val reasons = mutableListOf<String>()
        reasons.add("按「$category」折旧模型推算，已使用 $safeMonths 个月后的当前估算残值约为 ¥${formatMoney(residual)}。")
        reasons.add("结合${intensityText} 与未来 $safeExtendYears 年延保周期，预期潜在维修风险敞口约为 ¥${formatMoney(riskExposure)}。")
        reasons.add("本次报价 ¥${formatMoney(safeQuote)} 占当前残值 $ratioPercent，模型建议理性报价上限为 ¥${formatMoney(maxRecommendedQuote)}。")

        when (verdict) {
            WarrantyEvaluation.VERDICT_STRONGLY_RECOMMEND -> reasons.add("报价低于建议上限且风险覆盖比高，延保性价比较突出，建议锁定延保方案。")
            WarrantyEvaluation.VERDICT_CONSIDER -> reasons.add("报价处于临界区间，若该设备维修配件成本偏高或已近过保节点，可酌情采纳。")
            else -> reasons.add("延保费占残值偏高或超出预期风险敞口，建议改用日常养护与按需自费维修。")
        }
        return reasons
    }

    private fun resolveProfile(category: String): CategoryProfile {
        // Matching is exact on the trimmed text, with no case folding.
        return categoryProfiles[category.trim()] ?: defaultProfile
    }

    private fun normalizeIntensity(raw: String): String {
        // Uppercasing only affects the English keys; the Chinese labels must match exactly, and
        // anything unmatched becomes MEDIUM.
        return when (raw.trim().uppercase(Locale.US)) {
            WarrantyEvaluation.INTENSITY_LIGHT, "轻度" -> WarrantyEvaluation.INTENSITY_LIGHT
            WarrantyEvaluation.INTENSITY_HIGH, "高频" -> WarrantyEvaluation.INTENSITY_HIGH
            else -> WarrantyEvaluation.INTENSITY_MEDIUM
        }
    }

    /**
     * roundToInt rounds halves upward, so 0.125 becomes 0.13.
     */
    private fun round2(v: Double): Double = (v * 100.0).roundToInt() / 100.0
    private fun round4(v: Double): Double = (v * 10000.0).roundToInt() / 10000.0

    /**
     * Decimals are dropped for display, so 362.11 shows as 362.
     */
    private fun formatMoney(v: Double): String = String.format(Locale.US, "%.0f", v)
}
