/*
 * Plain stand-in for the fluwx plugin's WeChat entry activity (WeChat's pay and sign-in service is
 * not rebuilt): it takes the intent that WeChat starts it with and finishes.
 */
package com.jarvan.fluwx.wxapi

import android.app.Activity
import android.os.Bundle

open class FluwxWXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
