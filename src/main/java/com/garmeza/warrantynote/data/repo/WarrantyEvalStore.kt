/*
 * Defines the lookups and writes that submitEvaluation needs, with WarrantyEvalRepository as its
 * default.
 */
package com.garmeza.warrantynote.data.repo

import com.garmeza.warrantynote.data.model.WarrantyEvaluation

interface WarrantyEvalStore {
    fun findById(id: String): WarrantyEvaluation?
    fun getAll(): List<WarrantyEvaluation>
    fun save(evaluation: WarrantyEvaluation)
    fun update(evaluation: WarrantyEvaluation)
}
