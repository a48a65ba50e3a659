/*
 * Has no layout of its own. putExtras(intent) copies every extra it received, so notification data
 * such as an order id reaches MainActivity unchanged.
 */
package co.sellator.clicknicandroid

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Entry point from the home screen and from notifications: opens MainActivity with the extras it
 * was started with, then finishes.
 */
class LauncherActivity: Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java).putExtras(intent))
        finish()
    }
}
