/*
 * Shows the about screen straight from its layout and reads no extras. intent builds the explicit
 * Intent that opens this screen.
 */
package com.garmeza.warrantynote.ui.about

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garmeza.warrantynote.R

/** 关于应用：名称与简介。 */
class AboutAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)
    }

    companion object {
        fun intent(context: Context): Intent = Intent(context, AboutAppActivity::class.java)
    }
}
