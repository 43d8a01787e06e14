/*
 * Pins the domain rules with plain JUnit: evaluation verdicts for fixed usage against varying
 * quotes, warranty status and end date from purchase date and months, and the order of store
 * writes during a mock sync. Each test builds its inputs inline, including an in-memory store and
 * a fixed clock.
 */
package com.garmeza.warrantynote

import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyEvaluation
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.MockWarrantyEvalSyncRepository
import com.garmeza.warrantynote.data.repo.WarrantyEvalStore
import com.garmeza.warrantynote.domain.ExtendedWarrantyEngine
import com.garmeza.warrantynote.domain.ExtendedWarrantyEngine.EvaluationInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The rules the jobs rest on: the engine's verdicts, warranty status edges and the sync. */
class RulesTest {

    @Test
    fun engineVerdictsFollowQuoteAgainstCap() {
        fun eval(quote: Double, price: Double = 5000.0) = ExtendedWarrantyEngine.evaluate(
            EvaluationInput(category = "大家电", purchasePrice = price, usedMonths = 24, quotePrice = quote))
        val strong = eval(300.0)
        assertEquals(452.64, strong.riskExposure, 0.001)
        // The expected cap, 362.11, is 0.8 of the expected exposure 452.64, rounded. The quotes
        // 300, 400 and 2000 then land on three distinct verdicts.
        assertEquals(362.11, strong.maxRecommendedQuote, 0.001)
        assertEquals(WarrantyEvaluation.VERDICT_STRONGLY_RECOMMEND, strong.verdict)
        assertEquals(WarrantyEvaluation.VERDICT_CONSIDER, eval(400.0).verdict)
        assertEquals(WarrantyEvaluation.VERDICT_NOT_RECOMMEND, eval(2000.0).verdict)
        // A zero purchase price must still yield a verdict, the negative one, with exactly two
        // reasons.
        val noPrice = eval(300.0, price = 0.0)
        assertEquals(WarrantyEvaluation.VERDICT_NOT_RECOMMEND, noPrice.verdict)
        assertEquals(2, noPrice.reasons.size)
    }

    @Test
    fun warrantyStatusEdges() {
        fun endingIn(days: Int): Device {
            // Moving forward by days and then back a year means a 12-month warranty from this
            // purchase date ends exactly that many days from today.
            val purchase = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days); add(Calendar.YEAR, -1) }
            return Device(warrantyMonths = 12,
                purchaseDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(purchase.time))
        }
        // Together these pin the boundaries: a warranty ending today counts as expired, 30 days
        // left as expiring soon, and 31 as active.
        assertEquals(WarrantyStatus.EXPIRED, endingIn(0).warrantyStatus())
        assertEquals(WarrantyStatus.EXPIRING_SOON, endingIn(30).warrantyStatus())
        assertEquals(WarrantyStatus.ACTIVE, endingIn(31).warrantyStatus())
        assertEquals(WarrantyStatus.UNKNOWN, Device(warrantyMonths = 12).warrantyStatus())
        // An impossible calendar date must give UNKNOWN rather than roll over into the next month.
        assertEquals(WarrantyStatus.UNKNOWN, Device(purchaseDate = "2024-02-30", warrantyMonths = 12).warrantyStatus())
        assertEquals(WarrantyStatus.UNKNOWN, Device(purchaseDate = "2024-01-31", warrantyMonths = 0).warrantyStatus())
        // Adding one month to the 31st clamps to the last day of February in a leap year.
        assertEquals("2024-02-29", Device(purchaseDate = "2024-01-31", warrantyMonths = 1).warrantyEndDate())
    }

    @Test
    fun syncStoresPendingThenSyncedWithReceipt() = runBlocking {
        val states = mutableListOf<String>()
        val store = object : WarrantyEvalStore {
            var saved: WarrantyEvaluation? = null
            override fun findById(id: String) = saved?.takeIf { it.id == id }
            override fun getAll() = listOfNotNull(saved)
            // Both writes record the sync state, so the list shows each persisted stage in order.
            // The input's X must be replaced before the first save.
            override fun save(evaluation: WarrantyEvaluation) { saved = evaluation; states += evaluation.syncState }
            override fun update(evaluation: WarrantyEvaluation) { saved = evaluation; states += evaluation.syncState }
        }
        val now = 1_766_000_000_000L
        val synced = MockWarrantyEvalSyncRepository.submitEvaluation(
            WarrantyEvaluation(syncState = "X"), store, Dispatchers.Unconfined) { now }
        assertEquals(listOf("PENDING", "SYNCED"), states)
        assertEquals(now, synced.syncedAt)
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(now)
        assertTrue(synced.syncReceiptId, synced.syncReceiptId.matches(Regex("EVL-$day-[0-9A-F]{4}")))
    }
}
