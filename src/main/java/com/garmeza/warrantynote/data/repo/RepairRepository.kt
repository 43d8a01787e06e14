/*
 * Keeps repairs in an in-memory list, newest first, and writes the whole list to MMKVStore as one
 * JSON string after each change. init loads the stored list once. Each change that alters the list
 * saves it and then calls the registered no-argument listeners, which can re-read getAll.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.data.model.Repair
import com.garmeza.warrantynote.util.MMKVStore

/**
 * 维修单存储（内存 + MMKV JSON 持久化）
 */
object RepairRepository {

    private const val KEY = "repairs_json_v1"
    private val gson = Gson()
    private val list = mutableListOf<Repair>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load()
    }

    fun getAll(): List<Repair> = list.toList()

    fun findById(id: String): Repair? = list.firstOrNull { it.id == id }

    fun add(repair: Repair) {
        list.add(0, repair)
        save()
        notifyListeners()
    }

    /**
     * An id not in the list is ignored, with no save and no notification, so new repairs must go
     * through add.
     */
    fun update(repair: Repair) {
        val idx = list.indexOfFirst { it.id == repair.id }
        if (idx >= 0) {
            list[idx] = repair
            save()
            notifyListeners()
        }
    }

    fun delete(id: String) {
        if (list.removeAll { it.id == id }) {
            save()
            notifyListeners()
        }
    }

    fun clearAll() {
        list.clear()
        save()
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        // Listeners are matched by equality, so unobserve needs the same lambda instance that was
        // registered.
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun load() {
        val json = MMKVStore.getString(KEY, "")
        if (json.isBlank()) return
        try {
            val type = object : TypeToken<List<Repair>>() {}.type
            val loaded: List<Repair> = gson.fromJson(json, type)
            list.clear()
            list.addAll(loaded)
        } catch (e: Exception) {
            list.clear()
        }
    }

    private fun save() {
        try {
            MMKVStore.putString(KEY, gson.toJson(list))
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun notifyListeners() {
        // Iterates over a copy, so a listener can unobserve itself while being called.
        listeners.toList().forEach { it() }
    }
}
