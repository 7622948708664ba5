package com.raltalor.purple.android.presenter.storytelling.v2

import android.app.Activity
import android.content.Intent
import androidx.core.app.ShareCompat
import com.raltalor.purple.android.app.config.ConfigurationManager
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Builds what the reader shares: texts and links of pages and issues.
 */
class SharingManager(private val configurationManager: ConfigurationManager) {

    /**
     * The web link to a page of an issue: the configured sharing address followed by the issue id
     * and the page id; the page's alias and title and the issue's title go along where known.
     */
    fun createShareUrl(pageId: String, pageAlias: String?, pageTitle: String?, issueTitle: String?, issueId: String): String {
        // toHttpUrl throws IllegalArgumentException when the configured sharing address is not an
        // http or https URL. addPathSegment percent-encodes each id, so a slash inside an id stays
        // within its own segment. For example, issue 7 and page p1 give the sharing address
        // followed by /7/p1.
        val builder = configurationManager.getSharingUrl().toHttpUrl().newBuilder()
            .addPathSegment(issueId)
            .addPathSegment(pageId)
        pageAlias?.let { builder.addQueryParameter("alias", it) }
        pageTitle?.let { builder.addQueryParameter("title", it) }
        issueTitle?.let { builder.addQueryParameter("issue", it) }
        return builder.build().toString()
    }

    /**
     * The text that shares a page of the issue: its link, which carries the page's sharing
     * setting ([filter], when it has one) along.
     */
    fun createPageSharingText(pageId: String?, pageAlias: String?, filter: String?, issueId: String): String {
        // A null page id becomes an empty segment, so the link ends in the issue id with a
        // trailing slash. The link is parsed again so that "sharing" follows "alias" in the query.
        val builder = createShareUrl(pageId.orEmpty(), pageAlias, null, null, issueId).toHttpUrl().newBuilder()
        filter?.let { builder.addQueryParameter("sharing", it) }
        return builder.build().toString()
    }

    /** The text that shares the issue: its link, or null when the app shares nothing. */
    fun createIssueSharingText(issueId: String): String? {
        if (!configurationManager.isSharingEnabled()) {
            return null
        }
        // Only the issue id is appended, and the link carries no query parameters.
        return configurationManager.getSharingUrl().toHttpUrl().newBuilder().addPathSegment(issueId).build().toString()
    }
}

/**
 * The share sheet for a link: a plain-text send intent carrying the URL.
 */
fun shareIntent(url: String, activity: Activity): Intent =
    ShareCompat.IntentBuilder.from(activity)
        .setType("text/plain")
        .setText(url)
        .createChooserIntent()
