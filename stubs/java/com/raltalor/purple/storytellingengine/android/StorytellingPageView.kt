// Stand-in for the storytelling engine's page renderer (the engine is not available here): it
// shows a page's HTML plainly, as scrolling text with its images, and fires the page's links as
// storytelling actions.
package com.raltalor.purple.storytellingengine.android

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenPageAction
import com.raltalor.purple.storytellingengine.android.widget.action.STOpenUrlAction
import com.raltalor.purple.storytellingengine.android.widget.action.StorytellingAction
import java.io.File

/** A page of the package folder [folder] at [url] (relative), shown plainly. */
class StorytellingPageView(
    context: Context,
    folder: File,
    url: String,
    backgroundColor: Int,
    onAction: (StorytellingAction) -> Unit
) : ScrollView(context) {

    val textView = TextView(context)

    init {
        setBackgroundColor(if (backgroundColor == 0) Color.WHITE else backgroundColor)
        val page = File(folder, url)
        val html = if (page.isFile) page.readText() else ""
        val imageGetter = Html.ImageGetter { source ->
            val image = File(page.parentFile, source)
            BitmapFactory.decodeFile(image.path)?.let { bitmap ->
                BitmapDrawable(resources, bitmap).apply { setBounds(0, 0, bitmap.width, bitmap.height) }
            }
        }
        val text = HtmlCompat.fromHtml(html.substringAfter("<body>").substringBefore("</body>"), HtmlCompat.FROM_HTML_MODE_COMPACT, imageGetter, null)
        val spannable = android.text.SpannableString(text)
        // A link to another page fires an open-page action, any other link an open-URL action.
        for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            spannable.setSpan(object : URLSpan(span.url) {
                override fun onClick(widget: View) {
                    val link = span.url
                    onAction(if (link.startsWith("page:")) STOpenPageAction(link.removePrefix("page:")) else STOpenUrlAction(link))
                }
            }, start, end, 0)
        }
        textView.text = spannable
        textView.setTextColor(Color.BLACK)
        textView.textSize = 18f
        textView.setPadding(32, 32, 32, 32)
        textView.movementMethod = LinkMovementMethod.getInstance()
        addView(textView)
    }
}
