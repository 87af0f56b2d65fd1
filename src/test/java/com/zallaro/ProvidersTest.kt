/*
 * Checks the widget providers' broadcasts under Robolectric. Placing, refreshing, restoring and
 * booting each redraw widgets from what store() writes to the WidgetData preferences, and placing
 * or booting starts IncrementService. WorkManager runs synchronously, and idle() drains the main
 * looper so broadcasts are delivered before the assertions. The last tests check that repeated
 * system updates do not multiply chart rows, and which metals get a chart and an icon.
 */
package com.zallaro

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The texts and image names the small widget shows in layout order, as Host.shows joins them;
 * "[triangle]" marks a profit and becomes "[downtriangle]" on a loss.
 */
const val SMALL_SHOWS = "Total Balance | ₹1,500.00 | P&L | [triangle] | ₹120.00 | [triangle] | 8.70%"

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    private val module = WidgetModule(ReactApplicationContext(Host.app))
    private val prefs = Host.app.getSharedPreferences("WidgetData", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        useTestWorkManager()
    }

    /**
     * Delivers queued broadcasts, since sendBroadcast only queues them on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun store() {
        // The last argument true marks the user signed in; with false the widgets show sign-in
        // text.
        module.saveData("₹1,500.00", "₹120.00", "8.70", true, true)
        // Written straight to the keys the widgets read, since saveData's arguments include
        // neither.
        prefs.edit().putString("graphData", GRAPH).putString("userMetals", "Gold 10g").apply()
    }

    @Test
    fun placingSmallWidgetRunsWorkerThatDrawsIt() {
        store()
        val id = Host.place(MyWidgetProvider::class.java, R.layout.widget_layout)
        // The worker is tagged with its class name, and the synchronous executor has already
        // finished it.
        val work = WorkManager.getInstance(Host.app).getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get()
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), work.map { it.state })
        assertEquals(SMALL_SHOWS, Host.shows(id))
    }

    @Test
    fun refreshAndRestoreRedrawFromStoredData() {
        // Placed before any data, so the redraws below are what fill them.
        val small = Host.place(MyWidgetProvider::class.java, R.layout.widget_layout)
        val medium = Host.place(MediumWidgetProvider::class.java, R.layout.medium_widget_layout)
        val large = Host.place(LargeWidgetProvider::class.java, R.layout.large_widget_layout)
        store()
        for (provider in listOf(MyWidgetProvider::class.java, MediumWidgetProvider::class.java, LargeWidgetProvider::class.java)) {
            // Each provider gets its own broadcast, so each size is redrawn.
            Host.app.sendBroadcast(Intent(Host.app, provider).setAction(MyWidgetProvider.ACTION_REFRESH_WIDGET))
        }
        idle()
        assertEquals(SMALL_SHOWS, Host.shows(small))
        assertTrue(Host.shows(medium).startsWith("[goldbar] | Gold"))
        assertTrue(Host.shows(large).startsWith("$SMALL_SHOWS | Gold 10g | [goldbar] | Gold"))

        // A loss, so both arrows turn to downtriangle; Platinum replaces Gold in the graph.
        module.saveData("₹900.00", "-₹40.00", "4.25", false, true)
        prefs.edit().putString("graphData", GRAPH.replace("Gold", "Platinum")).apply()
        for ((provider, id) in listOf(MyWidgetProvider::class.java to small, MediumWidgetProvider::class.java to medium, LargeWidgetProvider::class.java to large)) {
            // Restore maps old ids (100 + id, arbitrary here) to the placed ids, and the providers
            // redraw the new ids from stored data.
            Host.app.sendBroadcast(Intent(Host.app, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, intArrayOf(100 + id))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        idle()
        assertEquals("Total Balance | ₹900.00 | P&L | [downtriangle] | -₹40.00 | [downtriangle] | 4.25%", Host.shows(small))
        assertTrue(Host.shows(medium).startsWith("[platinumbar] | Platinum"))
        assertTrue(Host.shows(large).contains("₹900.00 | P&L | [downtriangle]"))
        assertTrue(Host.shows(large).contains("[platinumbar] | Platinum"))
    }

    @Test
    fun bootRunsWorkerAndRestartsServiceForPlacedWidgets() {
        val small = Host.place(MyWidgetProvider::class.java, R.layout.widget_layout)
        val medium = Host.place(MediumWidgetProvider::class.java, R.layout.medium_widget_layout)
        // Clears the starts queued by placing, so only the boot's starts remain.
        drainStartedServices()
        store()
        // An implicit broadcast reaches every receiver registered for boot.
        Host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(SMALL_SHOWS, Host.shows(small))
        assertTrue(Host.shows(medium).startsWith("[goldbar] | Gold"))
        val started = Host.nextStartedService()
        assertEquals(IncrementService::class.java.name, started.component?.className)
        assertEquals(MyWidgetProvider.ACTION_WIDGET_ADDED, started.action)
        // Two placed widgets yield one service start, not one each.
        assertNull(shadowOf(Host.app).peekNextStartedService())
    }

    @Test
    fun placingMediumOrLargeWidgetStartsService() {
        for ((provider, layout) in listOf(MediumWidgetProvider::class.java to R.layout.medium_widget_layout,
                LargeWidgetProvider::class.java to R.layout.large_widget_layout)) {
            // Drained on each pass so the start checked belongs to this placement.
            drainStartedServices()
            Host.place(provider, layout)
            val started = Host.nextStartedService()
            assertEquals(IncrementService::class.java.name, started.component?.className)
            assertEquals(MyWidgetProvider.ACTION_WIDGET_ADDED, started.action)
        }
    }

    @Test
    fun systemUpdateKeepsChartRowsAndRowsFollowData() {
        val medium = Host.place(MediumWidgetProvider::class.java, R.layout.medium_widget_layout)
        val large = Host.place(LargeWidgetProvider::class.java, R.layout.large_widget_layout)
        store()
        val rows = { id: Int, container: Int ->
            // A host that inflates the widget anew (after a rotation, say) shows only the last update.
            shadowOf(Host.manager).reconstructWidgetViewAsIfPhoneWasRotated(id)
            widgetView(id).findViewById<ViewGroup>(container)!!.childCount
        }
        // The system's update, which draws each widget twice: once in the base class, once in the provider's branch.
        for ((provider, id) in listOf(MediumWidgetProvider() to medium, LargeWidgetProvider() to large)) {
            provider.onReceive(Host.app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        // GRAPH has two entries, so two rows show the double draw did not add rows twice.
        assertEquals(2, rows(medium, R.id.graphInnerContainer))
        assertEquals(2, rows(large, R.id.graphContainer))
        // Keeps only Gold: the text before the first ",\n" is "[{...Gold...}", and "]" closes the
        // array.
        prefs.edit().putString("graphData", GRAPH.substringBefore(",\n") + "]").apply()
        MediumWidgetProvider.updateAppWidget(Host.app, Host.manager, medium)
        // Rows follow the data: one entry now, so one row.
        assertEquals(1, rows(medium, R.id.graphInnerContainer))
    }

    /**
     * Native graphics make the bitmaps hold real pixels, so the test can read them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chartsDrawOnlyVaryingDataAndIconsOnlyKnownMetals() {
        val id = Host.place(LargeWidgetProvider::class.java, R.layout.large_widget_layout)
        // Copper rises and falls, Gold is flat, Rhodium has one point and "gold" has none; every
        // icon field is empty.
        val graph = """[{"label":"Copper","data":[1,3,2],"color":-16776961,"icon":"","amount":"1","pnlValue":"1","isProfit":true},
            {"label":"Gold","data":[5,5,5],"color":-16776961,"icon":"","amount":"2","pnlValue":"2","isProfit":true},
            {"label":"Rhodium","data":[7],"color":-16776961,"icon":"","amount":"3","pnlValue":"3","isProfit":true},
            {"label":"gold","data":[],"color":-16776961,"icon":"","amount":"4","pnlValue":"4","isProfit":true}]"""
        module.updateLargeWidgetData(graph, "₹0.00", "₹0.00", "0.00", true, true, "")
        val rows = widgetView(id).findViewById<ViewGroup>(R.id.graphContainer)!!
        // Samples every fifth pixel in each direction for any value other than 0, which is
        // transparent black.
        val drawn = (0 until rows.childCount).map { i ->
            val bitmap = (rows.getChildAt(i).findViewById<ImageView>(R.id.widgetGraphImage)!!.drawable as BitmapDrawable).bitmap
            (0 until bitmap.width step 5).any { x -> (0 until bitmap.height step 5).any { y -> bitmap.getPixel(x, y) != 0 } }
        }
        // Only varying data gets a chart line; flat, single-point and empty series draw nothing.
        assertEquals(listOf(true, false, false, false), drawn)
        // Icons follow the label with its exact case: Copper and Gold get bars, while Rhodium and
        // lowercase gold get none.
        assertEquals(listOf(R.drawable.copperbar, R.drawable.goldbar, null, null), (0 until rows.childCount).map { i ->
            rows.getChildAt(i).findViewById<ImageView>(R.id.graphMetalIcon)!!.drawable?.let { shadowOf(it).createdFromResId }
        })
    }
}
