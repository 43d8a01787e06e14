/*
 * The rooms and categories that devices are filed under, each a list that starts with the default
 * names and takes the user's own after them. Both lists are stored in MMKVStore as JSON; the
 * default categories are the ones ExtendedWarrantyEngine has a profile for.
 */
package com.garmeza.warrantynote.data.repo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.garmeza.warrantynote.util.MMKVStore

object TagRepository {

    private const val KEY_ROOMS = "tag_rooms_json_v1"
    private const val KEY_CATEGORIES = "tag_categories_json_v1"
    private val DEFAULT_ROOMS = listOf("客厅", "厨房", "卧室", "卫生间", "阳台")
    private val DEFAULT_CATEGORIES = listOf("大家电", "厨电", "空气水暖", "清洁护理", "影音数码")

    private val gson = Gson()
    private val rooms = mutableListOf<String>()
    private val categories = mutableListOf<String>()
    private val listeners = mutableListOf<() -> Unit>()
    private var initialized = false

    /**
     * Runs only once per process. Each list is filled from its stored JSON, or from the defaults
     * when nothing parses to a list, and the defaults are not written back until the first change.
     */
    fun init(context: Context) {
        if (initialized) return
        initialized = true
        load(rooms, KEY_ROOMS, DEFAULT_ROOMS)
        load(categories, KEY_CATEGORIES, DEFAULT_CATEGORIES)
    }

    fun getRooms(): List<String> = rooms.toList()

    fun getCategories(): List<String> = categories.toList()

    /** Returns false, changing nothing, when the name is already in the list. */
    fun addRoom(name: String): Boolean = add(rooms, KEY_ROOMS, name)

    fun addCategory(name: String): Boolean = add(categories, KEY_CATEGORIES, name)

    /**
     * An index outside the list is ignored, with no save and no notification.
     */
    fun removeRoom(index: Int) = remove(rooms, KEY_ROOMS, index)

    fun removeCategory(index: Int) = remove(categories, KEY_CATEGORIES, index)

    /**
     * Default status is decided by name, not position. An out-of-range index gives null, which is
     * in neither list, so the result is false.
     */
    fun isDefaultRoom(index: Int): Boolean = rooms.getOrNull(index) in DEFAULT_ROOMS

    fun isDefaultCategory(index: Int): Boolean = categories.getOrNull(index) in DEFAULT_CATEGORIES

    /**
     * The context is not used. Both lists are replaced, both keys are written, and listeners are
     * called once for the pair.
     */
    fun resetToDefaults(context: Context) {
        rooms.clear()
        rooms.addAll(DEFAULT_ROOMS)
        categories.clear()
        categories.addAll(DEFAULT_CATEGORIES)
        save(rooms, KEY_ROOMS)
        save(categories, KEY_CATEGORIES)
        notifyListeners()
    }

    fun observe(callback: () -> Unit) {
        if (callback !in listeners) listeners.add(callback)
    }

    fun unobserve(callback: () -> Unit) {
        listeners.remove(callback)
    }

    /**
     * Duplicates are matched exactly, with no trimming or case folding. On success the whole list
     * is written before the listeners run.
     */
    private fun add(list: MutableList<String>, key: String, name: String): Boolean {
        if (name in list) return false
        list.add(name)
        save(list, key)
        notifyListeners()
        return true
    }

    private fun remove(list: MutableList<String>, key: String, index: Int) {
        if (index !in list.indices) return
        list.removeAt(index)
        save(list, key)
        notifyListeners()
    }

    private fun load(list: MutableList<String>, key: String, defaults: List<String>) {
        val json = MMKVStore.getString(key, "")
        val stored: List<String>? = try {
            gson.fromJson(json, object : TypeToken<List<String>>() {}.type)
        } catch (e: Exception) {
            null
        }
        // A stored list replaces the defaults wholly, so defaults the user removed stay removed.
        list.clear()
        list.addAll(stored ?: defaults)
    }

    private fun save(list: List<String>, key: String) {
        MMKVStore.putString(key, gson.toJson(list))
    }

    private fun notifyListeners() {
        // Listeners are called on a copy, so one may observe or unobserve during the call without
        // breaking the loop.
        listeners.toList().forEach { it() }
    }
}
