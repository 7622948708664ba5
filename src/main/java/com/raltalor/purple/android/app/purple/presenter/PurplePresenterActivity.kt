package com.raltalor.purple.android.app.purple.presenter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.raltalor.purple.android.app.TransitionType

/**
 * The reader's activity: shows the given issues, optionally starting at a page.
 */
class PurplePresenterActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ISSUE_IDS = "EXTRA_ISSUE_IDS"
        const val EXTRA_PAGE_ID = "EXTRA_PAGE_ID"
        const val EXTRA_CONTENT_EXTRAS = "EXTRA_CONTENT_EXTRAS"
        const val EXTRA_TRANSITION_TYPE = "EXTRA_TRANSITION_TYPE"

        @JvmStatic
        fun createIntent(context: Context, issueIds: List<String>, contentExtras: Bundle?, transitionType: TransitionType): Intent =
            createIntent(context, issueIds, null, contentExtras, transitionType)

        @JvmStatic
        fun createIntent(context: Context, issueIds: List<String>, pageId: String?, contentExtras: Bundle?, transitionType: TransitionType): Intent =
            Intent(context, PurplePresenterActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putStringArrayListExtra(EXTRA_ISSUE_IDS, ArrayList(issueIds))
                .putExtra(EXTRA_PAGE_ID, pageId)
                .putExtra(EXTRA_CONTENT_EXTRAS, contentExtras)
                .putExtra(EXTRA_TRANSITION_TYPE, transitionType.name)
    }
}
