/*
 * Keeps three kinds of home-screen widget (MyWidgetProvider, MediumWidgetProvider and
 * LargeWidgetProvider) in step with data from the getWidgetData callable function. onCreate posts
 * a foreground notification, starts a counter thread and registers an auth listener. The thread,
 * each auth change and each widget click lead to startCounter, whose loop calls updateWidgetData
 * about once a minute while a network is present. updateWidgetData refreshes the ID token, fetches
 * a map, stores it in the WidgetData preferences and pushes signed-in RemoteViews to every placed
 * widget. A failed call or a sign-out clears those preferences and pushes the logout layouts
 * instead, themed by getTheme.
 */
package com.zallaro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.UiModeManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt

import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/**
 * A started service only: onBind returns null, so no client binds to it. The state its methods
 * share is the counterThread field, the auth listener and the WidgetData preferences file;
 * everything else is rebuilt on each pass.
 */
class IncrementService : Service() {


    /**
     * Used only to add and remove the auth listener. updateWidgetData reads
     * FirebaseAuth.getInstance() again itself, so the two must refer to the same default app
     * instance.
     */
    private val firebaseAuth = FirebaseAuth.getInstance()

    /**
     * Firebase also calls this listener once right after it is registered, so onCreate starts the
     * counter twice; the second replaces the first. Both branches start a counter: on sign-in the
     * data is fetched again, and on sign-out updateWidgetData switches the widgets to their
     * signed-out layout.
     */
    private val authStateListener = FirebaseAuth.AuthStateListener { auth ->
        val user = auth.currentUser
        if (user == null) {
            println("User has signed out")
            startCounter()
        } else {
            println("User is signed in: ${user.uid}")
            startCounter()
        }
    }
    /**
     * startForegroundService runs first so the notification is posted before any background work
     * begins. A start through startForegroundService expects startForeground to follow within a
     * few seconds, and this is the first place it happens.
     */
    override fun onCreate() {
        super.onCreate()

        startForegroundService()
        startCounter()
        startListeningForAuthChanges() // Start listening for auth state changes
    }

    companion object {
        /**
         * Shared by every startForegroundService call, so repeated calls replace the one ongoing
         * notification instead of posting new ones.
         */
        private const val NOTIFICATION_ID = 1
    }

    /** The running counter thread: a counter loops only while it is this one. */
    @Volatile
    private var counterThread: Thread? = null


    override fun onDestroy() {
        super.onDestroy()
        stopListeningForAuthChanges() // Clean up listener
        // The field is cleared before the interrupt. The running loop then fails its identity
        // check and exits even when the interrupt arrives outside a sleep, where it would only set
        // the interrupted flag.
        val counter = counterThread
        counterThread = null
        counter?.interrupt()
    }

    /**
     * Creates the channel and posts the ongoing notification.
     * ForegroundServiceStartNotAllowedException is matched by class name, which needs no reference
     * to a class that exists only on newer API levels; it is logged and the service carries on in
     * the background. Any other exception is rethrown to the outer catch, which logs it, so no
     * Exception leaves this method and callers may call it repeatedly.
     */
    private fun startForegroundService() {
        try {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26; below that the builder's channel id is
            // ignored and PRIORITY_LOW sets the importance instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "widget_update_channel",
                    "Widget Updates",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Used for widget updates"
                    setShowBadge(false)
                }
                // Creating a channel that already exists with the same id does not duplicate it,
                // so calling this on every start is harmless.
                notificationManager.createNotificationChannel(channel)
            }

            val notification = NotificationCompat.Builder(this, "widget_update_channel")
                .setContentTitle("GoldFolio")
                .setContentText("Updating widgets...")
                .setSmallIcon(R.drawable.app_icon)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build()

            // Start foreground service safely with exception handling
            try {
                // Posting with the same NOTIFICATION_ID again just updates the existing foreground
                // notification.
                startForeground(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                // Handle foreground service start failures gracefully
                when (e.javaClass.name) {
                    "android.app.ForegroundServiceStartNotAllowedException" -> {
                        Log.w("IncrementService", "Foreground service not allowed, continuing as background service")
                        // Continue as regular background service
                    }
                    else -> {
                        throw e
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("IncrementService", "Error starting foreground service: ${e.message}", e)
            // Don't crash the app, just log the error
        }
    }


    // Start observing auth state changes
    private fun startListeningForAuthChanges() {
        firebaseAuth.addAuthStateListener(authStateListener)
    }

    // Stop observing auth state changes
    private fun stopListeningForAuthChanges() {
        firebaseAuth.removeAuthStateListener(authStateListener)
    }

    /**
     * Calls the callable function with the single argument userId and hands the callback either
     * the response map or null. A failed task, a null result and data that is not a Map all give
     * null, and callers treat every null the same way. The callback runs when the Task completes,
     * on the main thread by default, not on the caller's thread.
     */
    private fun getWidgetData(userId: String, onResult: (Map<String, Any>?) -> Unit) {
        val functions = FirebaseFunctions.getInstance()
        val data = hashMapOf("userId" to userId)
        functions.getHttpsCallable("getWidgetData")
            .call(data)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val result = task.result?.data
                    // as? checks only that the value is a Map; key and value types are not
                    // checked, so updateWidgetData casts each entry again when it reads it.
                    val responseData = result as? Map<String, Any>
                    println("Firebase Function Response: $responseData")
                    onResult(responseData)
                } else {
                    val exception = task.exception
                    if (exception is FirebaseFunctionsException) {
                        println("Firebase Error: ${exception.message}")
                    } else {
                        println("Unknown Error: ${exception?.localizedMessage}")
                    }
                    onResult(null)
                }
            }
    }
    /**
     * Returns at once when signed in; the work runs in Task callbacks. After a forced token
     * refresh it fetches the data. Success writes the preferences and pushes the signed-in
     * layouts. A null result, a token failure or no signed-in user all take the same logout path:
     * clear WidgetData, push each logout layout in getTheme("default") and send a refresh
     * broadcast to the small widget.
     */
    private fun updateWidgetData() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        val isLoggedIn = currentUser != null

        // Logs the string "null" when signed out, because toString is called on a null uid.
        Log.d("User:::",currentUser?.uid.toString())

        if (isLoggedIn) {
            // The !! cannot fail: isLoggedIn was derived from this same reference. The argument
            // true forces a refresh on every pass, so a token that cannot be renewed sends control
            // to the failure listener below.
            val tokenTask: Task<GetTokenResult> = currentUser!!.getIdToken(true)
            tokenTask
                .addOnSuccessListener { result ->
                    getWidgetData(currentUser.uid) { data ->
                        if (data != null) {
                            println("Widget Data: $data") // Print the response data

                            // Each field falls back when it is missing or of another type. A value
                            // sent as a JSON number rather than a string fails as? String, so
                            // totalBalance sent as 12.5 shows "0", while "12.5" passes through.
                            val totalBalance = data["totalBalance"] as? String ?: "0"
                            val pnlValue = data["pnlValue"] as? String ?: "0"
                            val pnlPercentage = data["pnlPercentage"] as? String ?: "0"
                            // A missing isProfit, or one sent as the string "true", reads as false
                            // and selects the loss styling.
                            val isProfit = data["isProfit"] as? Boolean ?: false
                            val userMetalListText = data["largeWidgetUserMetalText"] as? String ?: ""
                            val dataString = data["graphData"] as? String ?: ""

                            // The theme is not saved to the preferences; it is only resolved
                            // through getTheme for this push.
                            val userTheme = data["theme"] as? String ?: ""

                            // Store data in SharedPreferences
                            val sharedPref = getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
                            // is_logged_in and is_profit are stored as the strings "true" and
                            // "false", not as booleans, so any reader must use getString for them.
                            // apply() writes to disk in the background.
                            sharedPref.edit().apply {

                                putString("is_logged_in", "true")

                                putString("total_balance", totalBalance)
                                putString("profit", pnlValue)
                                putString("profit_percentage", pnlPercentage)
                                putString("is_profit", isProfit.toString())
                                putString("graphData", dataString)
                                putString("userMetals", userMetalListText)

                                apply()

                            }


                            // Small Widget
                            val widgetManager = AppWidgetManager.getInstance(this)
                            // A layout is pushed only when at least one widget of that provider is
                            // placed; the update methods then send it to every id of that
                            // provider.
                            val smallWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MyWidgetProvider::class.java))
                            // getTheme is resolved separately for each provider, so all three
                            // widgets get the same theme from the same userTheme.
                            if (smallWidgetIds.isNotEmpty()) updateSmallWidget(totalBalance, pnlValue, pnlPercentage, isProfit, getTheme(userTheme))

                            // Medium Widget
                            val mediumWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MediumWidgetProvider::class.java))
                            if (mediumWidgetIds.isNotEmpty()) updateMediumWidget(dataString, getTheme(userTheme))

                            // Large Widget
                            val largeWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, LargeWidgetProvider::class.java))
                            if (largeWidgetIds.isNotEmpty()) updateLargeWidget(totalBalance, pnlValue, pnlPercentage, isProfit,userMetalListText,dataString, getTheme(userTheme))

                            // Ask the small widget to refresh
                            val small = Intent(this, MyWidgetProvider::class.java)
                            // The intent names MyWidgetProvider explicitly, so only that provider
                            // receives this refresh; the medium and large providers get theirs
                            // from the counter loop.
                            small.setAction("com.zallaro.ACTION_REFRESH_WIDGET")
                            sendBroadcast(small)

                        } else {
                            println("Failed to fetch widget data.")

                            val sharedPref = getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
                            // SharedPreferences applies clear() before the puts of the same edit,
                            // whatever the call order, so is_logged_in = "false" is the only key
                            // left afterwards.
                            sharedPref.edit().apply {
                                putString("is_logged_in", "false")
                                clear()
                                apply()
                            }
                            val widgetManager = AppWidgetManager.getInstance(this)
                            // "default" matches neither "dark" nor "light", so the signed-out
                            // layouts follow the system night mode through isDarkModeEnabled.
                            val defaultTheme = getTheme("default")

                            val smallWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MyWidgetProvider::class.java))
                            if (smallWidgetIds.isNotEmpty()) logoutSmallWidget(defaultTheme)

                            val mediumWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MediumWidgetProvider::class.java))
                            if (mediumWidgetIds.isNotEmpty()) logoutMediumWidget(defaultTheme)

                            val largeWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, LargeWidgetProvider::class.java))
                            if (largeWidgetIds.isNotEmpty()) logoutLargeWidget(defaultTheme)

                            val small = Intent(this, MyWidgetProvider::class.java)
                            small.setAction("com.zallaro.ACTION_REFRESH_WIDGET")
                            sendBroadcast(small)

                        }
                    }
                }
                .addOnFailureListener { e ->
                    println("Token refresh failed: ${e.message}")
                    // A failed token refresh is handled exactly like a sign-out even though
                    // currentUser is still set; the next pass of the counter tries the refresh
                    // again.
                    val sharedPref = getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
                    sharedPref.edit().apply {
                        putString("is_logged_in", "false")
                        clear()
                        apply()
                    }
                    val widgetManager = AppWidgetManager.getInstance(this)
                    val defaultTheme = getTheme("default")

                    val smallWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MyWidgetProvider::class.java))
                    if (smallWidgetIds.isNotEmpty()) logoutSmallWidget(defaultTheme)

                    val mediumWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MediumWidgetProvider::class.java))
                    if (mediumWidgetIds.isNotEmpty()) logoutMediumWidget(defaultTheme)

                    val largeWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, LargeWidgetProvider::class.java))
                    if (largeWidgetIds.isNotEmpty()) logoutLargeWidget(defaultTheme)

                    val small = Intent(this, MyWidgetProvider::class.java)
                    small.setAction("com.zallaro.ACTION_REFRESH_WIDGET")
                    sendBroadcast(small)

                }
        }
        else {
            // With no user this branch runs synchronously on the calling thread: the counter
            // thread when called from the loop, or the main thread from a widget click.
            val sharedPref = getSharedPreferences("WidgetData", Context.MODE_PRIVATE)
            sharedPref.edit().apply {
                putString("is_logged_in", "false")
                clear()
                apply()
            }
            val widgetManager = AppWidgetManager.getInstance(this)
            val defaultTheme = getTheme("default")

            val smallWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MyWidgetProvider::class.java))
            if (smallWidgetIds.isNotEmpty()) logoutSmallWidget(defaultTheme)

            val mediumWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MediumWidgetProvider::class.java))
            if (mediumWidgetIds.isNotEmpty()) logoutMediumWidget(defaultTheme)

            val largeWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, LargeWidgetProvider::class.java))
            if (largeWidgetIds.isNotEmpty()) logoutLargeWidget(defaultTheme)

            val small = Intent(this, MyWidgetProvider::class.java)
            small.setAction("com.zallaro.ACTION_REFRESH_WIDGET")
            sendBroadcast(small)

        }
    }



    private fun startCounter() {
        // Each call starts a new thread with its own loop and stops the one before it. Calls come
        // from onCreate, from every auth state change and from every widget click.
        val previous = counterThread
        // The lambda compares the field with its own thread, so only the most recently assigned
        // thread keeps looping. An older thread leaves the loop at its next check even if it never
        // receives the interrupt.
        counterThread = Thread {
            while (counterThread === Thread.currentThread()) {
                try {
                    // Only update the widget if the device has an active network connection
                    if (isNetworkAvailable(this)) {
                        // Without a usable network nothing is fetched or cleared, so the widgets
                        // keep their last layout until a pass finds a connection.
                        updateWidgetData()


                        // updateWidgetData only starts its Task chain and returns, so these
                        // broadcasts go out without waiting for the fetched data; its callbacks
                        // push the RemoteViews later.
                        val appWidgetManager = AppWidgetManager.getInstance(this)
                        val smallWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(this, MyWidgetProvider::class.java))
                        if (smallWidgetIds.isNotEmpty()) {
                            val small = Intent(this, MyWidgetProvider::class.java)
                            small.setAction("com.zallaro.ACTION_REFRESH_WIDGET")
                            sendBroadcast(small)
                        }

                        // Medium Widget
                        val mediumWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(this, MediumWidgetProvider::class.java))
                        if (mediumWidgetIds.isNotEmpty()) {
                            val medium = Intent(this, MediumWidgetProvider::class.java)
                            medium.setAction("com.zallaro.ACTION_REFRESH_WIDGET")
                            sendBroadcast(medium)
                        }

                        // Large Widget
                        val largeWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(this, LargeWidgetProvider::class.java))
                        if (largeWidgetIds.isNotEmpty()) {
                            val large = Intent(this, LargeWidgetProvider::class.java)
                            large.setAction("com.zallaro.ACTION_REFRESH_WIDGET")
                            sendBroadcast(large)
                        }
                    }

                    // Wait one minute before the next refresh cycle, unless a newer counter or
                    // onDestroy has stopped this one (their interrupt also ends the wait)
                    if (counterThread === Thread.currentThread()) Thread.sleep(60000L)
                } catch (e: InterruptedException) {
                    // Stopped: the loop ends
                } catch (e: Exception) {
                    // Catch any error (like network issue) and retry after 5 seconds
                    Log.e("IncrementService", "Error in startCounter: ${e.message}", e)
                    // After a failed pass the loop waits 5 s instead of 60 before trying again. An
                    // interrupt during this wait is swallowed here; the loop's own check then ends
                    // the thread, because the field no longer points at it.
                    try { Thread.sleep(5000L) } catch (stopped: InterruptedException) { }
                }
            }
        }
        // The old thread is interrupted only after the field points at the new one. When it wakes
        // from its sleep it finds it is no longer current and ends instead of running another
        // pass.
        previous?.interrupt()
        // Started after the interrupt; the new loop runs its first pass at once, with no initial
        // delay.
        counterThread?.start()
    }




    /** Helper function to check for an active network connection **/
    private fun isNetworkAvailable(context: Context): Boolean {
        // Returns false when there is no active network or its capabilities cannot be read.
        // NET_CAPABILITY_INTERNET only says that the network offers internet access; if the call
        // still fails, getWidgetData reports null and the logout path runs.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    ///////////////////////////////////////////////////////////////////////
    data class GraphData(
        val label: String,
        val data: List<Float>,
        val color: Int,
        val icon: String?,
        val amount: String,
        val pnlValue: String,
        val isProfit: Boolean
    )
////////////////////////////////////////////////////////////////////////
    private fun getTheme(userTheme: Any?): String {
        /**
         * Takes Any? but callers pass strings. An explicit "dark" or "light" wins; anything else,
         * including "" and "default", falls back to the system night mode. For example, "" on a
         * device in night mode gives "dark".
         */
        return when {
            userTheme == "dark" -> "dark"
            userTheme == "light" -> "light"
            isDarkModeEnabled(this) -> "dark"
            else -> "light"
        }
    }
    ///////////////////////////////////////////////////////////////////////
    private fun updateSmallWidget(balance: String, pnlValue: String, pnlPercentage: String, isProfit: Boolean, userTheme:String) {
        // Sets the complete signed-in state on one RemoteViews: colours, texts, profit or loss
        // backgrounds and icons, and visibilities. Every property that logoutSmallWidget changes
        // is set back here, so the two methods must stay in step when either one changes.
        val views = RemoteViews(packageName, R.layout.widget_layout)


        val color = if (userTheme == "dark") R.color.widget_background_dark else R.color.widget_background_light
        val textColor = if (userTheme == "dark") R.color.widget_text_dark else R.color.widget_text_light
        views.setInt(R.id.widgetRoot, "setBackgroundColor", ContextCompat.getColor(this, color))
        views.setTextColor(R.id.widgetTotalBalanceLabel, ContextCompat.getColor(this, textColor))
        views.setTextColor(R.id.widgetTotalBalance, ContextCompat.getColor(this, textColor))
        views.setTextColor(R.id.widgetPLTitle, ContextCompat.getColor(this, textColor))
        // 0 undoes the minimum height of 150 that logoutSmallWidget sets on the same view.
        views.setInt(R.id.widgetTotalBalance, "setMinHeight", 0)


        views.setTextViewText(R.id.widgetTotalBalance, balance)
        views.setTextViewText(R.id.widgetProfit, pnlValue)
        // The percent sign is appended here, so the value is expected without one: "4.2" shows as
        // "4.2%".
        views.setTextViewText(R.id.widgetProfitPercentage, "$pnlPercentage%")
        // Both chips use the same drawable. When isProfit is false they get the loss background,
        // and both icons below get the downward triangle.
        val backgroundDrawable = if (isProfit) R.drawable.profit_backgroud else R.drawable.loss_background
        views.setInt(R.id.profitContainer, "setBackgroundResource", backgroundDrawable)
        views.setInt(R.id.profitPercentageContainer, "setBackgroundResource", backgroundDrawable)
        val imageDrawable = if (isProfit) R.drawable.triangle else R.drawable.downtriangle
        views.setImageViewResource(R.id.widgetPLIcon, imageDrawable)
        views.setImageViewResource(R.id.widgetPLIcons, imageDrawable)

        views.setViewVisibility(R.id.widgetTotalBalanceLabel, View.VISIBLE)
        views.setViewVisibility(R.id.widgetTotalBalance, View.VISIBLE)
        views.setViewVisibility(R.id.widgetPLTitle, View.VISIBLE)
        views.setViewVisibility(R.id.profitContainer, View.VISIBLE)
        views.setViewVisibility(R.id.profitPercentageContainer, View.VISIBLE)
        views.setViewVisibility(R.id.smallLoginText, View.GONE)

        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, MyWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)


        // The same RemoteViews goes to every placed small widget; an empty id list pushes nothing.
        for (appWidgetId in appWidgetIds) {
            Log.d("WidgetUpdate", "Small Widget Updated")
            appWidgetManager.updateAppWidget(appWidgetId, views)


        }

    }
    private fun logoutSmallWidget(userTheme: String) {
        // Mirror of updateSmallWidget: it hides the balance and profit or loss views and shows
        // smallLoginText. The theme sets only the background and the login text colour.
        val views = RemoteViews(packageName, R.layout.widget_layout)


        val color = if (userTheme == "dark") R.color.widget_background_dark else R.color.widget_background_light
        val textColor = if (userTheme == "dark") R.color.widget_text_dark else R.color.widget_text_light
        views.setInt(R.id.widgetRoot, "setBackgroundColor", ContextCompat.getColor(this, color))
        views.setTextColor(R.id.smallLoginText, ContextCompat.getColor(this, textColor))
        // updateSmallWidget sets this back to 0 for the signed-in layout.
        views.setInt(R.id.widgetTotalBalance, "setMinHeight", 150)


        views.setViewVisibility(R.id.widgetTotalBalanceLabel, View.GONE)
        views.setViewVisibility(R.id.widgetTotalBalance, View.GONE)
        views.setViewVisibility(R.id.widgetPLTitle, View.GONE)
        views.setViewVisibility(R.id.profitContainer, View.GONE)
        views.setViewVisibility(R.id.profitPercentageContainer, View.GONE)
        views.setViewVisibility(R.id.smallLoginText, View.VISIBLE)

        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, MyWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)


        for (appWidgetId in appWidgetIds) {

            appWidgetManager.updateAppWidget(appWidgetId, views)


        }

    }
//////////////////////////////////////////////////////////////////////////////////

    private fun updateMediumWidget(dataString: String,userTheme:String) {
        // Rebuilds the per-metal rows from the JSON string on every push. Each row is a separate
        // graph_item_layout RemoteViews carrying its own chart bitmap from createCustomGraph.
        val views = RemoteViews(packageName, R.layout.medium_widget_layout)
        // Hidden here and shown by logoutMediumWidget.
        views.setViewVisibility(R.id.LoginTextt, View.GONE)


        val color = if (userTheme == "dark") R.color.widget_background_dark else R.color.widget_background_light
        val mediumTextColor = if (userTheme == "dark") R.color.widget_text_dark else R.color.widget_text_light

        views.setInt(R.id.graphContainer, "setBackgroundColor", ContextCompat.getColor(this, color))
        val gson = Gson()
        // The anonymous TypeToken subclass keeps the List<GraphData> element type at runtime, so
        // Gson builds GraphData objects instead of generic maps.
        val type = object : TypeToken<List<GraphData>>() {}.type
        // The JSON must be an array of objects whose keys match GraphData's fields. No graph data
        // (which parses to null) or malformed JSON shows no rows.
        val graphDataList: List<GraphData> =
            try { gson.fromJson<List<GraphData>>(dataString, type) } catch (e: JsonParseException) { null } ?: emptyList()

        // Clearing the container first keeps rows from piling up across the pushes made every
        // minute.
        views.removeAllViews(R.id.graphInnerContainer)

        for ((index, graphData) in graphDataList.withIndex()) {
            // Only the final row hides its divider. For three rows, indexes 0 and 1 keep
            // bottomBorder and index 2 hides it.
            val isLast = index == graphDataList.size - 1 // Check if it's the last item

            // color must be a JSON number, because it maps to an Int. A colour sent as a string
            // fails to parse, which the catch above turns into an empty list with no rows.
            val bitmap = createCustomGraph(graphData.data, graphData.color)
            val graphItemView = RemoteViews(packageName, R.layout.graph_item_layout)
            graphItemView.setImageViewBitmap(R.id.widgetGraphImage, bitmap)
            graphItemView.setTextViewText(R.id.graphLabel, graphData.label)

            // Load metal icon dynamically
            val metalIcon = getMetalImage(graphData.label)
            // Only the four labels that getMetalImage knows get an icon; any other label leaves
            // graphMetalIcon as the layout defines it.
            if (metalIcon != null) {
                graphItemView.setImageViewResource(R.id.graphMetalIcon, metalIcon)
            }
            graphItemView.setTextViewText(R.id.graphAmount, graphData.amount)
            graphItemView.setTextViewText(R.id.graphPnlValue, graphData.pnlValue)

            // Set profit or loss color
            val pnlColor = if (graphData.isProfit) "#00B57A".toColorInt() else "#DB1A1A".toColorInt()
            val visibility = if (isLast) View.GONE else View.VISIBLE
            graphItemView.setViewVisibility(R.id.bottomBorder, visibility)
            // The divider takes the theme's text colour, so it switches along with the labels.
            graphItemView.setInt(R.id.bottomBorder, "setBackgroundColor", ContextCompat.getColor(this, mediumTextColor))
            graphItemView.setTextColor(R.id.graphPnlValue, pnlColor)

            // Set PNL Icon (Triangle)
            val pnlIcon = if (graphData.isProfit) R.drawable.triangle else R.drawable.downtriangle
            graphItemView.setImageViewResource(R.id.graphPnlIcon, pnlIcon)
            // The tint gives the triangle the same profit or loss colour as the value text.
            graphItemView.setInt(R.id.graphPnlIcon, "setColorFilter", pnlColor)

            graphItemView.setTextColor(R.id.graphLabel, ContextCompat.getColor(this, mediumTextColor))
            graphItemView.setTextColor(R.id.graphAmount, ContextCompat.getColor(this, mediumTextColor))


            // Rows are added in the order of the JSON array.
            views.addView(R.id.graphInnerContainer, graphItemView)
        }

        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, MediumWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)


        // Every placed medium widget receives the same rows.
        for (appWidgetId in appWidgetIds) {
            Log.d("WidgetUpdate", "Medium Widget Updated")
            appWidgetManager.updateAppWidget(appWidgetId, views)

        }
    }
    private fun logoutMediumWidget(userTheme:String) {
        // Shows LoginTextt and empties graphInnerContainer, so no rows from the last signed-in
        // push remain under the login text.
        val views = RemoteViews(packageName, R.layout.medium_widget_layout)
        views.setViewVisibility(R.id.LoginTextt, View.VISIBLE)


        val color = if (userTheme == "dark") R.color.widget_background_dark else R.color.widget_background_light
        val textColor = if (userTheme == "dark") R.color.widget_text_dark else R.color.widget_text_light

        views.setInt(R.id.graphContainer, "setBackgroundColor", ContextCompat.getColor(this, color))
        views.setTextColor(R.id.LoginTextt, ContextCompat.getColor(this, textColor))
        views.removeAllViews(R.id.graphInnerContainer)


        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, MediumWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)


        for (appWidgetId in appWidgetIds) {
            Log.d("WidgetUpdate", "Medium Widget Updated")
            appWidgetManager.updateAppWidget(appWidgetId, views)

        }
    }
////////////////////////////////////////////////////////////////////////////////////////

    private fun updateLargeWidget(balance: String, pnlValue: String, pnlPercentage: String, isProfit: Boolean,userMetalListText:String, dataString: String,userTheme:String) {
        // Combines the small widget's balance block with a metals text and the same kind of chart
        // rows as the medium widget. Here the rows go into graphContainer and use
        // LargeWidgetProvider.Companion.GraphData as the row type.
        val views = RemoteViews(packageName, R.layout.large_widget_layout)



        val color = if (userTheme == "dark") R.color.widget_background_dark else R.color.widget_background_light
        val textColor = if (userTheme == "dark") R.color.widget_text_dark else R.color.widget_text_light
        views.setInt(R.id.widgetRoot, "setBackgroundColor", ContextCompat.getColor(this, color))
        views.setTextColor(R.id.widgetTotalBalanceLabel, ContextCompat.getColor(this, textColor))
        views.setTextColor(R.id.widgetTotalBalance, ContextCompat.getColor(this, textColor))
        views.setTextColor(R.id.widgetPLTitle, ContextCompat.getColor(this,textColor))
        views.setTextColor(R.id.userMetalsText, ContextCompat.getColor(this,textColor))
        // The divider under the header takes the theme's text colour.
        views.setInt(R.id.bottomBorder, "setBackgroundColor", ContextCompat.getColor(this, textColor))
        views.setInt(R.id.widgetTotalBalance, "setMinHeight", 0)


        views.setTextViewText(R.id.widgetTotalBalance, balance)
        views.setTextViewText(R.id.widgetProfit, pnlValue)
        views.setTextViewText(R.id.widgetProfitPercentage, "$pnlPercentage%")
        // The metals text is shown as sent; an empty string from the fallback shows nothing.
        views.setTextViewText(R.id.userMetalsText, userMetalListText)
        val backgroundDrawable = if (isProfit) R.drawable.profit_backgroud else R.drawable.loss_background
        views.setInt(R.id.profitContainer, "setBackgroundResource", backgroundDrawable)
        views.setInt(R.id.profitPercentageContainer, "setBackgroundResource", backgroundDrawable)
        val imageDrawable = if (isProfit) R.drawable.triangle else R.drawable.downtriangle
        views.setImageViewResource(R.id.widgetPLIcon, imageDrawable)
        views.setImageViewResource(R.id.widgetPLIcons, imageDrawable)

        views.setViewVisibility(R.id.widgetTotalBalanceLabel, View.VISIBLE)
        views.setViewVisibility(R.id.bottomBorder, View.VISIBLE)
        views.setViewVisibility(R.id.userMetals, View.VISIBLE)
        // Each visibility in this block is the exact opposite of the one that logoutLargeWidget
        // sets for the same view, including LoginText and LoginTextSupporter.
        views.setViewVisibility(R.id.LoginTextSupporter, View.GONE)
        views.setViewVisibility(R.id.widgetTotalBalance, View.VISIBLE)
        views.setViewVisibility(R.id.widgetPLTitle, View.VISIBLE)
        views.setViewVisibility(R.id.profitContainer, View.VISIBLE)
        views.setViewVisibility(R.id.profitPercentageContainer, View.VISIBLE)
        views.setViewVisibility(R.id.LoginText, View.GONE)


        // When dataString is empty no chart rows are added; balance and metals are still pushed.
        if (dataString.isNotEmpty()) {

            val gson = Gson()
            // This row type must still offer data, color, label, amount, pnlValue and isProfit, as
            // used below, in Gson-compatible types.
            val type =object :TypeToken<List<LargeWidgetProvider.Companion.GraphData>>(){}.type
            val graphDataList:List<LargeWidgetProvider.Companion.GraphData> =
                try { gson.fromJson<List<LargeWidgetProvider.Companion.GraphData>>(dataString,type) } catch (e: JsonParseException) { null } ?: emptyList()

            // The old rows are removed only in this branch, before the new ones are added.
            views.removeAllViews(R.id.graphContainer)

            for (graphData in graphDataList) {

                val bitmap = createCustomGraph(graphData.data, graphData.color)
                val graphItemView = RemoteViews(packageName, R.layout.graph_item_layout)
                graphItemView.setImageViewBitmap(R.id.widgetGraphImage, bitmap)
                graphItemView.setTextViewText(R.id.graphLabel, graphData.label)
                // Load metal icon dynamically
                val metalIcon = getMetalImage(graphData.label)
                if (metalIcon != null) {
                    graphItemView.setImageViewResource(R.id.graphMetalIcon, metalIcon)
                }
                graphItemView.setTextViewText(R.id.graphAmount, graphData.amount)
                graphItemView.setTextViewText(R.id.graphPnlValue, graphData.pnlValue)
                // Set profit or loss color
                val pnlColor = if (graphData.isProfit) "#00B57A".toColorInt() else "#DB1A1A".toColorInt()
                // Unlike the medium widget, every row keeps its divider here, the last one
                // included.
                graphItemView.setViewVisibility(R.id.bottomBorder, View.VISIBLE)
                graphItemView.setTextColor(R.id.graphPnlValue, pnlColor)
                graphItemView.setInt(R.id.bottomBorder, "setBackgroundColor", ContextCompat.getColor(this, textColor))

                // Set PNL Icon (Triangle)
                val pnlIcon = if (graphData.isProfit) R.drawable.triangle else R.drawable.downtriangle
                graphItemView.setImageViewResource(R.id.graphPnlIcon, pnlIcon)
                graphItemView.setInt(R.id.graphPnlIcon, "setColorFilter", pnlColor)

                graphItemView.setTextColor(R.id.graphLabel, ContextCompat.getColor(this, textColor))
                graphItemView.setTextColor(R.id.graphAmount, ContextCompat.getColor(this, textColor))

                // Add item to container
                views.addView(R.id.graphContainer, graphItemView)
            }
        }

        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, LargeWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        for (appWidgetId in appWidgetIds) {
            Log.d("WidgetUpdate", "Large Widget Updated")
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
    private fun logoutLargeWidget(userTheme:String) {
        // Shows both login texts, hides every signed-in view and empties graphContainer. Only the
        // background and LoginText take the theme's colours.
        val views = RemoteViews(packageName, R.layout.large_widget_layout)


        val color = if (userTheme == "dark") R.color.widget_background_dark else R.color.widget_background_light
        val textColor = if (userTheme == "dark") R.color.widget_text_dark else R.color.widget_text_light
        views.setInt(R.id.widgetRoot, "setBackgroundColor", ContextCompat.getColor(this, color))
        views.setTextColor(R.id.LoginText, ContextCompat.getColor(this, textColor))
        // Set to 0 just as in updateLargeWidget, so the layouts differ only in visibility and
        // colours.
        views.setInt(R.id.widgetTotalBalance, "setMinHeight", 0)


        views.setViewVisibility(R.id.widgetTotalBalanceLabel, View.GONE)
        views.setViewVisibility(R.id.bottomBorder, View.GONE)
        views.setViewVisibility(R.id.userMetals, View.GONE)
        views.setViewVisibility(R.id.LoginTextSupporter, View.VISIBLE)
        views.setViewVisibility(R.id.widgetTotalBalance, View.GONE)
        views.setViewVisibility(R.id.widgetPLTitle, View.GONE)
        views.setViewVisibility(R.id.profitContainer, View.GONE)
        views.setViewVisibility(R.id.profitPercentageContainer, View.GONE)
        views.setViewVisibility(R.id.LoginText, View.VISIBLE)

        views.removeAllViews(R.id.graphContainer)


        val appWidgetManager = AppWidgetManager.getInstance(this)
        val componentName = ComponentName(this, LargeWidgetProvider::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)


        for (appWidgetId in appWidgetIds) {
            Log.d("WidgetUpdate", "Large Widget Updated")
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

    }
    /**
     * Draws a smoothed line chart of data on a 500×200 canvas, with a 20 px margin on every
     * side. Empty data, or data whose values are all equal (including a single value), returns a
     * blank bitmap. Example: for data [1, 3, 2], min = 1, max = 3 and step = 460 / 2 = 230. The
     * points sit at x = 20, 250, 480 with y = 180, 20, 100. The canvas is scaled into a 250×100
     * bitmap so that several charts fit in one widget update.
     */
    private fun createCustomGraph(data: List<Float>, color: Int): Bitmap {
        val width = 500
        val height = 200
        // createBitmap from core-ktx defaults to ARGB_8888, so any area left unpainted stays
        // transparent over the widget background.
        val bitmap = createBitmap(width / 2, height / 2)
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
            // The gradient runs from the series colour at alpha 150 at y = 0 to transparent at y =
            // 200 in canvas units. It is fixed to the canvas and not to the line, so a line drawn
            // lower gets a fainter fill.
            shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                Color.argb(150, Color.red(color), Color.green(color), Color.blue(color)),
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP
            )
        }

        if (data.isEmpty()) return bitmap

        val minValue = data.minOrNull() ?: 0f
        val maxValue = data.maxOrNull() ?: 1f
        val valueRange = maxValue - minValue

        // Besides giving the blank bitmap, this stops every y calculation below from dividing by
        // zero. With a single value, data.size - 1 in step would also be 0.
        if (valueRange == 0f) return bitmap

        val padding = 20f
        val graphHeight = height - (2 * padding) // ✅ Graph top & bottom padding
        val pathStroke = Path()
        val pathFill = Path()

        val step = (width.toFloat() - (2 * padding)) / (data.size - 1) // ✅ Left & Right Padding Applied

        // y grows downwards, so the maximum maps to y = 20 at the top and the minimum to y = 180
        // at the bottom.
        val startY = padding + ((maxValue - data.first()) / valueRange) * graphHeight
        pathStroke.moveTo(padding, startY) // ✅ Start point with left padding
        // The fill path starts on the bottom edge below the first point, so that closing it
        // encloses the area under the line.
        pathFill.moveTo(padding, height.toFloat()) // ✅ Fill start from very bottom with left padding
        pathFill.lineTo(padding, startY) // ✅ Line up to start point with left padding

        for (i in 1 until data.size) {
            val startX = padding + (i - 1) * step
            val startY = padding + ((maxValue - data[i - 1]) / valueRange) * graphHeight
            val endX = padding + i * step
            val endY = padding + ((maxValue - data[i]) / valueRange) * graphHeight

            // Trace for [1, 3, 2]. At i = 1, start (20, 180) and end (250, 20) give the midpoint
            // (135, 100). At i = 2, start (250, 20) and end (480, 100) give (365, 60).
            val midX = (startX + endX) / 2
            val midY = (startY + endY) / 2

            // The previous point is the control point and the segment midpoint is the end point.
            // The curve therefore passes near the samples, not through them.
            pathStroke.quadTo(startX, startY, midX, midY)
            pathFill.quadTo(startX, startY, midX, midY)
        }
        // From the last midpoint a straight line reaches the newest value. For [1, 3, 2] it ends
        // at x = 480.
        val lastY = padding + ((maxValue - data.last()) / valueRange) * graphHeight
        pathStroke.lineTo(width - padding, lastY)
        pathFill.lineTo(width - padding, lastY)

        // ✅ Bottom to start point ko close karein aur fill ko complete karein
        pathFill.lineTo(width - padding, height.toFloat()) // ✅ Close at bottom-right with right padding
        // close() adds the bottom edge from (480, 200) back to the starting point (20, 200).
        pathFill.close()

        // The fill is drawn first so the stroke lies on top of it.
        canvas.drawPath(pathFill, fillPaint) // ✅ Gradient fill draw karein
        canvas.drawPath(pathStroke, linePaint) // ✅ Upper line draw karein

        return bitmap
    }

    /**
     * Used only by getTheme, when no explicit "dark" or "light" is given.
     */
    private fun isDarkModeEnabled(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // MODE_NIGHT_YES counts as dark, and so does a night configuration that AUTO or CUSTOM
        // mode has switched on.
        return uiModeManager.nightMode == UiModeManager.MODE_NIGHT_YES ||
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Exact, case-sensitive match: "gold" or "Gold " returns null, and that row gets no icon set.
     */
    private fun getMetalImage(metal: String): Int? {
        return when (metal) {
            "Gold" -> R.drawable.goldbar
            "Silver" -> R.drawable.silverbar
            "Platinum" -> R.drawable.platinumbar
            "Palladium" -> R.drawable.palladiumbar

            else -> null // Return null if metal type does not match
        }
    }

    ///////////////////////////////////////////////////////////////////////
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handles four actions and ignores all others, including a null intent. Every branch runs
        // inside the outer try, so no Exception leaves this method, and START_STICKY is always
        // returned.
        try {
            when (intent?.action) {
                "com.zallaro.WIDGET_API_TRIGGER" -> {
                    Log.d("IncrementService", "API trigger received")
                    // Start as regular foreground service with error handling
                    try {
                        // Only the notification is posted here; no fetch starts, and the counter
                        // thread started in onCreate keeps its own schedule.
                        startForegroundService()
                    } catch (e: Exception) {
                        when (e.javaClass.name) {
                            "android.app.ForegroundServiceStartNotAllowedException" -> {
                                Log.w("IncrementService", "Foreground service not allowed, continuing as background service")
                                // Continue as regular background service
                            }
                            else -> {
                                Log.e("IncrementService", "Error starting foreground service: ${e.message}", e)
                            }
                        }
                    }
                }
                "com.zallaro.ACTION_WIDGET_CLICK" -> {
                    Log.d("IncrementService", "Widget clicked - refreshing data")
                    // Handle foreground service start with error handling
                    try {
                        startForegroundService()
                    } catch (e: Exception) {
                        when (e.javaClass.name) {
                            "android.app.ForegroundServiceStartNotAllowedException" -> {
                                Log.w("IncrementService", "Foreground service not allowed, continuing as background service")
                                // Continue as regular background service
                            }
                            else -> {
                                Log.e("IncrementService", "Error starting foreground service: ${e.message}", e)
                            }
                        }
                    }
                    // Starts one fetch directly. Together with the pass that startCounter runs
                    // right after it, a click leads to two fetch chains.
                    updateWidgetData()
                    // This restarts the counter thread, which runs a pass at once.
                    startCounter()
                    // The main activity is launched on every widget click, after the refresh has
                    // begun.
                    openApp()
                    // Sends each provider with placed widgets the same refresh broadcast as one
                    // pass of the counter.
                    val widgetManager = AppWidgetManager.getInstance(this)
                    val smallWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MyWidgetProvider::class.java))
                    if (smallWidgetIds.isNotEmpty()) {
                        val small = Intent(this, MyWidgetProvider::class.java).apply {
                            action = "com.zallaro.ACTION_REFRESH_WIDGET"
                        }
                        sendBroadcast(small)

                    }
                    val mediumWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MediumWidgetProvider::class.java))
                    if (mediumWidgetIds.isNotEmpty()) {
                        val medium = Intent(this, MediumWidgetProvider::class.java).apply {
                            action = "com.zallaro.ACTION_REFRESH_WIDGET"
                        }
                        sendBroadcast(medium)

                    }
                    val largeWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, LargeWidgetProvider::class.java))
                    if (largeWidgetIds.isNotEmpty()) {
                        val large = Intent(this, LargeWidgetProvider::class.java).apply {
                            action = "com.zallaro.ACTION_REFRESH_WIDGET"
                        }
                        sendBroadcast(large)
                    }

                }
                "com.zallaro.ACTION_WIDGET_ADDED" -> {
                    // For ACTION_WIDGET_ADDED, we can start as foreground if needed
                    Log.d("IncrementService", "Widget added - starting service")
                    try {
                        startForegroundService()
                    } catch (e: Exception) {
                        when (e.javaClass.name) {
                            "android.app.ForegroundServiceStartNotAllowedException" -> {
                                Log.w("IncrementService", "Foreground service not allowed, continuing as background service")
                                // Continue as regular background service
                            }
                            else -> {
                                Log.e("IncrementService", "Error starting foreground service: ${e.message}", e)
                            }
                        }
                    }
                }
                // Only placed small widgets lead to a restart here; medium or large widgets alone
                // do not.
                Intent.ACTION_BOOT_COMPLETED -> {
                    // Check if there are any small widgets and start the service if needed
                    val widgetManager = AppWidgetManager.getInstance(this)
                    val smallWidgetIds = widgetManager.getAppWidgetIds(ComponentName(this, MyWidgetProvider::class.java))
                    if (smallWidgetIds.isNotEmpty()) {
                        val intent = Intent(this, IncrementService::class.java).apply {
                            action = "com.zallaro.ACTION_WIDGET_ADDED"
                        }
                        // Delivers ACTION_WIDGET_ADDED to this same service through
                        // startForegroundService, and that branch then calls startForeground, as
                        // such a start requires.
                        ContextCompat.startForegroundService(this, intent)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("IncrementService", "Error in onStartCommand: ${e.message}", e)
            // Don't crash the app, just log the error
        }
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service gets a null intent, which matches no branch, while onCreate starts the counter
        // again.
        return START_STICKY
    }

    private fun openApp() {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        // CLEAR_TOP brings an existing MainActivity to the front and finishes the activities above
        // it.
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(launchIntent)
    }


    /**
     * Binding is not supported; clients can only start this service.
     */
    override fun onBind(intent: Intent?): IBinder? = null


}
