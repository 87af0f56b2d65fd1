/*
 * Drives IncrementService's refresh. A server answer is stored in the WidgetData preferences and
 * drawn on all three widget sizes, while a failing or signed-out refresh clears the data and shows
 * signed-out text. Each test places all three widgets, which queues the service start that
 * refresh() uses by default. Sign-in is reset afterward because FirebaseAuth and FirebaseFunctions
 * keep process-wide instances.
 */
package com.zallaro

import android.app.UiModeManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class IncrementServiceTest {
    /**
     * Mirrors getWidgetData's answer; graphData is a JSON string holding GRAPH, and the first test
     * checks that it is stored unparsed.
     */
    private val answer = """{"totalBalance":"₹1,500.00","pnlValue":"₹120.00","pnlPercentage":"8.70","isProfit":true,
        "largeWidgetUserMetalText":"Gold 10g","graphData":${Gson().toJson(GRAPH)},"theme":"dark"}"""
    private val prefs = Host.app.getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
    private val services = mutableListOf<ServiceController<IncrementService>>()
    private var small = 0
    private var medium = 0
    private var large = 0

    @Before
    fun setUp() {
        // Must come before placing widgets, since placing runs WidgetUpdateWorker.
        useTestWorkManager()
        small = Host.place(MyWidgetProvider::class.java, R.layout.widget_layout)
        medium = Host.place(MediumWidgetProvider::class.java, R.layout.medium_widget_layout)
        large = Host.place(LargeWidgetProvider::class.java, R.layout.large_widget_layout)
        Host.goOnline()
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        Host.signIn(null, null)
    }

    /**
     * By default takes the start queued by placing the widgets, so each call uses up one queued
     * intent.
     */
    private fun refresh(intent: Intent = Host.nextStartedService()) {
        services.add(Host.startService(intent))
        Host.awaitRefresh()
    }

    private fun color(id: Int) = ContextCompat.getColor(Host.app, id)

    private fun assertSignedOutIn(background: Int) {
        // Only the login flag survives; all other stored data is removed.
        assertEquals(mapOf("is_logged_in" to "false"), prefs.all)
        assertEquals("Sign in to the app to see your balance", Host.shows(small))
        assertEquals("Sign in to the app to see your metals", Host.shows(medium))
        assertEquals("Sign in to the app to see your portfolio | Your balance and metals will show here", Host.shows(large))
        assertEquals(color(background), (widgetView(small).findViewById<View>(R.id.widgetRoot)!!.background as ColorDrawable).color)
    }

    @Test
    fun signedInRefreshStoresDataAndDrawsItInUsersTheme() {
        Host.signIn("user-1", answer)
        refresh()
        assertEquals("₹1,500.00", prefs.getString("total_balance", null))
        assertEquals("true", prefs.getString("is_profit", null))
        assertEquals(GRAPH, prefs.getString("graphData", null))
        assertEquals(SMALL_SHOWS, Host.shows(small))
        assertTrue(Host.shows(medium).startsWith("[goldbar] | Gold | [chart] | ₹1,000.00"))
        assertTrue(Host.shows(large).startsWith("$SMALL_SHOWS | Gold 10g | [goldbar] | Gold"))
        assertEquals(color(R.color.widget_background_dark), (widgetView(small).findViewById<View>(R.id.widgetRoot)!!.background as ColorDrawable).color)
        assertEquals(color(R.color.widget_text_dark), textColor(widgetView(large), R.id.userMetalsText))
        assertEquals(color(R.color.widget_background_dark), (widgetView(medium).background as ColorDrawable).color)
    }

    @Test
    fun answerWithoutOrWithMalformedGraphDataStillDrawsBalance() {
        onlySmallWidgetReceivesBroadcasts()
        // First no graphData key at all, then a graphData string cut off after "[{", which is not
        // valid JSON.
        for (graph in listOf("", "\"graphData\":\"[{\",")) {
            Host.signIn("user-1", answer.substringBefore("\"graphData\"") + graph + "\"theme\":\"dark\"}")
            refresh(Intent(Host.app, IncrementService::class.java))
            assertEquals(SMALL_SHOWS, Host.shows(small))
            // With no usable graph rows the medium widget shows nothing visible, while the large
            // one keeps its balance and metals text.
            assertEquals("", Host.shows(medium))
            assertEquals("$SMALL_SHOWS | Gold 10g", Host.shows(large))
        }
    }

    @Test
    fun failingServerCallClearsDataAndShowsSignedOutInSystemTheme() {
        // Data is stored first, so the test can show that the failure removes it.
        WidgetModule(ReactApplicationContext(Host.app)).saveData("₹1.00", "₹1.00", "1.00", true, true)
        (Host.app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).nightMode = UiModeManager.MODE_NIGHT_YES
        // System night mode is on and no getWidgetData handler exists, so the call fails and the
        // signed-out layout follows the night theme.
        Host.signIn("user-1", null)
        refresh()
        assertSignedOutIn(R.color.widget_background_dark)
    }

    @Test
    fun signedOutRefreshShowsSignedOutLayout() {
        WidgetModule(ReactApplicationContext(Host.app)).saveData("₹1.00", "₹1.00", "1.00", true, true)
        // No user is signed in, so the stored data is cleared; the system default is not night
        // mode, hence the light background.
        refresh()
        assertSignedOutIn(R.color.widget_background_light)
    }

    @Test
    fun widgetTapRefreshesAndOpensApp() {
        Host.signIn("user-1", answer)
        // Signing in alone redraws nothing; the widget keeps its signed-out text until a refresh.
        assertEquals("Sign in to the app to see your balance", Host.shows(small))
        // Empties the queue so the next started service is the tap's.
        drainStartedServices()
        widgetView(small).findViewById<View>(R.id.widgetRoot)!!.performClick()
        val tap = Host.nextStartedService()
        assertEquals(MyWidgetProvider.ACTION_WIDGET_CLICK, tap.action)
        assertEquals(small, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        refresh(tap)
        // Besides refreshing, handling the tap opens MainActivity in a new task and clears the
        // activities above it.
        val open = shadowOf(Host.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, open.flags)
        assertEquals(SMALL_SHOWS, Host.shows(small))
        // The service runs one counter thread, and it ends with the service.
        assertEquals(1, Host.counterThreads().size)
        services.forEach { it.destroy() }
        services.clear()
        // Waits up to 5 s per thread for the counters to end after the service is destroyed.
        Host.counterThreads().forEach { it.join(5000) }
        assertEquals(emptySet<Thread>(), Host.counterThreads())
    }
}
