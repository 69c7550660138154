/*
 * WeChat pay callback activity that inherits Fluwx's entry handling unchanged.
 */
package com.brironix.libo.wxapi

import com.jarvan.fluwx.wxapi.FluwxWXEntryActivity

class WXPayEntryActivity : FluwxWXEntryActivity()
