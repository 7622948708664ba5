/*
 * Callers build the launch intent with createIntent, whose extra keys are the ones onCreate reads
 * back. onCreate sets a container built in code as the content. Only on first creation does it
 * fill that container with a WebFragment made from the extras. On recreation the fragment manager
 * brings back the existing fragment.
 */
package com.raltalor.purple.android.app.purple

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.raltalor.purple.android.app.PurpleActivity
import com.raltalor.purple.android.app.WebFragmentContext
import com.raltalor.purple.android.app.purple.web.WebFragment

/**
 * Shows a web page modal over the app's screens, in its own activity without the app menu: a
 * [WebFragment] with the options the intent names.
 */
class InAppBrowserActivity : PurpleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // There is no layout file here. The id lets replace() target this container and lets a
        // restored fragment find its view again.
        setContentView(FrameLayout(this).apply { id = ViewIds.fragment_container })
        // Adding the fragment again after a rotation or a process restore would stack a second
        // WebFragment over the restored one.
        if (savedInstanceState == null) {
            // Boolean extras missing from the intent read as false. The eighth argument is fixed
            // at true, and each screen gets a new WebFragmentContext.
            val fragment = WebFragment.newInstanceWithContext(
                intent.getStringExtra(EXTRA_URL), intent.getStringExtra(EXTRA_TITLE),
                intent.getBooleanExtra(EXTRA_TITLE_BAR, false), intent.getBooleanExtra(EXTRA_APP_LOGO, false),
                intent.getBooleanExtra(EXTRA_STATUS_BAR, false), intent.getBooleanExtra(EXTRA_CONTROLS, false),
                intent.getBooleanExtra(EXTRA_OPEN_EXTERNAL, false), true, WebFragmentContext()
            )
            supportFragmentManager.beginTransaction().replace(ViewIds.fragment_container, fragment).commit()
        }
    }

    companion object {
        private const val EXTRA_URL = "EXTRA_URL"
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_TITLE_BAR = "EXTRA_TITLE_BAR"
        private const val EXTRA_APP_LOGO = "EXTRA_APP_LOGO"
        private const val EXTRA_STATUS_BAR = "EXTRA_STATUS_BAR"
        private const val EXTRA_CONTROLS = "EXTRA_CONTROLS"
        private const val EXTRA_OPEN_EXTERNAL = "EXTRA_OPEN_EXTERNAL"

        /** The web screen's options in the order of [WebFragment.newInstance]. */
        @JvmStatic
        fun createIntent(
            activity: Activity,
            url: String,
            title: String?,
            titleBar: Boolean,
            appLogo: Boolean,
            statusBar: Boolean,
            controls: Boolean,
            allowOpenExternal: Boolean,
        ): Intent = Intent(activity, InAppBrowserActivity::class.java)
            .putExtra(EXTRA_URL, url)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_TITLE_BAR, titleBar)
            .putExtra(EXTRA_APP_LOGO, appLogo)
            .putExtra(EXTRA_STATUS_BAR, statusBar)
            .putExtra(EXTRA_CONTROLS, controls)
            .putExtra(EXTRA_OPEN_EXTERNAL, allowOpenExternal)
    }
}
