/*
 * Simulates sending a warranty evaluation to a server. The record is first stored with status
 * PENDING. After a fixed delay on the given dispatcher, it is updated to SYNCED with a receipt id
 * and the sync time. The store, dispatcher and clock are parameters so callers can replace them.
 */
package com.garmeza.warrantynote.data.repo

import com.garmeza.warrantynote.data.model.WarrantyEvaluation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object MockWarrantyEvalSyncRepository {
    const val SIMULATED_LATENCY_MS = 450L

    suspend fun submitEvaluation(
        evaluation: WarrantyEvaluation,
        store: WarrantyEvalStore = WarrantyEvalRepository,
        dispatcher: CoroutineDispatcher = Dispatchers.IO,
        nowProvider: () -> Long = { System.currentTimeMillis() }
    ): WarrantyEvaluation {
        val pending = evaluation.copy(syncState = WarrantyEvaluation.SYNC_PENDING)
        // Uses save for an id the store has not seen and update otherwise, so the PENDING copy is
        // written in both cases.
        if (store.findById(pending.id) == null) {
            store.save(pending)
        } else {
            store.update(pending)
        }
        val synced = withContext(dispatcher) {
            delay(SIMULATED_LATENCY_MS)
            val now = nowProvider()
            pending.copy(
                syncState = WarrantyEvaluation.SYNC_SYNCED,
                syncReceiptId = generateReceiptId(now),
                syncedAt = now
            )
        }
        store.update(synced)
        return synced
    }

    fun generateReceiptId(timestampMs: Long = System.currentTimeMillis()): String {
        // Yields EVL-, the date as yyyyMMdd in the default time zone, a dash, and four uppercase
        // hex characters from a random UUID.
        val datePart = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(timestampMs))
        val random = UUID.randomUUID().toString().replace("-", "").take(4).uppercase(Locale.US)
        return "EVL-" + datePart + "-" + random
    }
}
