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
import com.raltalor.purple.storytellingengine.android.widget.stage.JumpToElementAlignment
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

    private val html: String

    init {
        setBackgroundColor(if (backgroundColor == 0) Color.WHITE else backgroundColor)
        val page = File(folder, url)
        html = if (page.isFile) page.readText() else ""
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

    /**
     * Scrolls to the text that follows the element with the id in the page's HTML (the top when it
     * has none), placing it at the alignment's edge.
     */
    fun jumpToElement(elementId: String?, alignment: JumpToElementAlignment) {
        val layout = textView.layout ?: return
        val tagStart = if (elementId == null) -1 else html.indexOf("id=\"$elementId\"")
        val following = if (tagStart < 0) "" else
            HtmlCompat.fromHtml(html.substring(html.indexOf('>', tagStart) + 1), HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim().take(20)
        val offset = if (following.isEmpty()) 0 else textView.text.indexOf(following).coerceAtLeast(0)
        val line = layout.getLineForOffset(offset)
        val top = layout.getLineTop(line) + textView.paddingTop
        val y = when (alignment) {
            JumpToElementAlignment.TOP -> top
            JumpToElementAlignment.CENTER -> top - height / 2
            JumpToElementAlignment.BOTTOM -> layout.getLineBottom(line) + textView.paddingTop - height
        }
        scrollTo(0, y.coerceAtLeast(0))
    }
}
