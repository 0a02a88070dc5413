package org.lormerex.lormerex.core.network

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

// 使用系统默认的TrustManager
val trustAllCerts: Array<TrustManager> =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
        init(null as KeyStore?)
        trustManagers
    }

private fun createNonValidatingSSLContext(): SSLContext {
    val sslContext = SSLContext.getInstance("SSL")
    sslContext.init(null, trustAllCerts, SecureRandom())
    return sslContext
}

val okHttpClient = OkHttpClient.Builder()
    // 使用系统默认的证书验证
    .sslSocketFactory(
        createNonValidatingSSLContext().socketFactory,
        trustAllCerts[0] as X509TrustManager
    )
    .build()
