/*
 * Tests WidgetModule, which JavaScript calls to store widget data and redraw. saveData followed by
 * updateWidget redraws the small widget once the main looper runs, while updateGraphData and
 * updateLargeWidgetData draw the medium and large widgets at once. The top-level helpers and GRAPH
 * are shared with the other test files.
 */
package com.zallaro

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Two metals, Gold in profit and Silver at a loss; color holds signed ARGB ints and data holds the
 * chart points.
 */
const val GRAPH = """[{"label":"Gold","data":[1,3,2],"color":-2838729,"icon":"gold","amount":"₹1,000.00","pnlValue":"+₹90.00","isProfit":true},
{"label":"Silver","data":[4,3],"color":-6249302,"icon":"silver","amount":"₹500.00","pnlValue":"-₹10.00","isProfit":false}]"""

/** A fresh WorkManager for each test, running work at once. */
fun useTestWorkManager() {
    // SynchronousExecutor runs each enqueued work item on the calling thread before enqueue
    // returns.
    WorkManagerTestInitHelper.initializeTestWorkManager(Host.app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/**
 * The drawn view the host holds for a widget id.
 */
fun widgetView(id: Int): View = shadowOf(Host.manager).getViewFor(id)

fun drainStartedServices() {
    // Pops until peek finds nothing, because nextStartedService fails on an empty queue.
    while (shadowOf(Host.app).peekNextStartedService() != null) Host.nextStartedService()
}

fun textColor(view: View, viewId: Int) = view.findViewById<TextView>(viewId)!!.currentTextColor

/**
 * Robolectric hands an explicit broadcast to every receiver whose filter takes its action; a device
 * hands it to the named one alone. This leaves only the small widget's provider to receive.
 */
fun onlySmallWidgetReceivesBroadcasts() {
    shadowOf(Host.app).registeredReceivers.map { it.broadcastReceiver }
        .filter { it is MediumWidgetProvider || it is LargeWidgetProvider }.forEach { Host.app.unregisterReceiver(it) }
}

@RunWith(RobolectricTestRunner::class)
class WidgetModuleTest {
    private val module = WidgetModule(ReactApplicationContext(Host.app))

    @Before
    fun setUp() {
        useTestWorkManager()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun saveDataThenUpdateWidgetDrawsSmallWidget() {
        // Keeps the medium and large providers from also handling updateWidget's broadcast.
        onlySmallWidgetReceivesBroadcasts()
        val id = Host.place(MyWidgetProvider::class.java, R.layout.widget_layout)
        module.saveData("₹1,500.00", "₹120.00", "8.70", true, true)
        module.updateWidget()
        // The redraw happens only once idle delivers the queued broadcast.
        idle()
        assertEquals(SMALL_SHOWS, Host.shows(id))
        assertEquals(R.drawable.profit_backgroud, shadowOf(widgetView(id).findViewById<View>(R.id.profitContainer)!!.background).createdFromResId)

        module.saveData("₹1,300.00", "-₹80.00", "5.80", false, true)
        module.updateWidget()
        idle()
        assertEquals("Total Balance | ₹1,300.00 | P&L | [downtriangle] | -₹80.00 | [downtriangle] | 5.80%", Host.shows(id))
        assertEquals(R.drawable.loss_background, shadowOf(widgetView(id).findViewById<View>(R.id.profitContainer)!!.background).createdFromResId)

        // Same figures, but with the last argument false the widget switches to sign-in text.
        module.saveData("₹1,300.00", "-₹80.00", "5.80", false, false)
        module.updateWidget()
        idle()
        assertEquals("Sign in to the app to see your balance", Host.shows(id))
    }

    @Test
    fun updateGraphDataDrawsMediumWidgetRows() {
        val id = Host.place(MediumWidgetProvider::class.java, R.layout.medium_widget_layout)
        assertEquals("Sign in to the app to see your metals", Host.shows(id))
        // Draws at once, with no idle needed.
        module.updateGraphData(GRAPH, true)
        assertEquals("[goldbar] | Gold | [chart] | ₹1,000.00 | [triangle] | +₹90.00 | " +
            "[silverbar] | Silver | [chart] | ₹500.00 | [downtriangle] | -₹10.00", Host.shows(id))
        val rows = widgetView(id).findViewById<ViewGroup>(R.id.graphInnerContainer)!!
        // P&L text is green on a profit and red on a loss.
        assertEquals(Color.parseColor("#00B57A"), textColor(rows.getChildAt(0), R.id.graphPnlValue))
        assertEquals(Color.parseColor("#DB1A1A"), textColor(rows.getChildAt(1), R.id.graphPnlValue))
        // In the medium widget only the rows before the last keep a bottom border.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.bottomBorder)!!.visibility)
        assertEquals(View.GONE, rows.getChildAt(1).findViewById<View>(R.id.bottomBorder)!!.visibility)
    }

    @Test
    fun updateLargeWidgetDataDrawsLargeWidget() {
        val id = Host.place(LargeWidgetProvider::class.java, R.layout.large_widget_layout)
        module.updateLargeWidgetData(GRAPH, "₹1,500.00", "₹120.00", "8.70", true, true, "Gold 10g")
        assertEquals("Total Balance | ₹1,500.00 | P&L | [triangle] | ₹120.00 | [triangle] | 8.70% | Gold 10g | " +
            "[goldbar] | Gold | [chart] | ₹1,000.00 | [triangle] | +₹90.00 | " +
            "[silverbar] | Silver | [chart] | ₹500.00 | [downtriangle] | -₹10.00", Host.shows(id))
        val rows = widgetView(id).findViewById<ViewGroup>(R.id.graphContainer)!!
        // Unlike the medium widget, the large one keeps the last row's bottom border.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById<View>(R.id.bottomBorder)!!.visibility)
    }

    @Test
    fun triggerIncrementServiceStartsServiceInForeground() {
        // Discards the start the application queued at launch, so the next one is the module's.
        Host.nextStartedService()
        module.triggerIncrementService()
        val started = Host.nextStartedService()
        assertEquals("com.zallaro.WIDGET_API_TRIGGER", started.action)
        // The WIDGET_API_TRIGGER start also brings the service to the foreground.
        val service = Host.startService(started)
        Host.awaitRefresh()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        service.destroy()
    }
}
