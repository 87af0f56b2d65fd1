/*
 * Draws a home-screen widget from values that other code stores as strings in the "WidgetData"
 * shared preferences. The update, refresh, boot and restore paths all end in updateAppWidget. That
 * method rereads the preferences every time and builds a fresh RemoteViews for either the
 * logged-in or the logged-out state. In the logged-in state it adds one row per GraphData entry,
 * each with a chart bitmap from createCustomGraph. Taps on the widget go to IncrementService
 * through a per-instance PendingIntent, and the same service is also started when the first
 * instance is placed and after boot.
 */
package com.zallaro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class LargeWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * The click action goes to IncrementService with the widget id, the refresh action makes
         * onReceive redraw every instance, and the added action starts IncrementService.
         */
        const val ACTION_WIDGET_CLICK = "com.zallaro.ACTION_WIDGET_CLICK"
        const val ACTION_REFRESH_WIDGET = "com.zallaro.ACTION_REFRESH_WIDGET"
        const val ACTION_WIDGET_ADDED = "com.zallaro.ACTION_WIDGET_ADDED"

        /**
         * One chart row, filled by Gson from the JSON array under "graphData" by matching field
         * names; color is a packed ARGB int used for both the line and its fill, and label selects
         * the metal icon.
         */
        data class GraphData(
            val color: Int,
            val data: List<Float>,
            val label: String,
            val icon: String,
            val amount: String,
            val pnlValue: String,
            val isProfit: Boolean
        )

        /**
         * Rebuilds the whole view of one widget instance from the preferences and pushes it. Any
         * exception is logged, and the manager's updateAppWidget is then never reached, so that
         * instance keeps what it showed before.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                val views = RemoteViews(context.packageName, R.layout.large_widget_layout)
                val prefs = context.getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
                
                val jsonRaw = prefs.getString("graphData", "[]")
                val userMetals = prefs.getString("userMetals", "")
                // Flags are stored as the strings "true" and "false". Only the exact string "true"
                // counts, and a missing key falls back to the defaults given here.
                val isLoggedIn = prefs.getString("is_logged_in", "false") ?: "false"
                val totalBalance = prefs.getString("total_balance", "₹0.00") ?: "₹0.00"
                val profit = prefs.getString("profit", "₹0.00") ?: "₹0.00"
                val profitPercentage = prefs.getString("profit_percentage", "0.00") ?: "0.00"
                val isProfit = prefs.getString("is_profit", "false") ?: "false"

                val intent = Intent(context, IncrementService::class.java).apply {
                    action = ACTION_WIDGET_CLICK
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // From Android 8.0 a background app must start this service as a foreground
                // service, hence getForegroundService there.
                val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The widget id doubles as the request code. Extras are not part of
                    // PendingIntent matching, so with one shared code FLAG_UPDATE_CURRENT would
                    // overwrite the id extra for every instance.
                    PendingIntent.getForegroundService(
                        context,
                        appWidgetId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getService(
                        context,
                        appWidgetId,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }
                
                // Root and chart container get the same PendingIntent, so a tap on either area
                // sends the same intent.
                views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent)
                views.setOnClickPendingIntent(R.id.graphContainer, pendingIntent)

                // Logged-in shows the balance, profit and metals views and hides the login
                // prompts, and the else branch flips the same nine views the other way. A view
                // added to one list must be added to the other.
                if (isLoggedIn == "true") {
                    views.setViewVisibility(R.id.widgetTotalBalanceLabel, View.VISIBLE)
                    views.setViewVisibility(R.id.bottomBorder, View.VISIBLE)
                    views.setViewVisibility(R.id.userMetals, View.VISIBLE)
                    views.setViewVisibility(R.id.LoginTextSupporter, View.GONE)
                    views.setViewVisibility(R.id.widgetTotalBalance, View.VISIBLE)
                    views.setViewVisibility(R.id.widgetPLTitle, View.VISIBLE)
                    views.setViewVisibility(R.id.profitContainer, View.VISIBLE)
                    views.setViewVisibility(R.id.profitPercentageContainer, View.VISIBLE)
                    views.setViewVisibility(R.id.LoginText, View.GONE)
                    views.setInt(R.id.widgetTotalBalance, "setMinHeight", 0)
                    views.setTextViewText(R.id.widgetTotalBalance, totalBalance)
                    views.setTextViewText(R.id.widgetProfit, profit)
                    // The percent sign is appended here, so the stored value is a bare number:
                    // "4.25" displays as "4.25%".
                    views.setTextViewText(R.id.widgetProfitPercentage, "$profitPercentage%")
                    views.setTextViewText(R.id.userMetalsText, "$userMetals")
                    // One is_profit test picks the background for both containers and the triangle
                    // for both icons, so the two always match.
                    val profitBackground = if (isProfit == "true") R.drawable.profit_backgroud else R.drawable.loss_background
                    views.setInt(R.id.profitContainer, "setBackgroundResource", profitBackground)
                    views.setInt(R.id.profitPercentageContainer, "setBackgroundResource", profitBackground)
                    val triangleIcon = if (isProfit == "true") R.drawable.triangle else R.drawable.downtriangle
                    views.setImageViewResource(R.id.widgetPLIcon, triangleIcon)
                    views.setImageViewResource(R.id.widgetPLIcons, triangleIcon)

                    // An empty stored string skips the rows entirely. The default "[]" parses to
                    // an empty list, which clears the container and adds nothing.
                    if (!jsonRaw.isNullOrEmpty()) {
                        val graphDataList = Gson().fromJson<List<GraphData>>(
                            jsonRaw,
                            object : TypeToken<List<GraphData>>() {}.type
                        )
                        val graphContainerId = R.id.graphContainer
                        // Each update replaces the whole widget, so the rows are built every time.
                        // Clears old rows before adding, otherwise repeated rebuilds would append
                        // duplicates.
                        views.removeAllViews(graphContainerId)
                        for (graphData in graphDataList) {
                            val bitmap = createCustomGraph(graphData.data, graphData.color)
                            val graphItemView = RemoteViews(context.packageName, R.layout.graph_item_layout)
                            graphItemView.setImageViewBitmap(R.id.widgetGraphImage, bitmap)
                            graphItemView.setTextViewText(R.id.graphLabel, graphData.label)
                            // Labels that getMetalImage does not recognise leave the row layout's
                            // own image in graphMetalIcon.
                            val metalIcon = getMetalImage(graphData.label)
                            metalIcon?.let {
                                graphItemView.setImageViewResource(R.id.graphMetalIcon, it)
                            }
                            graphItemView.setTextViewText(R.id.graphAmount, graphData.amount)
                            graphItemView.setTextViewText(R.id.graphPnlValue, graphData.pnlValue)
                            // The row's own isProfit, not the overall is_profit flag, picks green
                            // #00B57A or red #DB1A1A. That colour is used for the text and,
                            // through a colour filter, for the triangle icon.
                            val pnlColor = if (graphData.isProfit) Color.parseColor("#00B57A") else Color.parseColor("#DB1A1A")
                            graphItemView.setViewVisibility(R.id.bottomBorder, View.VISIBLE)
                            graphItemView.setTextColor(R.id.graphPnlValue, pnlColor)
                            val pnlIcon = if (graphData.isProfit) R.drawable.triangle else R.drawable.downtriangle
                            graphItemView.setImageViewResource(R.id.graphPnlIcon, pnlIcon)
                            graphItemView.setInt(R.id.graphPnlIcon, "setColorFilter", pnlColor)
                            views.addView(graphContainerId, graphItemView)
                        }
                    } 
                } else {
                    views.setViewVisibility(R.id.widgetTotalBalanceLabel, View.GONE)
                    views.setViewVisibility(R.id.bottomBorder, View.GONE)
                    views.setViewVisibility(R.id.userMetals, View.GONE)
                    views.setViewVisibility(R.id.LoginTextSupporter, View.VISIBLE)
                    views.setViewVisibility(R.id.widgetTotalBalance, View.GONE)
                    views.setViewVisibility(R.id.widgetPLTitle, View.GONE)
                    views.setViewVisibility(R.id.profitContainer, View.GONE)
                    views.setViewVisibility(R.id.profitPercentageContainer, View.GONE)
                    views.setViewVisibility(R.id.LoginText, View.VISIBLE)
                    views.setInt(R.id.widgetTotalBalance, "setMinHeight", 0)
                }

                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d("LargeWidgetProvider", "Updated widget $appWidgetId, isLoggedIn: $isLoggedIn")
            } catch (e: Exception) {
                Log.e("LargeWidgetProvider", "Error in updateAppWidget: ${e.message}", e)
            }
        }

        /**
         * Maps a row label to its bar drawable by exact, case-sensitive match; "gold" or any
         * unlisted label returns null.
         */
        private fun getMetalImage(metal: String): Int? {
            return when (metal) {
                "Gold" -> R.drawable.goldbar
                "Silver" -> R.drawable.silverbar
                "Platinum" -> R.drawable.platinumbar
                "Palladium" -> R.drawable.palladiumbar
                "Copper" -> R.drawable.copperbar
                else -> null
            }
        }

        /**
         * Draws a smoothed line with a gradient fill on a fixed 500x200 canvas. Empty or flat
         * data returns a blank bitmap.
         */
        private fun createCustomGraph(
            data: List<Float>,
            color: Int
        ): Bitmap {
            // All coordinates below are in this 500x200 space and the canvas scales them down, so
            // stroke width and padding are in these units too.
            val width = 500
            val height = 200
            // Drawn at half size (250x100 pixels) so that several charts fit in one widget update.
            val bitmap = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap).apply { scale(0.5f, 0.5f) }
            val linePaint = Paint().apply {
                this.color = color
                strokeWidth = 5f
                isAntiAlias = true
                style = Paint.Style.STROKE
            }
            val fillPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
                // The gradient runs from the line colour at alpha 150 at the top of the 200-unit
                // canvas to fully transparent at the bottom, regardless of where the data lies.
                shader = LinearGradient(
                    0f, 0f, 0f, height.toFloat(),
                    Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)),
                    Color.TRANSPARENT,
                    Shader.TileMode.CLAMP
                )
            }
            // A single value has zero range, so it also returns a blank bitmap before xStep would
            // divide by zero.
            if (data.isEmpty()) return bitmap
            val minY = data.minOrNull() ?: 0f
            val maxY = data.maxOrNull() ?: 1f
            val rangeY = maxY - minY
            if (rangeY == 0f) return bitmap
            val paddingX = 20f
            val paddingY = 20f
            val graphWidth = width - 2 * paddingX
            val graphHeight = height - 2 * paddingY
            val path = Path()
            val fillPath = Path()
            // Points are spread evenly over the 460-unit width. For data [1, 3, 2]: range 2, xStep
            // 230, points at (20,180), (250,20) and (480,100).
            val xStep = graphWidth / (data.size - 1)
            val startX = paddingX
            // Y is inverted: maxY maps to y=20 at the top and minY to y=180, leaving 20 units of
            // padding at each edge.
            val startY = paddingY + (maxY - data.first()) / rangeY * graphHeight
            path.moveTo(startX, startY)
            // The fill outline starts on the bottom edge under the first point, so closing it
            // later encloses the area beneath the curve.
            fillPath.moveTo(startX, height.toFloat())
            fillPath.lineTo(startX, startY)
            // For [1, 3, 2] the loop emits quadTo(20,180, 135,100) and then quadTo(250,20,
            // 365,60). The first segment's control equals its start, so that segment is drawn
            // straight.
            for (i in 1 until data.size) {
                val x1 = paddingX + (i - 1) * xStep
                val y1 = paddingY + (maxY - data[i - 1]) / rangeY * graphHeight
                val x2 = paddingX + i * xStep
                val y2 = paddingY + (maxY - data[i]) / rangeY * graphHeight
                val midX = (x1 + x2) / 2f
                val midY = (y1 + y2) / 2f
                // Each previous point is the control, and the curve ends at the midpoint to the
                // next point.
                path.quadTo(x1, y1, midX, midY)
                fillPath.quadTo(x1, y1, midX, midY)
            }
            // A straight line from the last midpoint reaches the newest point at x=480.
            val lastY = paddingY + (maxY - data.last()) / rangeY * graphHeight
            path.lineTo(width - paddingX, lastY)
            fillPath.lineTo(width - paddingX, lastY)
            // Drops to the bottom-right corner so that close() returns along the bottom edge to
            // the start.
            fillPath.lineTo(width - paddingX, height.toFloat())
            fillPath.close()
            // The fill is drawn first so the line sits on top of its gradient.
            canvas.drawPath(fillPath, fillPaint)
            canvas.drawPath(path, linePaint)
            return bitmap
        }
    }

    /**
     * Runs when the first instance of this provider is placed; ContextCompat uses
     * startForegroundService from Android 8.0 and startService below it.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val serviceIntent = Intent(context, IncrementService::class.java).apply {
            action = ACTION_WIDGET_ADDED
        }
        ContextCompat.startForegroundService(context, serviceIntent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            // updateAppWidget catches its own exceptions, so one failing instance does not stop
            // the loop over the rest.
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        } catch (e: Exception) {
            Log.e("LargeWidgetProvider", "Error updating widget: ${e.message}", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            // The refresh action carries no ids, so the ids of every placed instance of this
            // provider are looked up and all are redrawn.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE, ACTION_REFRESH_WIDGET -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, LargeWidgetProvider::class.java))
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, LargeWidgetProvider::class.java))
                // With no instances placed, boot does nothing. Otherwise the service is started
                // first and then the instances are redrawn from the stored preferences.
                if (appWidgetIds.isNotEmpty()) {
                    val serviceIntent = Intent(context, IncrementService::class.java).apply {
                        action = ACTION_WIDGET_ADDED
                    }
                    ContextCompat.startForegroundService(context, serviceIntent)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
        }
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Restored instances get new ids, so they are drawn under those.
        onUpdate(context, appWidgetManager, newWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }
}
