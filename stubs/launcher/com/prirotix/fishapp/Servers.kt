// Stand-ins for the servers the app calls: one HTTPS server on 127.0.0.1:443 for the names the
// code gives (production.example: checkAppVersion, queryFishAgentInfo and the APK; sts.example:
// getStsInfo; the OSS bucket: PUT object), reached through the hosts file and the trust store that
// the build makes; and the local agent on localhost:2002, which records each report it gets.
package com.prirotix.fishapp

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Servers {
    /** The signing salt the update server shares with the app. */
    private const val SALT = "YOUR_SALT"

    class Release(val versionCode: Int, val versionName: String, val description: String, val forceUpdate: Boolean, val apk: ByteArray) {
        val apkName get() = "fish-$versionName.apk"
    }

    /** The release the update server serves. */
    @Volatile
    var release = Release(1, "1.0", "", false, ByteArray(0))

    /** The agents queryFishAgentInfo knows, by name. */
    val agents = ConcurrentHashMap(mapOf("demo" to "You are the demo agent."))

    /** The OSS bucket's objects, by key. */
    val objects = ConcurrentHashMap<String, ByteArray>()

    /** The local agent's reports: path and body. */
    val reports = CopyOnWriteArrayList<Pair<String, String>>()

    /** When set, the STS service is down and answers 503. */
    @Volatile
    var stsDown = false

    private val securityTokens = ConcurrentHashMap.newKeySet<String>()
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") {
            try {
                handle(it)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(it, 500, "{\"success\":false,\"resultMessage\":\"${e.javaClass.simpleName}\"}")
            }
        }
        https.executor = Executors.newCachedThreadPool()
        https.start()
        val agent = HttpServer.create(InetSocketAddress("127.0.0.1", 2002), 0)
        agent.createContext("/") {
            reports.add(it.requestURI.path to String(it.requestBody.readBytes()))
            reply(it, 200, "{\"success\":true}")
        }
        agent.start()
        started = true
    }

    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("stand-in.p12")
        val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, "changeit".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val path = exchange.requestURI.path
        when {
            host == "sts.example" && path == "/proxyApi/taskQuery/getStsInfo" ->
                if (stsDown) reply(exchange, 503, "{\"error\":\"ServiceUnavailable\"}") else reply(exchange, 200, stsInfo())
            host == "production.example" && path == "/proxyApi/appQuery/checkAppVersion" ->
                reply(exchange, 200, checkAppVersion(JSONObject(String(exchange.requestBody.readBytes()))))
            host == "production.example" && path == "/proxyApi/appQuery/queryFishAgentInfo" -> agentInfo(exchange)
            host == "production.example" && path == "/download/" + release.apkName ->
                reply(exchange, 200, release.apk, "application/vnd.android.package-archive")
            host.startsWith("example-bucket.") && exchange.requestMethod == "PUT" -> putObject(exchange)
            else -> reply(exchange, 404, "{\"success\":false,\"resultCode\":\"404\",\"resultMessage\":\"Not Found\"}")
        }
    }

    private fun checkAppVersion(request: JSONObject): String {
        val serving = release
        val needUpdate = serving.versionCode > request.getInt("currentAppVersionCode")
        val data = JSONObject()
            .put("needUpdate", needUpdate)
            .put("updateUrl", if (needUpdate) "https://production.example/download/" + serving.apkName else JSONObject.NULL)
            .put("forceUpdate", serving.forceUpdate)
            .put("apkName", if (needUpdate) serving.apkName else JSONObject.NULL)
            .put("versionCode", serving.versionCode)
            .put("versionName", serving.versionName)
            .put("size", String.format("%.1f KB", serving.apk.size / 1024.0))
            .put("description", serving.description)
            .put("currentVersionValid", true)
        return JSONObject().put("success", true).put("resultCode", "200").put("resultMessage", "OK").put("data", data)
            .put("extInfo", JSONObject.NULL).toString()
    }

    /** Checks the query's signature: h is the body's MD5, s the HMAC-SHA1 keyed with h over the query and SALT. */
    private fun agentInfo(exchange: HttpExchange) {
        val body = String(exchange.requestBody.readBytes())
        val query = exchange.requestURI.rawQuery.split("&").associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val base = "/appQuery/queryFishAgentInfo?v=${query["v"]}&t=${query["t"]}&h=${query["h"]}"
        if (query["h"] != hex(MessageDigest.getInstance("MD5").digest(body.toByteArray())) || query["s"] != hmacSha1("$base&salt=$SALT", query["h"]!!)) {
            return reply(exchange, 403, "{\"success\":false,\"resultCode\":\"403\",\"resultMessage\":\"invalid signature\"}")
        }
        val context = agents[JSONObject(body).optString("appAgentName")]
            ?: return reply(exchange, 200, "{\"success\":false,\"resultCode\":\"404\",\"resultMessage\":\"agent not found\"}")
        reply(exchange, 200, JSONObject().put("success", true).put("data", JSONObject().put("appAgentContext", context)).toString())
    }

    private fun stsInfo(): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        securityTokens.add(token)
        val data = JSONObject()
            .put("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", "").take(20))
            .put("accessKeySecret", UUID.randomUUID().toString().replace("-", ""))
            .put("securityToken", token)
            .put("expiration", Instant.now().plusSeconds(3600).toString())
        return JSONObject().put("success", true).put("data", data).toString()
    }

    /** Stores the object when its security token was issued by the STS stand-in; ETag is the MD5. */
    private fun putObject(exchange: HttpExchange) {
        val requestId = UUID.randomUUID().toString().replace("-", "").uppercase()
        exchange.responseHeaders.set("x-oss-request-id", requestId)
        if (exchange.requestHeaders.getFirst("x-oss-security-token") !in securityTokens) {
            return reply(
                exchange, 403, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>" +
                    "<Message>The security token you provided is invalid.</Message><RequestId>$requestId</RequestId>" +
                    "<HostId>${exchange.requestHeaders.getFirst("Host")}</HostId></Error>", "application/xml"
            )
        }
        val bytes = exchange.requestBody.readBytes()
        objects[URLDecoder.decode(exchange.requestURI.rawPath.removePrefix("/"), "UTF-8")] = bytes
        exchange.responseHeaders.set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(bytes)).uppercase() + "\"")
        reply(exchange, 200, ByteArray(0), "application/xml")
    }

    private fun hmacSha1(message: String, key: String): String =
        hex(Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }.doFinal(message.toByteArray()))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun reply(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") =
        reply(exchange, code, body.toByteArray(), type)

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
