package com.syvitra.oa.ai.projects

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

internal object ProjectTransport {
    /**
     * Redirects and retries stay off; callers such as exchange handle each hop themselves. Long
     * read and write timeouts allow slow calls.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false).followSslRedirects(false).build()
}
