/*
 * React Native bridge module that writes values into the same "WidgetData" preferences the widget
 * providers read, then has the widgets redrawn. Booleans are saved as "true"/"false" strings to
 * match the providers' string comparisons. The small widget is redrawn by a broadcast to
 * MyWidgetProvider, while medium and large widgets are redrawn by calling their providers'
 * updateAppWidget for each id. triggerIncrementService starts IncrementService without a widget
 * tap.
 */
package com.zallaro

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class WidgetModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private val context: ReactApplicationContext = reactContext;
    /**
     * Opens the same preferences file by name as saveData, so both write to one store.
     */
    private val sharedPreferences: SharedPreferences = reactContext.getSharedPreferences("WidgetData", Context.MODE_PRIVATE)

    @ReactMethod
    fun saveData(balance: String, profit: String, profitPercentage: String, isProfit: Boolean, isLoggedIn: Boolean) {
        // All five keys go into one editor and are applied as a single batch. Nothing is redrawn
        // here, so widgets show the new values only on their next update, for example after
        // updateWidget.
        val prefs = context.getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor = prefs.edit()
        editor.putString("total_balance", balance)
        editor.putString("profit", profit)
        editor.putString("profit_percentage", profitPercentage)
        editor.putString("is_profit", isProfit.toString())
        editor.putString("is_logged_in", isLoggedIn.toString())
        editor.apply()
    }

    /**
     * Stores the login flag under saveData's key, which the providers read. Medium widgets are
     * redrawn directly, not by broadcast.
     */
    @ReactMethod
    fun updateGraphData(newData: String, isLoggedIn: Boolean) {
        // Update SharedPreferences
        sharedPreferences.edit().putString("graphData", newData).apply()
        // apply() updates the in-memory copy at once, so the direct redraw below already reads the
        // new flag even though the disk write is still pending.
        sharedPreferences.edit().putString("is_logged_in", isLoggedIn.toString()).apply()

        // Update MediumWidgetProvider
        val context: Context = reactApplicationContext
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, MediumWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
        if (widgetIds.isNotEmpty()) {
            widgetIds.forEach { widgetId ->
                MediumWidgetProvider.updateAppWidget(context, appWidgetManager, widgetId)
            }
        }
    }

    @ReactMethod
    fun updateLargeWidgetData(newData: String, balance: String, profit: String, profitPercentage: String, isProfit: Boolean, isLoggedIn: Boolean, userMetals: String) {
        // Update SharedPreferences
        sharedPreferences.edit().putString("graphData", newData).apply()
        // These are the same balance keys MyWidgetProvider reads. The small widget picks them up
        // on its next redraw, although only large widgets are redrawn here.
        sharedPreferences.edit().putString("total_balance", balance).apply()
        sharedPreferences.edit().putString("profit", profit).apply()
        sharedPreferences.edit().putString("profit_percentage", profitPercentage).apply()
        sharedPreferences.edit().putString("is_profit", isProfit.toString()).apply()
        sharedPreferences.edit().putString("is_logged_in", isLoggedIn.toString()).apply()
        sharedPreferences.edit().putString("userMetals", userMetals).apply()

        // Update LargeWidgetProvider
        val context: Context = reactApplicationContext
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, LargeWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent)
        if (widgetIds.isNotEmpty()) {
            widgetIds.forEach { widgetId ->
                LargeWidgetProvider.updateAppWidget(context, appWidgetManager, widgetId)
            }
        }
    }


    @ReactMethod
    fun updateWidget() {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, MyWidgetProvider::class.java)
        val widgetIds = appWidgetManager.getAppWidgetIds(componentName)

        // An explicit broadcast to MyWidgetProvider, whose onReceive turns it into an onUpdate
        // call. If no widgets are placed, the ids array is empty.
        val intent = Intent(context, MyWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        }
        context.sendBroadcast(intent)
    }

    @ReactMethod
    fun triggerIncrementService() {
        // This action is different from the widget tap's ACTION_WIDGET_CLICK. On Android O and
        // later, the service must call startForeground soon after it is started this way.
        val intent = Intent(context, IncrementService::class.java).apply {
            action = "com.zallaro.WIDGET_API_TRIGGER"
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
    /**
     * The name under which JavaScript finds this module in NativeModules.
     */
    override fun getName(): String {
        return "WidgetModule"
    }
}
