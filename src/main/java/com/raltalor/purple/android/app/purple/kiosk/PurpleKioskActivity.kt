package com.raltalor.purple.android.app.purple.kiosk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.raltalor.purple.android.app.purple.LayoutIds

/**
 * The kiosk's activity and the app's launcher: the kiosk context shows its screens here.
 */
class PurpleKioskActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_kiosk)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, PurpleKioskActivity::class.java)
    }
}
