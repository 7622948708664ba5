package com.raltalor.purple.android.app.purple.kiosk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.raltalor.purple.android.app.purple.AppComponentProvider
import com.raltalor.purple.android.app.purple.LayoutIds
import com.raltalor.purple.android.app.purple.ViewIds
import com.raltalor.purple.android.app.purple.status.AppStatusChecker
import com.raltalor.purple.android.kiosk.purple.PurpleKioskFragment
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/**
 * The kiosk's activity and the app's launcher: the kiosk context shows its screens here. It checks
 * the app's status first, which may block the app or ask for an update.
 */
class PurpleKioskActivity : AppCompatActivity() {

    @Inject
    lateinit var appStatusChecker: AppStatusChecker

    private var statusCheck: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as AppComponentProvider).getAppComponent().inject(this)
        setContentView(LayoutIds.activity_kiosk)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(ViewIds.fragment_container, PurpleKioskFragment()).commit()
        }
        statusCheck = appStatusChecker.checkAppStatus(this)
    }

    override fun onDestroy() {
        statusCheck?.dispose()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, PurpleKioskActivity::class.java)
    }
}
