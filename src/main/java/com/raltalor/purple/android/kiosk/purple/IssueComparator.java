package com.raltalor.purple.android.kiosk.purple;

import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

import java.io.Serializable;
import java.util.Comparator;

public final class IssueComparator implements Comparator<Issue>, Serializable {

    private static final long serialVersionUID = 1878551230572449804L;

    public static final Comparator<Issue> INSTANCE = new IssueComparator();

    private IssueComparator() {
    }

    /**
     * Newest release time first, then higher sort order first, then ascending publication
     * position.
     */
    @Override
    public int compare(Issue i1, Issue i2) {
        int result = Long.valueOf(i2.getReleaseTime()).compareTo(i1.getReleaseTime());
        if (result == 0) {
            result = Integer.valueOf(i2.getSortOrder()).compareTo(i1.getSortOrder());
            if (result == 0) {
                result = Integer.compare(i1.getPublication().getPosition(), i2.getPublication().getPosition());
            }
        }
        return result;
    }
}
