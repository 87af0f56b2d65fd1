/*
 * Draws the small home-screen widget from string values in the "WidgetData" preferences and makes
 * each widget's tap start IncrementService. onUpdate is the one drawing path: onReceive sends
 * refresh and update broadcasts to it, onRestored passes the new ids through it, and
 * WidgetUpdateWorker calls it from a one-off WorkManager job queued on enable and after boot.
 * Every flag is read as a string, so the logged-in layout and the profit styling appear only when
 * the stored value is exactly "true".
 */
package com.zallaro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

class MyWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Handled in onReceive, where it redraws every instance of this provider.
         */
        const val ACTION_REFRESH_WIDGET = "com.zallaro.ACTION_REFRESH_WIDGET"
        /**
         * Set as the action of the tap intent built in onUpdate.
         */
        const val ACTION_WIDGET_CLICK = "com.zallaro.ACTION_WIDGET_CLICK"
        const val ACTION_WIDGET_ADDED = "com.zallaro.ACTION_WIDGET_ADDED"
    }

    /**
     * The framework calls this when the first instance of this provider is placed; it does not
     * draw directly but queues WidgetUpdateWorker, which calls onUpdate for all current ids.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val workRequest = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java).build()
        WorkManager.getInstance(context).enqueue(workRequest)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Any exception is logged and swallowed. If it happens partway through the loop, ids
        // already pushed keep their new views and the remaining ids keep whatever they showed
        // before.
        try {
            // Retrieve widget data from SharedPreferences (WidgetData)
            val prefs = context.getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
            super.onUpdate(context, appWidgetManager, appWidgetIds)

            // Login status
            val isLoggedIn = prefs.getString("is_logged_in", "false") ?: "false"

            // Balance and profit data
            val firebaseBalance = prefs.getString("total_balance", "₹0.00") ?: "₹0.00"
            // These defaults are what a logged-in widget shows before any balance has been saved.
            val firebaseProfit = prefs.getString("profit", "₹0.00") ?: "₹0.00"
            // Stored without a sign; "%" is added when drawn, so "2.50" appears as "2.50%".
            val firebaseProfitPercentage = prefs.getString("profit_percentage", "0.00") ?: "0.00"
            val firebaseIsProfit = prefs.getString("is_profit", "false") ?: "false"

            // Allow all operations on this thread
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

            for (appWidgetId in appWidgetIds) {
                // A fresh RemoteViews is built for each id, and each branch below sets the
                // visibility of all five data sections and the login text.
                val views = RemoteViews(context.packageName, R.layout.widget_layout)

                val serviceIntent = Intent(context, IncrementService::class.java).apply {
                    action = ACTION_WIDGET_CLICK
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                // From Android O a service started from the background must be a foreground
                // service, hence getForegroundService. The widget id is used as the request code
                // because extras do not count when PendingIntents are matched: with one shared
                // code, every widget would reuse one PendingIntent, and FLAG_UPDATE_CURRENT would
                // leave the last widget's id in all of them.
                val servicePendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    PendingIntent.getForegroundService(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getService(context, appWidgetId, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                }
                views.setOnClickPendingIntent(R.id.widgetRoot, servicePendingIntent)

                if (isLoggedIn == "true") {
                    views.setViewVisibility(R.id.widgetTotalBalanceLabel, View.VISIBLE)
                    views.setViewVisibility(R.id.widgetTotalBalance, View.VISIBLE)
                    views.setViewVisibility(R.id.widgetPLTitle, View.VISIBLE)
                    views.setViewVisibility(R.id.profitContainer, View.VISIBLE)
                    views.setViewVisibility(R.id.profitPercentageContainer, View.VISIBLE)
                    views.setViewVisibility(R.id.smallLoginText, View.GONE)
                    views.setInt(R.id.widgetTotalBalance, "setMinHeight", 0)

                    views.setTextViewText(R.id.widgetTotalBalance, firebaseBalance)
                    views.setTextViewText(R.id.widgetProfit, firebaseProfit)
                    views.setTextViewText(R.id.widgetProfitPercentage, "$firebaseProfitPercentage%")

                    // Any value other than "true", including a missing key, gets the loss
                    // background and the down triangle on both containers.
                    if (firebaseIsProfit == "true") {
                        views.setInt(R.id.profitContainer, "setBackgroundResource", R.drawable.profit_backgroud)
                        views.setInt(R.id.profitPercentageContainer, "setBackgroundResource", R.drawable.profit_backgroud)
                        views.setImageViewResource(R.id.widgetPLIcon, R.drawable.triangle)
                        views.setImageViewResource(R.id.widgetPLIcons, R.drawable.triangle)
                    } else {
                        views.setInt(R.id.profitContainer, "setBackgroundResource", R.drawable.loss_background)
                        views.setInt(R.id.profitPercentageContainer, "setBackgroundResource", R.drawable.loss_background)
                        views.setImageViewResource(R.id.widgetPLIcon, R.drawable.downtriangle)
                        views.setImageViewResource(R.id.widgetPLIcons, R.drawable.downtriangle)
                    }
                } else {
                    views.setViewVisibility(R.id.widgetTotalBalanceLabel, View.GONE)
                    views.setViewVisibility(R.id.widgetTotalBalance, View.GONE)
                    views.setViewVisibility(R.id.widgetPLTitle, View.GONE)
                    views.setViewVisibility(R.id.profitContainer, View.GONE)
                    views.setViewVisibility(R.id.profitPercentageContainer, View.GONE)
                    views.setViewVisibility(R.id.smallLoginText, View.VISIBLE)
                    views.setInt(R.id.widgetTotalBalance, "setMinHeight", 150)
                }

                // Pushes the finished views for this one id only, so each widget in the array gets
                // its own update call.
                appWidgetManager.updateAppWidget(appWidgetId, views)
                Log.d("MyWidgetProvider", "Updated widget $appWidgetId, isLoggedIn: $isLoggedIn")
            }
        } catch (e: Exception) {
            Log.e("MyWidgetProvider", "Error updating widget: ${e.message}", e)
        }
    }

    /**
     * super.onReceive runs first and already dispatches the standard widget broadcasts to
     * onUpdate, onDeleted and the other callbacks before the extra cases below are checked.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_REFRESH_WIDGET -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, MyWidgetProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            // Redraws every instance found for this provider, not only the ids carried in the
            // broadcast's extra.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, MyWidgetProvider::class.java)
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                onUpdate(context, appWidgetManager, appWidgetIds)
            }
            // Queues the same one-off job as onEnabled instead of drawing here.
            Intent.ACTION_BOOT_COMPLETED -> {
                val workRequest = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java).build()
                WorkManager.getInstance(context).enqueue(workRequest)
            }
        }
    }

    /**
     * Restored widgets are drawn under their new ids, which are the ids the widget manager now
     * holds.
     */
    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        onUpdate(context, appWidgetManager, newWidgetIds)
    }

    /**
     * The preference keys are shared by all instances rather than stored per id, so deleting a
     * widget leaves nothing to clean up.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }
}
