package org.lormerex.lormerex.core.network.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import org.lormerex.lormerex.core.network.json
import org.lormerex.lormerex.core.network.okHttpClient

val client = HttpClient(OkHttp) {
    engine {
        preconfigured = okHttpClient
    }
    install(ContentNegotiation) {
        json(json)
    }
}
