package com.raltalor.purple.android.kiosk.purple;

import androidx.fragment.app.Fragment;

/**
 * A screen made of panes (child fragments) that show or hide themselves: a pane with nothing to
 * show asks its host to hide it.
 */
public interface FragmentVisibilityHost {

    /**
     * A pane passes itself, with whether it has anything to show.
     */
    void setFragmentVisibility(Fragment fragment, boolean visible);
}
