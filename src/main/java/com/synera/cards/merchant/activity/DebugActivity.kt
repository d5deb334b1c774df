/*
 * Shows the two server base URLs, prefilled from Host, in editable fields for changing them at
 * runtime. The apply button passes both edited values to UTIL.setBaseURL and UTIL.setBaseLoginURL,
 * then restarts the app at LoginActivity.
 */
package com.synera.cards.merchant.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.synera.cards.merchant.Host
import com.synera.cards.merchant.R
import com.synera.cards.merchant.util.UTIL

class DebugActivity : AppCompatActivity() {
    lateinit var apply: Button
    lateinit var baseurl: EditText
    lateinit var baseloginurl: EditText
    var context=this@DebugActivity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forces the light theme on this screen whatever the system night-mode setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_debug)
        baseurl=findViewById(R.id.baseurl)
        baseloginurl=findViewById(R.id.baseloginurl)
        apply=findViewById(R.id.button2)

        // The fields start with the current Host values, so pressing apply without editing passes
        // those same values back.
        baseurl.setText(Host.SERVER_URL)
        baseloginurl.setText(Host.SERVER_SYNERA_URL)
        apply.setOnClickListener{
            UTIL.setBaseURL(context, baseurl.text.toString() )
            UTIL.setBaseLoginURL(context, baseloginurl.text.toString() )
            restartApp()

        }
    }

    // Schedules the login screen to open shortly, then kills the process so the new URLs take effect
    private fun restartApp() {
        val mStartActivity = Intent(applicationContext, LoginActivity::class.java)
        // Request code for the pending intent. With FLAG_CANCEL_CURRENT, an earlier pending intent
        // with the same code and intent is cancelled and replaced.
        val mPendingIntentId = 12
        val mPendingIntent = PendingIntent.getActivity(
            applicationContext,
            mPendingIntentId,
            mStartActivity,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        val mgr = applicationContext
            .getSystemService(ALARM_SERVICE) as AlarmManager
        // RTC uses wall-clock time, so this fires about 100 ms from now, after System.exit(0) has
        // ended the process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        System.exit(0)
    }
}
