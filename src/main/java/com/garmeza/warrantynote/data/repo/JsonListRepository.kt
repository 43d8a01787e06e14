/*
 * The body that DeviceRepository and CareLogRepository share, on the pattern of RepairRepository:
 * an in-memory list, newest first, written whole to MMKVStore as one JSON string after each change,
 * then the no-argument listeners are called. init loads the stored list once.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.util.MMKVStore

open class JsonListRepository<T>(
    private val key: String,
    itemClass: Class<T>,
    private val idOf: (T) -> String,
) {
    private val gson = Gson()
    private val listType = TypeToken.getParameterized(List::class.java, itemClass).type
    private val list = mutableListOf<T>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        val json = MMKVStore.getString(key, "")
        if (json.isBlank()) return
        try {
            list.addAll(gson.fromJson<List<T>>(json, listType))
        } catch (e: Exception) {
            list.clear()
        }
    }

    fun getAll(): List<T> = list.toList()

    fun findById(id: String): T? = list.firstOrNull { idOf(it) == id }

    fun add(item: T) {
        list.add(0, item)
        changed()
    }

    /** An id not in the list is ignored. */
    fun update(item: T) {
        val idx = list.indexOfFirst { idOf(it) == idOf(item) }
        if (idx >= 0) {
            list[idx] = item
            changed()
        }
    }

    fun delete(id: String) {
        if (list.removeAll { idOf(it) == id }) changed()
    }

    fun clearAll() {
        list.clear()
        changed()
    }

    fun observe(callback: () -> Unit) {
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    private fun changed() {
        MMKVStore.putString(key, gson.toJson(list))
        listeners.toList().forEach { it() }
    }
}
