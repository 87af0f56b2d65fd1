/*
 * A WorkManager job that redraws every MyWidgetProvider instance by creating a provider object and
 * calling onUpdate directly, since no broadcast brings it the ids. onUpdate catches its own
 * exceptions, so the failure result here covers only errors from the id lookup or from
 * constructing the provider.
 */
package com.zallaro

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class WidgetUpdateWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        return try {
            val context = applicationContext
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, MyWidgetProvider::class.java)
            val widgetIds = appWidgetManager.getAppWidgetIds(componentName)
            if (widgetIds.isNotEmpty()) {
                val widgetProvider = MyWidgetProvider()
                widgetProvider.onUpdate(context, appWidgetManager, widgetIds)
            }
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure()
        }
    }
}
