/*
 * Turns a device list into one flat list of room header rows and device card rows for a
 * RecyclerView with two view types. submit sorts the devices, inserts a header wherever the room
 * changes and refreshes the whole list. onCreateViewHolder and onBindViewHolder then dispatch on
 * each row's kind to HeaderHolder or CellHolder. isHeader lets callers tell header positions from
 * card positions, and tapping a card passes its Device to onClickDevice.
 */
package com.garmeza.warrantynote.ui.main

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmeza.warrantynote.R
import com.garmeza.warrantynote.data.model.Device
import com.garmeza.warrantynote.data.model.WarrantyStatus

/**
 * 按房间分组：区域头部 + 设备卡片网格混排。
 */
class DeviceGridAdapter(
    private val onClickDevice: (Device) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each row is either a header with its room label and device count, or one device card.
     */
    private sealed class GridRow {
        data class RoomHeader(val room: String, val count: Int) : GridRow()
        data class DeviceCell(val device: Device) : GridRow()
    }

    private val rows = mutableListOf<GridRow>()

    fun submit(devices: List<Device>) {
        rows.clear()
        val sorted = devices.sortedWith(
            compareBy({ it.room.ifBlank { "\uffff" } }, { it.daysUntilExpiry() ?: Long.MAX_VALUE }, { it.name })
        )
        // 房间变化时插入头部，计数为整个列表中该房间的设备数
        var lastRoom: String? = null
        for (device in sorted) {
            // Blank rooms share one label, so they fall under a single header.
            val room = device.room.ifBlank { "未分区" }
            if (room != lastRoom) {
                // The count scans the whole sorted list once per header. For example, rooms A, A,
                // B give headers A(2) and B(1), each followed by its cards.
                rows += GridRow.RoomHeader(room, sorted.count { it.room.ifBlank { "未分区" } == room })
                lastRoom = room
            }
            rows += GridRow.DeviceCell(device)
        }
        // Rebinds every row without item animations, since the row list is rebuilt from scratch.
        notifyDataSetChanged()
    }

    /**
     * getOrNull returns false for out-of-range positions instead of throwing, unlike
     * getItemViewType, which indexes directly.
     */
    fun isHeader(position: Int): Boolean = rows.getOrNull(position) is GridRow.RoomHeader

    override fun getItemViewType(position: Int): Int =
        if (rows[position] is GridRow.RoomHeader) TYPE_HEADER else TYPE_CELL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderHolder(inflater.inflate(R.layout.widget_room_list_header, parent, false))
            else -> CellHolder(inflater.inflate(R.layout.widget_device_grid_card, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is GridRow.RoomHeader -> (holder as HeaderHolder).bind(row.room, row.count)
            is GridRow.DeviceCell -> (holder as CellHolder).bind(row.device)
        }
    }

    override fun getItemCount(): Int = rows.size

    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(room: String, count: Int) {
            itemView.findViewById<TextView>(R.id.tv_room_header).text = room
            itemView.findViewById<TextView>(R.id.tv_room_count).text =
                itemView.context.getString(R.string.devices_room_count_fmt, count)
        }
    }

    inner class CellHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused each time the holder is rebound to
         * another device.
         */
        private val tvName: TextView = itemView.findViewById(R.id.tv_grid_name)
        private val tvStatus: TextView = itemView.findViewById(R.id.tv_grid_status)
        private val tvBrandModel: TextView = itemView.findViewById(R.id.tv_grid_brand_model)
        private val tvCategory: TextView = itemView.findViewById(R.id.tv_grid_category)
        private val tvPrice: TextView = itemView.findViewById(R.id.tv_grid_price)
        private val tvDays: TextView = itemView.findViewById(R.id.tv_grid_days)

        fun bind(device: Device) {
            val ctx: Context = itemView.context
            tvName.text = device.name
            // Joins brand and model with " · ": brand X and model Y give "X · Y", and only Y gives
            // "Y". If both are blank, the room is shown, and "—" if the room is also blank.
            tvBrandModel.text = buildString {
                if (device.brand.isNotBlank()) append(device.brand)
                if (device.model.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(device.model)
                }
            }.ifBlank { device.room.ifBlank { "—" } }

            // UNKNOWN reuses the expired background but uses the hint text color and its own
            // label.
            val (bgRes, textColorRes, statusRes) = when (device.warrantyStatus()) {
                WarrantyStatus.ACTIVE -> Triple(R.drawable.bg_device_status, R.color.brand_dark, R.string.device_card_status_active)
                WarrantyStatus.EXPIRING_SOON -> Triple(R.drawable.bg_device_status_warn, R.color.warning_dark, R.string.device_card_status_expiring)
                WarrantyStatus.EXPIRED -> Triple(R.drawable.bg_device_status_expired, R.color.error, R.string.device_card_status_expired)
                WarrantyStatus.UNKNOWN -> Triple(R.drawable.bg_device_status_expired, R.color.text_hint, R.string.devices_status_unknown)
            }
            tvStatus.setBackgroundResource(bgRes)
            tvStatus.setTextColor(ContextCompat.getColor(ctx, textColorRes))
            tvStatus.setText(statusRes)

            tvCategory.text = device.category.ifBlank { "家电" }
            tvPrice.text = device.priceTagText()

            val days = device.daysUntilExpiry()
            // Zero or negative days use the overdue format with the sign flipped, so -3 shows 3
            // and 0 shows 0. Positive days use the days-left format.
            tvDays.text = when {
                days == null -> ctx.getString(R.string.devices_days_unknown_short)
                days <= 0 -> ctx.getString(R.string.devices_days_over_short_fmt, (-days).toInt())
                else -> ctx.getString(R.string.devices_days_left_short_fmt, days.toInt())
            }

            // The listener is set again on every bind, so a recycled card reports the device it
            // now shows.
            itemView.setOnClickListener { onClickDevice(device) }
        }
    }

    private companion object {
        /**
         * These values are returned by getItemViewType and used by onCreateViewHolder to pick a
         * layout.
         */
        const val TYPE_HEADER = 0
        const val TYPE_CELL = 1
    }
}
