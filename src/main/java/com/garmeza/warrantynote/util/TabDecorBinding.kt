/*
 * Dresses a tab or screen: a wallpaper behind the root and a promo banner (image, title and
 * subtitle) whose top padding follows the status bar, since the windows draw edge to edge.
 */
package com.garmeza.warrantynote.util

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import com.garmeza.warrantynote.R

object TabDecorBinding {

    /**
     * Sets the wallpaper, then fills the banner with the fragment's strings in the default
     * light-background text colour. When the root has no view with promoIncludeRootId, the banner
     * step is skipped.
     */
    fun bindTabImmersive(
        fragment: Fragment,
        root: View,
        wallpaperRes: Int,
        promoIncludeRootId: Int,
        promoImageDrawable: Int,
        titleRes: Int,
        subtitleRes: Int,
    ) {
        bindBackground(root, wallpaperRes)
        root.findViewById<View>(promoIncludeRootId)?.let {
            bindPromoImmersive(it, promoImageDrawable, fragment.getString(titleRes), fragment.getString(subtitleRes))
        }
    }

    fun bindBackground(root: View, res: Int) {
        root.setBackgroundResource(res)
    }

    fun bindPromoImmersive(view: View, imageRes: Int, title: String, subtitle: String, isDark: Boolean = false) {
        view.findViewById<ImageView>(R.id.iv_tab_promo).setImageResource(imageRes)
        val color = ContextCompat.getColor(view.context, if (isDark) R.color.white else R.color.text_primary)
        view.findViewById<TextView>(R.id.tv_tab_promo_title).apply { text = title; setTextColor(color) }
        view.findViewById<TextView>(R.id.tv_tab_promo_subtitle).apply { text = subtitle; setTextColor(color) }
        // The padding before any insets is kept once, so each inset pass sets the base plus the
        // status-bar height instead of adding again. A base of 16 and a bar of 24 give 40 every
        // time, not 64 on a second pass.
        val basePaddingTop = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.setPadding(v.paddingLeft, basePaddingTop + top, v.paddingRight, v.paddingBottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Asks for a fresh inset dispatch, so the listener runs even when the window has already
        // applied insets.
        view.requestApplyInsets()
    }
}
