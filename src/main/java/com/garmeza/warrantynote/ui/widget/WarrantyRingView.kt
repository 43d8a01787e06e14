/*
 * A ring split into arcs by warranty status: in warranty, expiring, expired and unknown, each arc
 * as long as its share of all devices, over a grey track.
 */
package com.garmeza.warrantynote.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.garmeza.warrantynote.R

class WarrantyRingView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val stroke = 14 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
    }
    /**
     * The colour order matches the index order of counts and of the setCounts arguments: active,
     * expiring, expired, unknown.
     */
    private val colors = intArrayOf(R.color.success, R.color.warning_dark, R.color.error, R.color.text_hint)
        .map { ContextCompat.getColor(context, it) }
    private val oval = RectF()
    private var counts = IntArray(4)

    fun setCounts(active: Int, expiring: Int, expired: Int, unknown: Int) {
        counts = intArrayOf(active, expiring, expired, unknown)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The stroke is centred on the oval's edge, so the oval is inset by half the stroke on
        // each side. A 200 by 160 px view with a 28 px stroke gets an oval from (34, 14) to (166,
        // 146).
        val size = minOf(width, height) - stroke
        oval.set((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        paint.color = ContextCompat.getColor(context, R.color.ring_track)
        canvas.drawArc(oval, 0f, 360f, false, paint)
        val total = counts.sum()
        // With no devices, only the grey track is drawn.
        if (total == 0) return
        // -90 degrees starts at twelve o'clock, and the arcs go clockwise. Counts of 3, 1, 0, 0
        // give sweeps of 270 and 90.
        var start = -90f
        counts.forEachIndexed { i, n ->
            val sweep = 360f * n / total
            paint.color = colors[i]
            if (n > 0) canvas.drawArc(oval, start, sweep, false, paint)
            start += sweep
        }
    }
}
