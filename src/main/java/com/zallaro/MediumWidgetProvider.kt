/*
 * Renders a home-screen widget that shows one row per entry of a JSON array stored under
 * "graphData" in the "WidgetData" shared preferences. Each row holds a small filled line chart, a
 * label, a metal icon, an amount and a profit/loss figure. updateAppWidget reads the login flag
 * and that array, builds RemoteViews, attaches a tap PendingIntent aimed at IncrementService, and
 * pushes the views to AppWidgetManager. createCustomGraph draws each chart bitmap and
 * getMetalImage maps a label to a drawable. onUpdate, onReceive and onRestored all route each
 * widget id through updateAppWidget, while onEnabled and the boot branch start IncrementService
 * with ACTION_WIDGET_ADDED.
 */
package com.zallaro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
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

class MediumWidgetProvider : AppWidgetProvider() {
    companion object {
        /**
         * These strings are compared with intent actions. ACTION_WIDGET_CLICK tags the tap intent
         * sent to IncrementService, ACTION_WIDGET_ADDED asks that service to start, and
         * ACTION_REFRESH_WIDGET is handled in onReceive below.
         */
        const val ACTION_WIDGET_CLICK = "com.zallaro.ACTION_WIDGET_CLICK"
        const val ACTION_WIDGET_ADDED = "com.zallaro.ACTION_WIDGET_ADDED"
        const val ACTION_REFRESH_WIDGET = "com.zallaro.ACTION_REFRESH_WIDGET"

        /**
         * Gson fills these properties by name through reflection, so the JSON keys in "graphData"
         * must match them exactly. color is a packed ARGB int, label also selects the icon, and
         * amount and pnlValue are displayed as given.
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
         * Builds a fresh RemoteViews for one widget id and sends it to the host in a single
         * updateAppWidget call. Any exception, malformed JSON included, is logged and swallowed
         * before that call is reached, so the host keeps whatever it last showed.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            try {
                val views = RemoteViews(context.packageName, R.layout.medium_widget_layout)
                val widgetData = context.getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
                val graphData = widgetData.getString("graphData", "[]")
                // A missing key reads as "false", and only the exact text "true" counts as logged
                // in, because the flag is stored as a string rather than a boolean.
                val isLoggedIn = widgetData.getString("is_logged_in", "false") ?: "false"
    
                // Set up click intent
                val clickIntent = Intent(context, IncrementService::class.java).apply {
                    action = MediumWidgetProvider.ACTION_WIDGET_CLICK
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
    
                // The widget id is the request code, so each widget gets its own PendingIntent
                // rather than sharing one whose extras FLAG_UPDATE_CURRENT would overwrite. From
                // Android O on, the tap starts the service as a foreground service.
                val clickPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    PendingIntent.getForegroundService(
                        context,
                        appWidgetId,
                        clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                } else {
                    PendingIntent.getService(
                        context,
                        appWidgetId,
                        clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

                // Both containers carry the same intent, so a tap anywhere over the list reaches
                // the service.
                views.setOnClickPendingIntent(R.id.graphContainer, clickPendingIntent)
                views.setOnClickPendingIntent(R.id.graphInnerContainer, clickPendingIntent)
    
                if (isLoggedIn == "true") {
                    views.setViewVisibility(R.id.LoginTextt, View.GONE)
                    
                    // The default "[]" parses to an empty list, which leaves the container with no
                    // rows.
                    if (!graphData.isNullOrEmpty()) {
                        val type = object : TypeToken<List<GraphData>>() {}.type
                        val graphDataList = Gson().fromJson<List<GraphData>>(graphData, type)
                        
                        val containerId = R.id.graphInnerContainer
    
                        // Each update replaces the whole widget, so the rows are built every time.
                        // Clear existing views
                        views.removeAllViews(containerId)

                        // Add new views for each graph
                        graphDataList.forEachIndexed { index, data ->
                            val isLastItem = index == graphDataList.size - 1
                            // The bitmap is passed by value inside the RemoteViews, which is why
                            // createCustomGraph keeps it small.
                            val graphBitmap = createCustomGraph(data.data, data.color)
                            val graphItemView =
                                RemoteViews(context.packageName, R.layout.graph_item_layout)
                            graphItemView.setImageViewBitmap(R.id.widgetGraphImage, graphBitmap)
                            graphItemView.setTextViewText(R.id.graphLabel, data.label)
                            // Unrecognised labels return null, and the row then keeps the icon set
                            // in graph_item_layout.
                            val iconResource = getMetalImage(data.label)
                            if (iconResource != null) {
                                graphItemView.setImageViewResource(R.id.graphMetalIcon, iconResource)
                            }
                            graphItemView.setTextViewText(R.id.graphAmount, data.amount)
                            graphItemView.setTextViewText(R.id.graphPnlValue, data.pnlValue)

                            // Set different colors based on profit/loss
                            val pnlColor =
                                if (data.isProfit) "#00B57A" else "#DB1A1A"
                            // A divider sits under every row except the last, so three rows show
                            // two dividers.
                            graphItemView.setViewVisibility(
                                R.id.bottomBorder,
                                if (isLastItem) View.GONE else View.VISIBLE
                            )
                            graphItemView.setTextColor(
                                R.id.graphPnlValue,
                                android.graphics.Color.parseColor(pnlColor)
                            )

                            val pnlImage =
                                if (data.isProfit) R.drawable.triangle else R.drawable.downtriangle
                            graphItemView.setImageViewResource(R.id.graphPnlIcon, pnlImage)
                            // Tints the arrow drawable with the same green or red by calling
                            // setColorFilter on the ImageView through RemoteViews.
                            graphItemView.setInt(
                                R.id.graphPnlIcon,
                                "setColorFilter",
                                android.graphics.Color.parseColor(pnlColor)
                            )
                            // Rows are appended in list order, so the first JSON entry appears at
                            // the top.
                            views.addView(containerId, graphItemView)
                        }
                    }
                } else {
                    views.setViewVisibility(R.id.LoginTextt, View.VISIBLE)
                }
    
                // Update the widget with the new views
                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d("MediumWidgetProvider", "Updated widget $appWidgetId, isLoggedIn: $isLoggedIn")
            } catch (e: Exception) {
                Log.e("MediumWidgetProvider", "Error in updateAppWidget: ${e.message}", e)
            }
        }
    
        /**
         * Maps values onto a 500×200 drawing space with 20 units of padding, draws a faded fill
         * under a smoothed line, and returns a 250×100 bitmap. Empty input, a single value or
         * all-equal values give a transparent bitmap with nothing drawn.
         */
        private fun createCustomGraph(data: List<Float>, color: Int): Bitmap {
            val width = 500
            val height = 200
            // The chart is drawn on a 500×200 canvas at half size: ARGB_8888 at 250×100 is 100,000
            // bytes per graph, and each one is carried inside the RemoteViews.
            val bitmap = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888)
            // The 0.5 scale lets every coordinate below stay in 500×200 units while the pixels
            // land on the smaller bitmap.
            val canvas = Canvas(bitmap).apply { scale(0.5f, 0.5f) }
    
            // Create paint for the line
            val paint = Paint().apply {
                this.color = color
                strokeWidth = 5f
                isAntiAlias = true
                style = Paint.Style.STROKE
            }

            // Create paint for the gradient
            val gradientPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
            }
    
            // Calculate graph dimensions with padding
            val padding = 20f
            // This leaves a 460×160 plot area that runs from x 20 to 480 and y 20 to 180.
            val graphWidth = width.toFloat() - (2 * padding)
            val graphHeight = height.toFloat() - (2 * padding)
    
            // Create gradient shader
            val gradient = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)),
                Color.TRANSPARENT, // Fade to transparent at bottom
                Shader.TileMode.CLAMP
            )
            // The shader spans the full canvas height, so the fill sits at alpha 150 at y 0 and
            // reaches full transparency at y 200.
            gradientPaint.shader = gradient

            if (data.isEmpty()) return bitmap

            // Find min and max values
            val maxValue = data.maxOrNull() ?: 1f
            val minValue = data.minOrNull() ?: 0f
            val valueRange = maxValue - minValue
    
            // A one-element list always has min equal to max and returns here, so the division by
            // data.size - 1 below never divides by zero.
            if (valueRange == 0f) return bitmap // Handle flat line case
    
            // Plot points and create smooth path
            val stepX = graphWidth / (data.size - 1)
            val path = Path()
            val gradientPath = Path() // Filled area under the line
            // The y axis is inverted: the minimum maps to 180 and the maximum to 20, so for [10,
            // 20, 15] the start is y 180.
            val startY = padding + graphHeight - ((data.first() - minValue) / valueRange * graphHeight)
            path.moveTo(padding, startY)
            // The fill path starts at the bottom edge under the first point so that, once closed,
            // it covers the area beneath the line.
            gradientPath.moveTo(padding, height.toFloat())
            gradientPath.lineTo(padding, startY)
    
            // Create a smoother path using bezier curves
            for (i in 1 until data.size) {
                // For [10, 20, 15], i = 1 gives control (20, 180) and end (135, 100); i = 2 gives
                // control (250, 20) and end (365, 60). The first curve's control point is the
                // start point itself.
                val x = padding + (i - 1) * stepX
                val y = padding + graphHeight - ((data[i - 1] - minValue) / valueRange * graphHeight)
                val nextX = padding + i * stepX
                val nextY = padding + graphHeight - ((data[i] - minValue) / valueRange * graphHeight)
                
                // Each curve ends at the midpoint between two consecutive points
                val midX = (x + nextX) / 2
                val midY = (y + nextY) / 2
                
                // The previous point is the control point and the midpoint is the end point, which
                // smooths corners.
                path.quadTo(x, y, midX, midY)
                gradientPath.quadTo(x, y, midX, midY)
            }
            // A straight line from the last midpoint reaches the final data point at x 480.
            val lastY = padding + graphHeight - ((data.last() - minValue) / valueRange * graphHeight)
            // For [10, 20, 15] this runs from (365, 60) to (480, 100).
            path.lineTo(width - padding, lastY)
            gradientPath.lineTo(width - padding, lastY)
            
            // Close the gradient path
            gradientPath.lineTo(width - padding, height.toFloat())
            gradientPath.close()

            // Draw gradient first, then line
            canvas.drawPath(gradientPath, gradientPaint)
            // Drawing the fill first keeps the line visible on top of it.
            canvas.drawPath(path, paint)
            return bitmap
        }
    
        /**
         * Matching is exact and case-sensitive, so "gold" gets no icon.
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
    }
    
    /**
     * updateAppWidget already catches its own exceptions, so one failing widget does not stop the
     * loop from reaching the others.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            // There may be multiple widgets active, so update all of them
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        } catch (e: Exception) {
            Log.e("MediumWidgetProvider", "Error updating widget: ${e.message}", e)
        }
    }
    
    /**
     * The system calls this when the first instance of this provider is placed, not for later
     * instances.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        
        // Start the service when the first widget is added
        val serviceIntent = Intent(context, IncrementService::class.java).apply {
            action = ACTION_WIDGET_ADDED
        }
        // ContextCompat uses startForegroundService on Android O and later and startService before
        // that.
        ContextCompat.startForegroundService(context, serviceIntent)
    }
    
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }
    
    /**
     * super.onReceive first dispatches the standard widget broadcasts to onUpdate, onEnabled,
     * onDeleted and onRestored. The branches below then act on the same action again.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // When the system sends a manual update to the widget
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // The ids come from AppWidgetManager rather than from the intent, so every placed
                // instance of this provider is refreshed.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, MediumWidgetProvider::class.java)
                )
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            Intent.ACTION_BOOT_COMPLETED -> {
                // After device restart, restart our service if there are active widgets
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, MediumWidgetProvider::class.java)
                )
                // With no widgets placed, a boot neither starts the service nor updates anything.
                if (appWidgetIds.isNotEmpty()) {
                    val serviceIntent = Intent(context, IncrementService::class.java).apply {
                        action = ACTION_WIDGET_ADDED
                    }
                    ContextCompat.startForegroundService(context, serviceIntent)
                    onUpdate(context, appWidgetManager, appWidgetIds)
                }
            }
            ACTION_REFRESH_WIDGET -> {
                // Refresh all widgets when requested
                val appWidgetManager = AppWidgetManager.getInstance(context)
                // This custom action carries no ids, so every instance of this provider is looked
                // up and redrawn.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, MediumWidgetProvider::class.java)
                )
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }
    
    /**
     * The backed-up ids no longer name live widgets after a restore, so only newWidgetIds are
     * passed on to be rebuilt from the current preferences.
     */
    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        // When restoring a widget from a backup
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Only the new ids are updated.
        onUpdate(context, appWidgetManager, newWidgetIds)
    }
}
