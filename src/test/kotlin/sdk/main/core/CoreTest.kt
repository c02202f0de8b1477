/*
 * Robolectric tests of core startup through CoreProxy and CoreInternal: which modules exist after
 * init, and which keys and ids are kept. Other tests cover log routing and the device and OS
 * values reported. The last test checks the order in which activity lifecycle calls reach a
 * module. Each test starts the SDK with init from SdkTest, optionally with a Config block. Some
 * tests halt the core and start it again within the same test.
 */
package sdk.main.core

import android.app.Activity
import android.os.Build
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest : SdkTest() {
    private val core get() = CoreInternal.sharedInstance()

    @Test
    fun initCreatesModulesAndKeepsTheDeviceIdAcrossStarts() {
        init { enableInAppMessaging = true }
        assertTrue(CoreProxy.isInitialized())
        listOf(core.events(), core.sessions(), core.crashes(), core.moduleDynamicConfig, core.iamModule()).forEach(::assertNotNull)
        // enableInAppMessaging must leave the IAM module enabled once init finishes.
        assertTrue(core.moduleIAM.isEnabled) // ModuleIAM.initFinished ran
        assertEquals(APP_KEY, CoreProxy.getAppKey())
        assertEquals("auth-key", CoreProxy.getAuthKey())
        assertNull(CoreProxy.getUserId())
        val deviceId = CoreProxy.getDeviceId()
        val prefs = core.config_.sharedPref
        // The device id and app key are saved in shared preferences. This is what lets the same id
        // come back after halt and a new init.
        assertEquals(deviceId, prefs.getPreference("ir.[Intrack].android.api.DeviceId.id"))
        assertEquals(APP_KEY, prefs.getPreference("ir.[Intrack].android.api.appkey"))

        core.halt()
        assertFalse(CoreProxy.isInitialized())
        init()
        // A new init after halt must reuse the saved device id rather than create one.
        assertEquals(deviceId, CoreProxy.getDeviceId())
    }

    @Test
    fun initWithoutContextLogsAnErrorAndStaysUninitialised() {
        val lines = mutableListOf<Pair<String, String>>()
        // A null context must stop init and log exactly one line, with the init error.
        CoreProxy.init(Config(null, APP_KEY, "auth-key").apply {
            loggingEnabled = true
            logCallback = LogCallback { tag, message -> lines += tag to message }
        })
        assertFalse(CoreProxy.isInitialized())
        assertEquals(listOf(ModuleLog.TAG to "[Init] Can't init the SDK with a null context"), lines)
    }

    @Test
    fun logLinesReachTheCallbackOnlyWhileLoggingIsOn() {
        val lines = mutableListOf<String>()
        init { loggingEnabled = true; logCallback = LogCallback { tag, message -> lines += "$tag $message" } }
        core.L.i("hello")
        assertTrue(lines.contains("${ModuleLog.TAG} hello"))
        core.halt()
        lines.clear()
        // This second init leaves loggingEnabled unset, so even an error line must not reach the
        // callback.
        init { logCallback = LogCallback { _, message -> lines += message } }
        core.L.e("hidden")
        assertTrue(lines.isEmpty())
    }

    @Test
    fun deviceAndAppInfo() {
        init()
        assertEquals(app.packageName, CoreProxy.getPackageName())
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode, CoreProxy.getSDKVersionCode())
        assertEquals("Android", CoreProxy.getOS())
        assertEquals(Build.VERSION.RELEASE, CoreProxy.getOSVersion())
        assertEquals(Build.VERSION.SDK_INT.toLong(), CoreProxy.getOSVersionCode())
        // The IFA reported here is the device id.
        assertEquals(CoreProxy.getDeviceId(), CoreProxy.getIFA())
        // Allows one second of drift from the clock.
        assertTrue(Math.abs(System.currentTimeMillis() - CoreProxy.getCurrentTimeMs()) < 1000)
    }

    @Test
    fun activityLifecycleAndStartStopReachEveryModule() {
        init()
        val seen = mutableListOf<String>()
        // The module is added after init, so it only receives calls made from here on.
        core.modules += object : ModuleBase(core) {
            override fun onActivityStarted(activity: Activity?) { seen += "start" }
            override fun onActivityStopped() { seen += "stop" }
            override fun callbackOnActivityCreated(activity: Activity?, bundle: Bundle?) { seen += "created" }
            override fun callbackOnActivityStarted(activity: Activity?) { seen += "started" }
            override fun callbackOnActivityResumed(activity: Activity?) { seen += "resumed" }
            override fun callbackOnActivityPaused(activity: Activity?) { seen += "paused" }
            override fun callbackOnActivityStopped(activity: Activity?) { seen += "stopped" }
            override fun callbackOnActivitySaveInstanceState(activity: Activity?, bundle: Bundle?) { seen += "saved" }
            override fun callbackOnActivityDestroyed(activity: Activity?) { seen += "destroyed" }
        }
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        CoreProxy.onStart(controller.get())
        CoreProxy.onStop()
        controller.pause().stop().saveInstanceState(Bundle()).destroy()
        // setup() yields created, started and resumed. onStart and onStop yield start and stop.
        // The controller's remaining steps yield the rest, in this order.
        assertEquals(listOf("created", "started", "resumed", "start", "stop", "paused", "stopped", "saved", "destroyed"), seen)
    }
}
