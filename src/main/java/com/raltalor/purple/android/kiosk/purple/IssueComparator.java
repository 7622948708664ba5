/*
 * Orders issues newest release first, then by higher sort order, then by lower publication
 * position, through one shared stateless instance.
 */
package com.raltalor.purple.android.kiosk.purple;

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

import java.io.Serializable;
import java.util.Comparator;

public final class IssueComparator implements Comparator<Issue>, Serializable {

    private static final long serialVersionUID = 1878551230572449804L;

    public static final Comparator<Issue> INSTANCE = new IssueComparator();

    private IssueComparator() {
    }

    @Override
    public int compare(Issue first, Issue second) {
        // The arguments are swapped so later releases sort first: release times 200 and 100 give a
        // negative result, which puts the 200 issue ahead.
        int result = Long.valueOf(second.getReleaseTime()).compareTo(first.getReleaseTime());
        if (result == 0) {
            result = Integer.valueOf(second.getSortOrder()).compareTo(first.getSortOrder());
            if (result == 0) {
                result = Integer.compare(first.getPublication().getPosition(), second.getPublication().getPosition());
            }
        }
        return result;
    }
}
