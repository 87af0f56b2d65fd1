/*
 * Checks the app's startup under Robolectric. Launching the application queues a start of
 * IncrementService, which then runs in the foreground. The React host lists the autolinked
 * packages first and WidgetPackage last. MainActivity gets as far as the native JavaScript engine.
 */
package com.zallaro

import androidx.appcompat.R as AppCompatR
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private var service: ServiceController<IncrementService>? = null

    @After
    fun stopService() {
        service?.destroy()
    }

    @Test
    fun appStartRunsWidgetServiceInForeground() {
        assertTrue(Host.app is MainApplication)
        // Pops the service start that the application queued while launching.
        val started = Host.nextStartedService()
        assertEquals(IncrementService::class.java.name, started.component?.className)
        assertEquals(MyWidgetProvider.ACTION_WIDGET_ADDED, started.action)
        service = Host.startService(started)
        Host.awaitRefresh()
        assertEquals(1, shadowOf(service!!.get()).lastForegroundNotificationId)
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
    }

    @Test
    fun packagesHoldAutolinkedOnesAndWidgetModule() {
        val host = (Host.app as MainApplication).reactNativeHost
        // getPackages is not public, so reflection opens it to read the list the host hands React
        // Native.
        val getPackages = MainReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        val packages = getPackages.invoke(host) as List<*>
        assertTrue(packages[0] is MainReactPackage)
        val widgetPackage = packages.last() as WidgetPackage
        val modules = widgetPackage.createNativeModules(ReactApplicationContext(Host.app))
        // JavaScript finds the module by this name.
        assertEquals(listOf("WidgetModule"), modules.map { it.name })
        assertTrue(widgetPackage.createViewManagers(ReactApplicationContext(Host.app)).isEmpty())
    }

    @Test
    fun mainActivityGetsPastAppCompatToReactNativesEngine() {
        val activity = Robolectric.buildActivity(MainActivity::class.java)
        // Under Robolectric the Hermes native library cannot load, so setup fails; failing there
        // shows the theme and AppCompat checks had already passed.
        val error = assertThrows(UnsatisfiedLinkError::class.java) { activity.setup() }
        assertTrue(error.message, error.message!!.contains("hermes"))
        val theme = activity.get().obtainStyledAttributes(AppCompatR.styleable.AppCompatTheme)
        assertTrue(theme.hasValue(AppCompatR.styleable.AppCompatTheme_windowActionBar))
    }
}
