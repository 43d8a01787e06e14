/*
 * Sets the User-Agent header on every outgoing request, replacing any value already there, then
 * passes the rebuilt request down the chain.
 */
package com.garmeza.warrantynote.net.http

import com.garmeza.warrantynote.net.api.ApiConfig
import okhttp3.Interceptor
import okhttp3.Response

/** 为每个请求加上应用的 User-Agent。 */
class CommonHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(
            chain.request().newBuilder()
                .header(ApiConfig.HEADER_USER_AGENT, ApiConfig.USER_AGENT_DEFAULT)
                .build()
        )
}
