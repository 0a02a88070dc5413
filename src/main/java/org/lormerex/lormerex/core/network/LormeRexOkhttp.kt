/*
 * Builds a shared `OkHttpClient` whose TLS trusts the platform's default certificate store.
 * Passing a null keystore to `TrustManagerFactory` selects that default store.
 */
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
val defaultTrustManagers: Array<TrustManager> =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
        init(null as KeyStore?)
        trustManagers
    }

private fun createDefaultSSLContext(): SSLContext {
    val sslContext = SSLContext.getInstance("SSL")
    sslContext.init(null, defaultTrustManagers, SecureRandom())
    return sslContext
}

/**
 * The cast expects the first default manager to be an `X509TrustManager` and throws
 * `ClassCastException` otherwise.
 */
val okHttpClient = OkHttpClient.Builder()
    // 使用系统默认的证书验证
    .sslSocketFactory(
        createDefaultSSLContext().socketFactory,
        defaultTrustManagers[0] as X509TrustManager
    )
    .build()
