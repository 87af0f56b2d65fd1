/*
 * Starts the React Native application: it builds the host from MainReactNativeHost and initialises
 * SoLoader. It then starts IncrementService with the widget-added action, as a foreground service
 * from Android 8.0.
 */
package com.zallaro

import android.app.Application
import android.content.Intent
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      MainReactNativeHost(this)

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    SoLoader.init(this, false)
    // Ensure the widget service is started when the app starts
    try {
      val serviceIntent = Intent(this, IncrementService::class.java).apply {
        // Same string as LargeWidgetProvider.ACTION_WIDGET_ADDED, so the service gets the same
        // action as when a widget is placed.
        action = "com.zallaro.ACTION_WIDGET_ADDED"
      }
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        startForegroundService(serviceIntent)
      } else {
        startService(serviceIntent)
      }
    } catch (e: Exception) {
      android.util.Log.e("MainApplication", "Error starting service: ${e.message}", e)
    }
  }
}
