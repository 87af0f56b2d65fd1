/*
 * Runs the app end to end without a device. Start places one widget of each size, signs in through
 * FirebaseAuth with the given server answer, starts the queued IncrementService and prints each
 * widget's contents. Host holds the helpers the tests share: it places widgets, fakes the network
 * and sign-in, waits for the service's counter threads, and flattens a widget's visible views into
 * one line of text.
 */
package com.zallaro

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Starts the app in its host here, Robolectric, and prints what each widget shows. It is no test:
 * it runs only when asked (README). -Duid signs that user in; -Danswer is a JSON file holding the
 * server's getWidgetData answer.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Runs the androidx startup initializers first, as at process start, before any widget
        // exists.
        Host.startProviders()
        val widgets = listOf(
            "Small" to Host.place(MyWidgetProvider::class.java, R.layout.widget_layout),
            "Medium" to Host.place(MediumWidgetProvider::class.java, R.layout.medium_widget_layout),
            "Large" to Host.place(LargeWidgetProvider::class.java, R.layout.large_widget_layout)
        )
        // Without -Danswer no handler is registered, so the server call fails.
        val answer = System.getProperty("answer")?.let { File(it).readText() }
        Host.signIn(System.getProperty("uid"), answer)
        Host.goOnline()
        // Uses the start queued by placing the widgets; if none is queued, this throws.
        val service = Host.startService(Host.nextStartedService())
        Host.awaitRefresh()
        for ((size, id) in widgets) println("$size widget: ${Host.shows(id)}")
        service.destroy()
    }
}

/** The host's part: the home screen, the device's network and the Android calls the app waits on. */
object Host {
    /**
     * A getter, not a stored value, because each test gets a new application and this object
     * outlives tests.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val manager: AppWidgetManager get() = AppWidgetManager.getInstance(app)

    /** Creates the manifest's startup provider, as the device does when the app's process starts. */
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zallaro.androidx-startup")
    }

    /** Places a widget. A device tells each provider of its first widget; Robolectric, only the first provider. */
    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int {
        // False for a provider with no widgets yet, so the placement counts as that provider's
        // first. Placing small and then medium tells each provider, but a second small widget does
        // not.
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager::class.java, "isWidgetsEnabled",
            manager.getAppWidgetIds(ComponentName(app, provider)).isNotEmpty())
        return shadowOf(manager).createWidget(provider, layout)
    }

    /** Signs [uid] in (or out, when null) and lets the server answer with [answer], a JSON object. */
    fun signIn(uid: String?, answer: String?) {
        // Each call parses the JSON anew and ignores the call's data; a null answer removes the
        // handler.
        FirebaseFunctions.getInstance().setHandler("getWidgetData",
            answer?.let { json -> { _: Any? -> Gson().fromJson(json, Map::class.java) } })
        if (uid == null) FirebaseAuth.getInstance().signOut() else FirebaseAuth.getInstance().signIn(uid)
    }

    fun goOnline() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Marks the active network as having internet access.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Pops the next queued start; an empty queue throws, which is why drainStartedServices peeks
     * first.
     */
    fun nextStartedService(): Intent = shadowOf(app).nextStartedService

    /**
     * Creates the service, then sends one start with flags 0 and start id 1.
     */
    fun startService(intent: Intent): ServiceController<IncrementService> =
        Robolectric.buildService(IncrementService::class.java, intent).create().startCommand(0, 1)

    /** Runs the main thread until every refresh counter has done its pass and gone to sleep (30 s at most). */
    fun awaitRefresh() {
        val deadline = System.currentTimeMillis() + 30_000
        // Loops until the counters sleep and the looper is idle at the same moment. Every thread
        // named Thread-N must be a sleeping counter; with no such threads the check holds, and any
        // other such thread keeps it false. At the deadline the loop returns without failing.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets the counter threads run between passes of the main looper.
            Thread.sleep(20)
        } while ((!countersAsleep() || !shadowOf(Looper.getMainLooper()).isIdle) && System.currentTimeMillis() < deadline)
    }

    /** True when every counter thread (IncrementService's are unnamed) sleeps after its pass. */
    private fun countersAsleep() = Thread.getAllStackTraces().filterKeys { it.name.matches(Regex("Thread-\\d+")) }
        .all { (thread, stack) ->
            thread.state == Thread.State.TIMED_WAITING && stack.firstOrNull()?.methodName == "sleep" && isCounter(stack)
        }

    /** IncrementService's counter threads that are alive. */
    fun counterThreads() = Thread.getAllStackTraces().filterValues(::isCounter).keys

    /**
     * Matches any frame in IncrementService whose method name begins with startCounter.
     */
    private fun isCounter(stack: Array<StackTraceElement>) =
        stack.any { it.methodName.startsWith("startCounter") && it.className == IncrementService::class.java.name }

    /** The widget's visible texts and images, in layout order. */
    fun shows(id: Int): String = mutableListOf<String>().also { collect(shadowOf(manager).getViewFor(id), it) }.joinToString(" | ")

    private fun collect(view: View, out: MutableList<String>) {
        // Skips invisible and gone views along with all their children.
        if (view.visibility != View.VISIBLE) return
        // Empty texts and images without a drawable add nothing; groups recurse in child order.
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) out.add(view.text.toString())
            is ImageView -> view.drawable?.let { out.add("[${imageName(it)}]") }
            is ViewGroup -> for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
        }
    }

    private fun imageName(drawable: Drawable): String {
        val resId = shadowOf(drawable).createdFromResId
        // A resource gives its entry name, such as goldbar; a drawn bitmap gives chart; anything
        // else gives image.
        return if (resId > 0) app.resources.getResourceEntryName(resId) else if (drawable is BitmapDrawable) "chart" else "image"
    }
}
