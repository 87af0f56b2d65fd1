/*
 * Configures React Native with the old architecture, Hermes, the "index" entry module and
 * developer support off, and adds WidgetPackage to the autolinked packages.
 */
package com.zallaro

import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost

class MainReactNativeHost(application: MainApplication) : DefaultReactNativeHost(application) {
  override val isNewArchEnabled: Boolean = false
  override val isHermesEnabled: Boolean = true

  override fun getPackages(): List<ReactPackage> =
    PackageList(this).packages.apply {
      add(WidgetPackage())
    }

  override fun getJSMainModuleName(): String = "index"

  override fun getUseDeveloperSupport(): Boolean = false
}
