/*
 * Opens one issue's detail screen when run by a navigation host, and can be written to a Parcel
 * and read back. The Issue constructor reduces an issue to its id, writeToParcel writes only that
 * id, and CREATOR rebuilds the action from it, so the action keeps no state beyond the id.
 */
package com.raltalor.purple.android.kiosk.purple.action

import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.kiosk.purple.IssueDetailFragment
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue
import com.raltalor.purple.android.kiosk.purple.navigation.NavigationAction
import com.raltalor.purple.android.kiosk.purple.navigation.NavigationHost

/**
 * Shows an issue's details over the issue list once the list is shown: the issue detail screen
 * replaces the list, which comes back on back.
 */
class IssueAction(private val issueId: String) : NavigationAction {

    constructor(issue: Issue) : this(issue.id)

    /**
     * The host must be a Fragment, or the cast throws; the detail screen goes into
     * fragment_container of the host's parent fragment manager.
     */
    override fun perform(host: NavigationHost) {
        (host as Fragment).parentFragmentManager.beginTransaction()
            .replace(ViewIds.fragment_container, IssueDetailFragment.newInstanceForIssue(issueId))
            .addToBackStack(null)
            .commit()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(issueId)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<IssueAction> {
            // The !! throws if the parcel holds null where the id belongs; writeToParcel writes
            // the non-null id this reads back.
            override fun createFromParcel(source: Parcel): IssueAction = IssueAction(source.readString()!!)

            override fun newArray(size: Int): Array<IssueAction?> = arrayOfNulls(size)
        }
    }
}
