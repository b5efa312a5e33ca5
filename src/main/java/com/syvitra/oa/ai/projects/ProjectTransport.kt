package com.syvitra.oa.ai.projects

import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.internal.connection.RealCall

internal object ProjectTransport {
    /**
     * Redirects and retries stay off; callers such as exchange handle each hop themselves. Long
     * read and write timeouts allow slow calls.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false).followSslRedirects(false).addInterceptor(Sites).build()

    /**
     * With the JVM property oa.sites (e.g. http://127.0.0.1:PORT, the stand-in in stubs/backend), every
     * https site is reached at that address, its host passed on in X-Forwarded-Host; without it nothing
     * changes. The caller still sees the https URL, and the call's cookie jar is kept for that URL.
     */
    object Sites : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val local = System.getProperty("oa.sites")?.toHttpUrlOrNull()
            if (local == null || !original.url.isHttps) return chain.proceed(original)
            val jar = (chain.call() as? RealCall)?.client?.cookieJar ?: CookieJar.NO_COOKIES
            val request = original.newBuilder().header("X-Forwarded-Host", original.url.host)
                .url(original.url.newBuilder().scheme(local.scheme).host(local.host).port(local.port).build())
            val cookies = jar.loadForRequest(original.url)
            if (cookies.isNotEmpty() && original.header("Cookie") == null) {
                request.header("Cookie", cookies.joinToString("; ") { "${it.name}=${it.value}" })
            }
            val response = chain.proceed(request.build())
            Cookie.parseAll(original.url, response.headers).takeIf { it.isNotEmpty() }?.let { jar.saveFromResponse(original.url, it) }
            return response.newBuilder().request(original).build()
        }
    }
}
