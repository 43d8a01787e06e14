/*
 * Holds warranty evaluations in memory, newest first, and implements WarrantyEvalStore for the
 * sync code. Each change rewrites the whole list as one JSON string in MMKVStore and then calls
 * the no-argument listeners. init should run before any change. Otherwise the still-empty list is
 * persisted and replaces the stored data.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.WarrantyEvaluation
import com.garmeza.warrantynote.util.MMKVStore

object WarrantyEvalRepository : WarrantyEvalStore {

    private const val KEY = "warranty_evals_json_v1"
    private val gson = Gson()
    private val list = mutableListOf<WarrantyEvaluation>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    override fun getAll(): List<WarrantyEvaluation> = list.toList()

    override fun findById(id: String): WarrantyEvaluation? = list.firstOrNull { it.id == id }

    /**
     * Works as an upsert: an entry with the same id is replaced in place and keeps its position,
     * and a new id is inserted at the front.
     */
    override fun save(evaluation: WarrantyEvaluation) {
        val index = list.indexOfFirst { it.id == evaluation.id }
        if (index >= 0) {
            list[index] = evaluation
        } else {
            list.add(0, evaluation)
        }
        persist()
        notifyListeners()
    }

    fun add(evaluation: WarrantyEvaluation) {
        save(evaluation)
    }

    /**
     * Unlike save, an unknown id is ignored, with nothing persisted and no listeners called.
     */
    override fun update(evaluation: WarrantyEvaluation) {
        val index = list.indexOfFirst { it.id == evaluation.id }
        if (index >= 0) {
            list[index] = evaluation
            persist()
            notifyListeners()
        }
    }

    /**
     * A missing id does nothing; otherwise the adopted copy goes through update, so it is
     * persisted and listeners are notified.
     */
    fun markAdopted(id: String) {
        val eval = findById(id) ?: return
        update(eval.copy(adopted = true))
    }

    fun delete(id: String) {
        if (list.removeAll { it.id == id }) {
            persist()
            notifyListeners()
        }
    }

    fun clearAll() {
        list.clear()
        persist()
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        if (json.isBlank()) return
        try {
            val type = object : TypeToken<List<WarrantyEvaluation>>() {}.type
            val loaded: List<WarrantyEvaluation> = gson.fromJson(json, type)
            list.clear()
            list.addAll(loaded)
        } catch (e: Exception) {
            list.clear()
        }
    }

    private fun persist() {
        try {
            MMKVStore.putString(KEY, gson.toJson(list))
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * A copy is taken so that callbacks can observe or unobserve during notification.
     */
    private fun notifyListeners() {
        listeners.toList().forEach { it() }
    }
}
