/*
 * React Native loads the JavaScript component registered as "zallaro", so the two names must match
 * exactly.
 */
package com.zallaro

import com.facebook.react.ReactActivity

/**
 * The app's screen: React Native draws the JavaScript app that "index" registers.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "zallaro"
}
