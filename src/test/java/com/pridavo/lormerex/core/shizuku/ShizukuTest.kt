package com.pridavo.lormerex.core.shizuku

import android.os.RemoteException
import com.alibaba.fastjson.JSONArray
import com.pridavo.lormerex.ICommandCallback
import com.pridavo.lormerex.core.shizuku.core.CoreUtil
import com.pridavo.lormerex.core.shizuku.u2.adbutils.ShellExtension
import com.pridavo.lormerex.runtime.exception.ScriptException
import com.prirotix.fishapp.Launcher
import com.prirotix.fishapp.ShizukuServer
import com.prirotix.fishapp.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ShizukuTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ShizukuServer
    private val device = Launcher.deviceDir

    @Before
    fun setUp() {
        Launcher.device()
    }

    /** MainActivity starts with the Shizuku stand-in's binder already delivered, as on a phone. */
    private fun start(granted: Boolean = true, answer: Boolean = granted): ShizukuBridge {
        server = ShizukuServer(granted, answer)
        server.deliver(app.packageName)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        return ShizukuBridge.getInstance()
    }

    @Test
    fun grantedBindsFishServiceAndBootsU2() {
        val bridge = start()
        assertNotNull(bridge.service)
        assertTrue(ShadowToast.showedToast("Shizuku服务连接成功"))
        assertTrue(File(bridge.jarPath).isFile)
        val reply = waitForU2 { CoreUtil.jsonrpc_call("deviceInfo", JSONArray()) }
        assertEquals("com.prirotix.fishapp", reply.getJSONObject("result").getString("currentPackageName"))
        val error = assertThrows(RuntimeException::class.java) { CoreUtil.jsonrpc_call("noSuchMethod", JSONArray()) }
        assertTrue(error.message!!.contains("\"error\""))
        bridge.destroy()
        ShadowLooper.idleMainLooper()
        assertNull(bridge.service)
        assertTrue(server.userServices.isEmpty())
        assertTrue(ShadowToast.showedToast("Shizuku服务连接断开"))
    }

    @Test
    fun grantInThePromptBindsFishService() {
        assertNotNull(start(granted = false, answer = true).service)
        assertTrue(ShadowLog.getLogsForTag("ShizukuBridge").any { it.msg == "Shizuku授权成功" })
    }

    @Test
    fun deniedRequestsPermissionAndBindsNothing() {
        val bridge = start(granted = false)
        ShadowLooper.idleMainLooper()
        assertNull(bridge.service)
        assertTrue(ShadowLog.getLogsForTag("ShizukuBridge").any { it.msg == "Shizuku授权失败" })
        assertEquals("false", ShizukuAutomator.getInstance().is_shizuku_service_enabled())
        assertEquals("Shizuku未链接", assertThrows(ScriptException::class.java) { ShizukuAutomator.getInstance().screenshot() }.message)
    }

    @Test
    fun fishServiceRunsCommands() {
        val service = FishService()
        assertEquals("hello\n", String(service.executeCommandSync("echo hello")))
        assertThrows(RemoteException::class.java) { service.executeCommandSync("no-such-command") }
        for (n in 1..20) {
            assertEquals(listOf("async-line-$n", "", "0"), runAsync(service, "printf async-line-$n"))
            assertEquals(listOf("", "cat: /no/such/file-$n: No such file or directory\n", "1"), runAsync(service, "cat /no/such/file-$n"))
        }
    }

    /** The output, errors and exit code that reached the callback, with the exit code last. */
    private fun runAsync(service: FishService, command: String): List<String> {
        val done = CountDownLatch(1)
        val stdout = StringBuffer()
        val stderr = StringBuffer()
        var exitCode = -1
        service.executeCommandAsync(command, object : ICommandCallback.Stub() {
            override fun onNewOutput(output: ByteArray) { stdout.append(String(output)) }
            override fun onError(errorOutput: ByteArray) { stderr.append(String(errorOutput)) }
            override fun onCompleted(code: Int) { exitCode = code; done.countDown() }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return listOf(stdout.toString(), stderr.toString(), exitCode.toString())
    }

    @Test
    fun automatorCallsReachTheDevice() {
        start()
        val automator = ShizukuAutomator.getInstance()
        assertEquals("true", automator.is_shizuku_service_enabled())
        automator.screenshot()
        val (width, height) = File(device, "screen").readText().split("x")
        assertTrue(ShadowLog.getLogsForTag("ShizukuAutomator").any { it.msg == "[screencap -p] --> $width $height" })
        automator.dump_hierarchy()
        assertEquals(File(device, "hierarchy.xml").readText(), File(device, "sdcard/fish/hierarchy.xml").readText())
        assertEquals("com.prirotix.fishapp.ui.main.MainActivity", automator.current_activity())
        assertTrue(automator.wait_activity("com.prirotix.fishapp.ui.main.MainActivity", 2000))
        val begin = System.currentTimeMillis()
        assertFalse(automator.wait_activity("com.example.Other", 1500))
        assertTrue(System.currentTimeMillis() - begin in 1500..5000)
        server.die()
        assertEquals("false", automator.is_shizuku_service_enabled())
        assertEquals("Shizuku服务状态异常", assertThrows(ScriptException::class.java) { automator.dump_hierarchy() }.message)
    }

    @Test
    fun appCurrentReadsEachDumpsysSource() {
        start()
        val a = "com.example.a/.MainActivity"
        val b = "com.example.b/.ListActivity"
        File(device, "focus").writeText(a)
        assertEquals(listOf("com.example.a", ".MainActivity", 0), ShellExtension.app_current().let { listOf(it.getPackage(), it.activity, it.pid) })
        File(device, "focus").writeText("")
        File(device, "activities").writeText("$a 101\n$b 102\n")
        File(device, "resumed").writeText(a)
        assertEquals(101, ShellExtension.app_current().pid)
        File(device, "resumed").writeText("")
        assertEquals(102, ShellExtension.app_current().pid)
        File(device, "activities").writeText("")
        assertEquals("Couldn't get focused app", assertThrows(ShellExtension.AdbError::class.java) { ShellExtension.app_current() }.message)
    }

    private fun <T> waitForU2(call: () -> T): T {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            try {
                return call()
            } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }
}
