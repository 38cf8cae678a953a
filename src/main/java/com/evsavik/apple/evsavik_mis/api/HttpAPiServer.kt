/*
 * Lists the two backends with their root URLs, each choosing between two hosts by
 * HttpApiGun.IS_FORMAL_API, and gives each its own OkHttpClient settings. Every call to httpClient
 * builds a new client.
 */
package com.evsavik.apple.evsavik_mis.api

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

enum class HttpAPiServer(val rootUrl: String) {
    Evsavik(
        if (HttpApiGun.IS_FORMAL_API) "https://api-host-a.example/api/"
        else "https://api-host-a.example:8024/api/"
    ) {
        // Evsavik allows 60 seconds for every phase of a call; COMPATIBLE_TLS is set only against
        // the formal host.
        override fun httpClient(): OkHttpClient {
            return OkHttpClient().newBuilder().apply {
                callTimeout(60, TimeUnit.SECONDS)
                connectTimeout(60, TimeUnit.SECONDS)
                readTimeout(60, TimeUnit.SECONDS)
                writeTimeout(60, TimeUnit.SECONDS)
                if (HttpApiGun.IS_FORMAL_API) {
                    connectionSpecs(listOf(ConnectionSpec.COMPATIBLE_TLS))
                }
            }.build()
        }
    },
    Eric(
        if (HttpApiGun.IS_FORMAL_API) "https://service-b.example/api/"
        else "https://staging.service-b.example/"
    ) {
        // Eric always uses COMPATIBLE_TLS and sets only the call and connect timeouts, so reads
        // and writes keep OkHttp's default timeouts.
        override fun httpClient(): OkHttpClient {
            return OkHttpClient().newBuilder().apply {
                connectionSpecs(listOf(ConnectionSpec.COMPATIBLE_TLS))
                callTimeout(60, TimeUnit.SECONDS)
                connectTimeout(60, TimeUnit.SECONDS)
            }.build()
        }
    };

    abstract fun httpClient(): OkHttpClient
}
