package com.zallaro

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartRunsWidgetServiceInForeground() {
        assertEquals(MainApplication::class.java, app.javaClass)
        val started = shadowOf(app).nextStartedService
        assertEquals(IncrementService::class.java.name, started.component?.className)
        assertEquals(MyWidgetProvider.ACTION_WIDGET_ADDED, started.action)
        val controller = Robolectric.buildService(IncrementService::class.java, started).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        controller.destroy()
    }
}
