package org.lormerex.lormerex.core.network

import androidx.documentfile.provider.DocumentFile
import com.prirotix.fishapp.Launcher
import com.prirotix.fishapp.Servers
import com.prirotix.fishapp.utils.OssService
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @Before
    fun setUp() {
        Launcher.device()
    }

    @Test
    fun agentInfoIsSignedAndAnsweredOrEmpty() = runBlocking {
        assertEquals("You are the demo agent.", FishNetService.queryFishAgentInfo("demo"))
        assertEquals("", FishNetService.queryFishAgentInfo("nobody"))
    }

    @Test
    fun reportsReachTheLocalAgent() {
        Servers.reports.clear()
        FishNetService.sendAgentTaskReport("task-1", "serial-9", "SUCCESS")
        val (path, body) = Servers.reports.single()
        assertEquals("/script/report/transfer", path)
        assertEquals("task-1 serial-9 SUCCESS pre", JSONObject(body).let { "${it["taskId"]} ${it["deviceId"]} ${it["status"]} ${it["env"]}" })
        val answered = CountDownLatch(1)
        FishNetService.sendAgentSubmitItem("{\"item\":1}", object : Callback {
            override fun onFailure(call: Call, e: IOException) = Unit
            override fun onResponse(call: Call, response: Response) = response.use { if (it.code == 200) answered.countDown() }
        })
        assertTrue(answered.await(10, TimeUnit.SECONDS))
        assertEquals("/brain/report" to "{\"item\":1}", Servers.reports.last())
    }

    private fun awaitOnMain(latch: CountDownLatch, seconds: Int = 10): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (latch.count > 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return latch.count == 0L
    }

    private fun setSts(field: String, value: Any?) =
        OssService::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

    private class Upload : OssService.UploadCallback {
        val done = CountDownLatch(1)
        var key: String? = null
        var error: Exception? = null
        override fun onSuccess(objectKey: String) { key = objectKey; done.countDown() }
        override fun onFailure(e: Exception?) { error = e; done.countDown() }
        fun await() = apply { assertTrue(done.await(20, TimeUnit.SECONDS)) }
    }

    @Test
    fun ossUploadsWithCachedStsCredentials() {
        setSts("stsExpiration", 0L)
        assertNull(OssService.getInstance())
        Servers.stsDown = true
        val refused = CountDownLatch(1)
        OssService.refreshStsToken { refused.countDown() }
        assertFalse(awaitOnMain(refused, 2))
        assertNull(OssService.getInstance())
        Servers.stsDown = false
        val refreshed = CountDownLatch(1)
        OssService.refreshStsToken { refreshed.countDown() }
        assertTrue(awaitOnMain(refreshed))
        val oss = OssService.getInstance()!!
        val name = Regex("\\d{8}/[0-9a-f]{32}\\.(json|png|txt)")

        val text = Upload().also { oss.upload("{\"a\":1}", "json", it) }.await()
        assertTrue(text.key!!.matches(name) && text.key!!.endsWith(".json"))
        assertEquals("{\"a\":1}", String(Servers.objects.getValue(text.key!!)))

        val file = File(RuntimeEnvironment.getApplication().filesDir, "shot.png").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val path = Upload().also { oss.uploadFile(file.path, it) }.await()
        assertTrue(path.key!!.endsWith(".png"))
        assertArrayEquals(file.readBytes(), Servers.objects.getValue(path.key!!))
        val missing = Upload().also { oss.uploadFile(File(file.parentFile, "gone.png").path, it) }.await()
        assertTrue(missing.error is ClientException)

        val doc = File(file.parentFile, "note.txt").apply { writeText("note") }
        val document = Upload().also { oss.uploadDocumentFile(DocumentFile.fromFile(doc), it) }.await()
        assertTrue(document.key!!.matches(name) && document.key!!.endsWith(".txt"))

        setSts("cachedSecurityToken", "not-issued")
        val refusedUpload = Upload().also { OssService.getInstance()!!.upload("x", "json", it) }.await()
        assertEquals("InvalidAccessKeyId", (refusedUpload.error as ServiceException).errorCode)

        setSts("stsExpiration", System.currentTimeMillis() + 4 * 60 * 1000)
        assertNull(OssService.getInstance())
        setSts("stsExpiration", System.currentTimeMillis() + 6 * 60 * 1000)
        assertNotNull(OssService.getInstance())
    }
}
