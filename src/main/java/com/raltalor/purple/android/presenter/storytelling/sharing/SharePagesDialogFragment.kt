package com.raltalor.purple.android.presenter.storytelling.sharing

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.raltalor.purple.android.app.purple.R
import com.raltalor.purple.android.commons.bundle.localizedString
import com.raltalor.purple.android.presenter.storytelling.IssuePagerFragment

/**
 * Lets the reader pick which page of the issue to share: the issue's shareable pages (every page
 * where sharing is forced), the page it was opened for checked; sharing sends the chosen page's
 * link to the share sheet. Shown by its [IssuePagerFragment].
 */
class SharePagesDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws unless this dialog is shown as a child of an IssuePagerFragment.
        val pager = requireParentFragment() as IssuePagerFragment
        val config = pager.issuePagerConfiguration
        // With sharing forced, every page is listed, even pages with no sharing value.
        val pages = config.contentBundle.index.contents.filter { it.sharing != null || config.isForceContentSharingEnabled }
        val pageId = requireArguments().getString(ARG_PAGE_ID)
        // Falls back to the first listed page when the page it was opened for is not listed.
        var checked = pages.indexOfFirst { it.id == pageId }.coerceAtLeast(0)
        // Pages with no localized title show their 1-based number; for example, index 4 shows "5".
        val titles = pages.map { it.titles.localizedString ?: (it.pageIndex + 1).toString() }.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.share_pages_title)
            .setSingleChoiceItems(titles, checked) { _, which -> checked = which }
            .setPositiveButton(R.string.share_pages_share) { _, _ ->
                val page = pages[checked]
                // Uses the page picked last, not necessarily the one the dialog opened on.
                val text = pager.sharingManager.createPageSharingText(page.id, page.alias, page.sharing, config.issueId)
                startActivity(ShareIntents.create(text, requireActivity()))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        const val TAG = "SharePagesDialogFragment"
        private const val ARG_PAGE_ID = "ARG_PAGE_ID"

        fun newInstance(pageId: String): SharePagesDialogFragment = SharePagesDialogFragment().apply {
            arguments = Bundle().apply { putString(ARG_PAGE_ID, pageId) }
        }
    }
}
