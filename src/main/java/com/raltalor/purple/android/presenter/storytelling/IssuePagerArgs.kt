package com.raltalor.purple.android.presenter.storytelling

import android.os.Bundle

/**
 * The arguments an [IssuePagerFragment] was made with (see [IssuePagerFragment.newInstance]), as
 * its component reads them.
 */
class IssuePagerArgs(val arguments: Bundle)
