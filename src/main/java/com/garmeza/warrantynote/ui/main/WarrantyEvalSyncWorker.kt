package com.garmeza.warrantynote.ui.main

import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.data.model.WarrantyEvaluation
import com.garmeza.warrantynote.data.repo.MockWarrantyEvalSyncRepository

/**
 * Sends a saved evaluation through MockWarrantyEvalSyncRepository for the repairs tab; the store's
 * listeners redraw the tab when it turns SYNCED.
 */
object WarrantyEvalSyncWorker {
    suspend fun syncEvaluation(evaluation: WarrantyEvaluation, fragment: Fragment): WarrantyEvaluation =
        MockWarrantyEvalSyncRepository.submitEvaluation(evaluation)
}
