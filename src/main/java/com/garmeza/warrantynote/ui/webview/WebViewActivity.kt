/*
 * Opens a web page inside the app. start puts the URL and the title into the Intent extras and
 * launches the activity, and onCreate reads them back, sets the title text and loads the URL into
 * the WebView.
 */
package com.garmeza.warrantynote.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garmeza.warrantynote.R

/** 打开一个网页（隐私政策、用户协议），标题显示在页顶。 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        findViewById<TextView>(R.id.tv_web_title).text = intent.getStringExtra(EXTRA_TITLE)
        // A missing URL extra becomes an empty string, since loadUrl takes a non-null String.
        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
