/*
 * Calls a remote backend for app release info and agent info, and sends script reports to two
 * local endpoints. Release and agent queries go through the shared Ktor `client` against
 * `serverUrl`, which follows `environment`. The agent query also gets a signed query string from
 * `buildUrl`, which uses `md5` and `hmacSha1` to produce lowercase hex. Task and submit reports
 * build their own OkHttp requests, print them through `printRequestDetails`, and then send them
 * either blocking or enqueued. Calls share no state beyond the constants.
 */
package org.lormerex.lormerex.core.network

import android.util.Log

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType

import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer

import org.lormerex.lormerex.core.model.github.CheckAppVersionRequest
import org.lormerex.lormerex.core.model.github.FishReleaseInfo
import org.lormerex.lormerex.core.model.github.FishReleaseResponse
import org.lormerex.lormerex.core.network.client.client
import org.json.JSONObject

import kotlin.jvm.JvmStatic

/**
 * 网络请求服务
 */
object FishNetService {
    private const val TAG = "FishNetService"
    /**
     * Only `PROD_URL` is reachable, because `environment` always returns `PROD`.
     */
    private const val PROD_URL = "https://production.example"
    private const val DEV_URL = "https://staging.example"
    private const val SALT = "YOUR_SALT"
    /**
     * Sent as the `v` query parameter of signed paths.
     */
    private const val API_VERSION = "1"


    /**
     * 执行环境
     */
    val environment: ExecEnvironment
        get() {
            return ExecEnvironment.PROD
        }

     /**
      * Resolved on every read, and `DEV` and `DEBUG` both map to `DEV_URL`.
      */
     val serverUrl:String

         get() {
             return when (environment) {
                 ExecEnvironment.PROD -> PROD_URL
                 ExecEnvironment.DEV -> DEV_URL
                 ExecEnvironment.DEBUG -> DEV_URL
             }
         }

    /**
     * Each digest byte becomes two lowercase hex digits, so the result is always 32 characters.
     */
    private fun md5(text: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(text.toByteArray()).joinToString("") {
            "%02x".format(it)
        }
    }

    /**
     * Uses the same hex encoding as `md5`, and a SHA-1 MAC is 20 bytes, so the result is 40
     * characters.
     */
    private fun hmacSha1(message: String, key: String): String {
        val mac = Mac.getInstance("HmacSHA1")
        val secretKey = SecretKeySpec(key.toByteArray(), "HmacSHA1")
        mac.init(secretKey)
        return mac.doFinal(message.toByteArray()).joinToString("") {
            "%02x".format(it)
        }
    }

    // 签名: 以请求体的MD5作为HMAC密钥，对带盐的查询串签名
    private fun buildUrl(path: String, bodyStr: String): String {
        // Milliseconds since the epoch, so two calls with the same body still produce different
        // signatures.
        val timestamp = System.currentTimeMillis().toString()
        val bodyHash = md5(bodyStr)
        val base = "$path?v=$API_VERSION&t=$timestamp&h=$bodyHash"
        // With path `/p` and body hash `H`, the signed text is `/p?v=1&t=<ms>&h=H&salt=<SALT>`.
        // The returned value is `/p?v=1&t=<ms>&h=H&s=<40 hex>`, so the salt never appears in the
        // URL.
        val signature = hmacSha1("$base&salt=$SALT", bodyHash)
        return "$base&s=$signature"
    }

    /**
     * 获取最新版本信息
     */
    suspend fun getFishLastReleaseInfo(currentAppVersionCode: Int): FishReleaseInfo {
        val req = CheckAppVersionRequest(currentAppVersionCode, "FISH")
        // The response is read as raw text and decoded here, so it can be logged in full before
        // parsing.
        val responseText = client.post(serverUrl+"/proxyApi/appQuery/checkAppVersion") {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.CacheControl, "no-cache")
            setBody(req)
        }.body<String>()
        Log.d(TAG, "完整响应内容: $responseText")
        // Unknown response fields are skipped, but a missing or mistyped required field makes
        // `decodeFromString` throw to the caller.
        val json = Json { ignoreUnknownKeys = true }
        val responseObj = json.decodeFromString<FishReleaseResponse>(responseText)
        // Only the `data` part is returned, and other top-level fields are discarded.
        return responseObj.data
    }

    /**
     * 查询智能体信息
     */
    suspend fun queryFishAgentInfo(appAgentName:String): String {
        // 构造请求体
        val jo = JSONObject()
        jo.put("appAgentName", appAgentName)
        jo.put("appSource", "FISH")
        // 构造带签名的路径
        val jsonBody = jo.toString()
        val signedPath = buildUrl("/appQuery/queryFishAgentInfo", jsonBody)
        // 手动拼接完整路径用于请求
        val requestUrl = "${serverUrl}/proxyApi${signedPath}"

        val responseText = client.post(requestUrl) {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.Accept, "application/json")
            setBody(jsonBody)
        }.body<String>()
        val rootJson = JSONObject(responseText)
        // A missing or non-boolean `success` reads as false, which leads to an empty result.
        val success = rootJson.optBoolean("success")
        if (success) {
            val data = rootJson.optJSONObject("data")
            // Returns an empty string when `data` or `appAgentContext` is absent, so a failure
            // looks the same as an empty context.
            return data?.optString("appAgentContext") ?: ""
        }
        return ""
    }



    /**
     * 脚本任务结果上报
     */
    fun sendAgentTaskReport(taskId:String,serial:String,results:String) {
        val client = OkHttpClient()

        val jsonObject = JSONObject()

        jsonObject.put("taskId", taskId)
        // `errorMsg` is always empty, and the outcome is carried in `status` instead.
        jsonObject.put("errorMsg", "")
        jsonObject.put("status",results)
        jsonObject.put("deviceId", serial)
        jsonObject.put("env", "pre")

        val mediaType = "application/json; charset=UTF-8".toMediaType()
        val body = jsonObject.toString().toRequestBody(mediaType)

        val url = "http://localhost:2002/script/report/transfer"

        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()

        printRequestDetails(request)

        // `execute()` blocks the calling thread, so this must stay off the Android main thread.
        // `use` closes the response unread, and network errors throw `IOException` to the caller.
        client.newCall(request).execute().use { response ->
        }
    }

    /**
     * 异步上报提交结果
     */
    @JvmStatic
    fun sendAgentSubmitItem(results:String,callback: Callback) {
        val client = OkHttpClient()

        val mediaType = "application/json; charset=UTF-8".toMediaType()
        // The string is sent unchanged, so it must already be JSON to match the declared media
        // type.
        val body = results.toRequestBody(mediaType)

        val url = "http://localhost:2002/brain/report"
        val newRequest = Request.Builder()
                .url(url)
                .post(body)
                .build()
        printRequestDetails(newRequest)
        val newCall = client.newCall(newRequest)
        // Returns immediately, and OkHttp calls `onResponse` or `onFailure` on its own worker
        // thread. Closing the response is left to the callback.
        newCall.enqueue(callback)
    }

    /**
     * Prints with `println`, not `Log`, and changes nothing in the request.
     */
    private fun printRequestDetails(request: Request) {
        println("╔═══════════════════════════════════════════════")
        println("║ REQUEST DETAILS")
        println("╠═══════════════════════════════════════════════")
        println("║ URL: ${request.url}")
        println("║ Method: ${request.method}")
        println("╠═══════════════════════════════════════════════")
        println("║ Headers:")
        request.headers.forEachIndexed { index, header ->
            println("║   ${index + 1}. ${header.first}: ${header.second}")
        }
        println("╠═══════════════════════════════════════════════")
        println("║ Body Content:")

        val requestBody = request.body
        if (requestBody != null) {
            try {
                val buffer = Buffer()
                // The bodies here are built from strings, so `writeTo` can be repeated and
                // printing does not use up what is sent later.
                requestBody.writeTo(buffer)
                val mediaType = requestBody.contentType()

                when {
                    // Chosen by substring match, and both callers use `application/json;
                    // charset=UTF-8`, so they take this branch.
                    mediaType?.toString()?.contains("json") == true -> {
                        println("║   [JSON]")
                        println("║   ${buffer.readUtf8().replace("\n", "\n║   ")}")
                    }
                    else -> {
                        println("║   [RAW ${requestBody.contentType()}]")
                        // Cut to 1000 characters, and `...` is appended even when nothing was cut.
                        println("║   ${buffer.readUtf8().take(1000)}...")
                    }
                }
            } catch (e: Exception) {
                // A failure while reading the body is printed instead of thrown, so logging never
                // stops the send.
                println("║   [ERROR READING BODY: ${e.message}]")
            }
        } else {
            println("║   (Empty body)")
        }

        println("╚═══════════════════════════════════════════════")
    }

    /**
     * `environment` only ever selects `PROD`.
     */
    enum class ExecEnvironment{
        DEBUG,DEV,PROD,
    }
}
