/*
 * Shows the saved devices as a two-column grid and narrows it by search text, a room chip and a
 * warranty-status segment. The three filter fields are the shared state here. Every click,
 * keystroke, repository change or resume writes to them or reads them, and then calls renderList,
 * which filters DeviceRepository.getAll() again from scratch. onViewCreated binds the views, wires
 * the listeners and does a first render before it registers the repository observers, and
 * onDestroyView unregisters them. MainActivity can hand over pending filters, which
 * applyPendingFilters reads.
 */
package com.garmeza.warrantynote.ui.main

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.WarrantyStatus
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.ui.devices.DeviceDetailEditActivity
import com.garmeza.warrantynote.util.TabDecorBinding

class DevicesFragment : Fragment() {

  private lateinit var etSearch: EditText
  private lateinit var ivClearSearch: ImageView
  private lateinit var segAll: TextView
  private lateinit var segActive: TextView
  private lateinit var segExpiring: TextView
  private lateinit var segExpired: TextView
  private lateinit var llRoomFilterBar: LinearLayout
  private lateinit var rvDevices: RecyclerView
  private lateinit var cardEmpty: MaterialCardView
  private lateinit var tvDeviceCount: TextView
  private lateinit var tvEmptyTitle: TextView
  private lateinit var tvEmptyDesc: TextView
  private lateinit var fabAdd: FloatingActionButton

  private lateinit var adapter: DeviceGridAdapter

  /**
   * An empty string means every room. It equals the value of the "all" chip, so that chip is drawn
   * as selected, and renderList skips room filtering for any blank value.
   */
  private var roomFilter: String = ""
  /**
   * Null means every status and pairs with segAll in the segment lists.
   */
  private var statusFilter: WarrantyStatus? = null
  /**
   * Stored as typed. A blank value turns search off.
   */
  private var searchText: String = ""

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?,
  ): View {
    return inflater.inflate(R.layout.fragment_devices, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    TabDecorBinding.bindTabImmersive(
        this,
        view,
        R.drawable.bg_tab_devices,
        R.id.tab_promo_devices,
        R.drawable.img_tab_promo_devices,
        R.string.tab_promo_devices_title,
        R.string.tab_promo_devices_subtitle,
    )
    super.onViewCreated(view, savedInstanceState)
    bindViews(view)
    setupGrid()
    setupSearch()
    setupStatusSegments()
    fabAdd.setOnClickListener {
      startActivity(DeviceDetailEditActivity.intent(requireContext(), null))
    }
    renderRoomFilterBar()
    renderList()
    // The observers are registered only after the first render and are removed in onDestroyView,
    // so repository callbacks stop when the view goes away.
    DeviceRepository.observe(dataObserver)
    TagRepository.observe(tagObserver)
  }

  override fun onResume() {
    super.onResume()
    // Pending filters are taken in before the re-render, so the list drawn on resume already
    // reflects them.
    applyPendingFilters()
    renderRoomFilterBar()
    renderList()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    DeviceRepository.unobserve(dataObserver)
    TagRepository.unobserve(tagObserver)
  }

  /**
   * Skips the render when the fragment is detached or has no view, because renderList reads
   * resources and the bound views.
   */
  private val dataObserver: () -> Unit = {
    if (isAdded && view != null) renderList()
  }
  private val tagObserver: () -> Unit = {
    if (isAdded && view != null) renderRoomFilterBar()
  }

  /**
   * A blank pending room is ignored, so the current room stays. A null pending status leaves
   * statusFilter as it is, so this path can never reset the status to all. When the view does not
   * exist yet, only the fields change, and the next render uses them. For example, a pending room
   * "Kitchen" with status EXPIRED sets both fields and then restyles the segments and re-renders.
   */
  fun applyPendingFilters() {
    val main = activity as? MainActivity ?: return
    var filtersChanged = false
    main.consumePendingDevicesRoomFilter()?.takeIf { it.isNotBlank() }?.let {
      roomFilter = it
      filtersChanged = true
    }
    main.consumePendingDevicesStatusFilter()?.let {
      statusFilter = it
      filtersChanged = true
    }
    if (filtersChanged && isAdded && view != null) {
      refreshSegmentStyle()
      renderRoomFilterBar()
      renderList()
    }
  }

  private fun bindViews(view: View) {
    etSearch = view.findViewById(R.id.et_search)
    ivClearSearch = view.findViewById(R.id.iv_clear_search)
    segAll = view.findViewById(R.id.seg_status_all)
    segActive = view.findViewById(R.id.seg_status_active)
    segExpiring = view.findViewById(R.id.seg_status_expiring)
    segExpired = view.findViewById(R.id.seg_status_expired)
    llRoomFilterBar = view.findViewById(R.id.ll_room_filter_bar)
    rvDevices = view.findViewById(R.id.rv_devices)
    cardEmpty = view.findViewById(R.id.card_empty)
    tvDeviceCount = view.findViewById(R.id.tv_device_count)
    tvEmptyTitle = view.findViewById(R.id.tv_empty_title)
    tvEmptyDesc = view.findViewById(R.id.tv_empty_desc)
    fabAdd = view.findViewById(R.id.fab_add_device)
  }

  private fun setupGrid() {
    // Tapping a device opens the editor with that device's id. The FAB below passes null instead.
    adapter = DeviceGridAdapter { device ->
      startActivity(DeviceDetailEditActivity.intent(requireContext(), device.id))
    }
    val gridLayoutManager = GridLayoutManager(requireContext(), 2)
    // Header rows span both columns.
    gridLayoutManager.spanSizeLookup =
        object : GridLayoutManager.SpanSizeLookup() {
          // Header positions take both spans and devices take one, so devices sit two to a row
          // between full-width headers.
          override fun getSpanSize(position: Int): Int =
              if (adapter.isHeader(position)) 2 else 1
        }
    rvDevices.layoutManager = gridLayoutManager
    rvDevices.adapter = adapter
  }

  private fun setupSearch() {
    etSearch.addTextChangedListener(
        object : TextWatcher {
          override fun afterTextChanged(s: Editable?) {
            // A null Editable becomes "", which keeps searchText non-null.
            searchText = s?.toString().orEmpty()
            ivClearSearch.visibility = if (searchText.isNotEmpty()) View.VISIBLE else View.GONE
            renderList()
          }

          override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

          override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    // Setting "" fires afterTextChanged, which clears searchText, hides this icon and re-renders.
    ivClearSearch.setOnClickListener { etSearch.setText("") }
  }

  private fun setupStatusSegments() {
    // These pairs must match the ones in refreshSegmentStyle, or the highlighted segment would not
    // match the filter in use.
    val pairs =
        listOf(
            segAll to null,
            segActive to WarrantyStatus.ACTIVE,
            segExpiring to WarrantyStatus.EXPIRING_SOON,
            segExpired to WarrantyStatus.EXPIRED,
        )
    for ((tv, value) in pairs) {
      tv.setOnClickListener {
        statusFilter = value
        refreshSegmentStyle()
        renderList()
      }
    }
    refreshSegmentStyle()
  }

  private fun refreshSegmentStyle() {
    val ctx = requireContext()
    val cWhite = ContextCompat.getColor(ctx, R.color.white)
    val cText = ContextCompat.getColor(ctx, R.color.text_primary)
    val pairs =
        listOf(
            segAll to null,
            segActive to WarrantyStatus.ACTIVE,
            segExpiring to WarrantyStatus.EXPIRING_SOON,
            segExpired to WarrantyStatus.EXPIRED,
        )
    for ((tv, value) in pairs) {
      // The four values are distinct, so exactly one segment is selected. Null selects segAll.
      val selected = statusFilter == value
      tv.setBackgroundResource(
          if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
      tv.setTextColor(if (selected) cWhite else cText)
      tv.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }
  }

  private fun renderRoomFilterBar() {
    // The bar is rebuilt each time from TagRepository.getRooms(). If roomFilter names a room that
    // is no longer returned, no chip shows as selected, but renderList still filters by that room.
    llRoomFilterBar.removeAllViews()
    val ctx = requireContext()
    val inflater = LayoutInflater.from(ctx)
    val cWhite = ContextCompat.getColor(ctx, R.color.white)
    val cText = ContextCompat.getColor(ctx, R.color.text_primary)
    val chips: MutableList<Pair<String, String>> = mutableListOf()
    // The empty value makes this chip clear the room filter.
    chips.add("" to getString(R.string.devices_filter_room_all))
    // Each room string serves as both its filter value and its label.
    for (room in TagRepository.getRooms()) chips.add(room to room)
    for ((value, label) in chips) {
      val tv = inflater.inflate(R.layout.widget_filter_chip, llRoomFilterBar, false) as TextView
      tv.text = label
      val isSelected = roomFilter == value
      tv.setBackgroundResource(
          if (isSelected) R.drawable.bg_chip_selected else R.drawable.bg_chip)
      tv.setTextColor(if (isSelected) cWhite else cText)
      tv.setOnClickListener {
        roomFilter = value
        // The whole bar is redrawn so the selected styling moves to the tapped chip.
        renderRoomFilterBar()
        renderList()
      }
      llRoomFilterBar.addView(tv)
    }
  }

  private fun renderList() {
    val all = DeviceRepository.getAll()
    // All active filters must pass. Search is a case-insensitive substring match on name, brand,
    // model or serial, so "sam" matches the brand "Samsung". A whitespace-only search is ignored,
    // but any other term is used untrimmed.
    val filtered =
        all.filter { d ->
          if (searchText.isNotBlank()) {
            val term = searchText
            if (!d.name.contains(term, ignoreCase = true) &&
                !d.brand.contains(term, ignoreCase = true) &&
                !d.model.contains(term, ignoreCase = true) &&
                !d.serial.contains(term, ignoreCase = true)) {
              return@filter false
            }
          }
          // The room must match exactly, including case.
          if (roomFilter.isNotBlank() && d.room != roomFilter) return@filter false
          // warrantyStatus() is evaluated for each device on every render.
          if (statusFilter != null && d.warrantyStatus() != statusFilter) return@filter false
          true
        }
    adapter.submit(filtered)
    val empty = filtered.isEmpty()
    rvDevices.visibility = if (empty.not()) View.VISIBLE else View.GONE
    cardEmpty.visibility = if (empty) View.VISIBLE else View.GONE
    // Shows the number of devices after filtering, not the total.
    tvDeviceCount.text = getString(R.string.devices_section_count, filtered.size)
    // A different message is used when devices exist but the filters hide them all, as opposed to
    // an empty repository.
    if (empty && all.isNotEmpty()) {
      tvEmptyTitle.setText(R.string.devices_empty_title_filtered)
      tvEmptyDesc.setText(R.string.devices_empty_desc_filtered)
    } else {
      tvEmptyTitle.setText(R.string.devices_empty_title)
      tvEmptyDesc.setText(R.string.devices_empty_desc)
    }
  }
}
