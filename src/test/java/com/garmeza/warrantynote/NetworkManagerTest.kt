/*
 * Checks the HTTP setup against a local MockWebServer. Creating a service before init must fail.
 * After init, a call must reach the server's /api/ base, carry the default User-Agent and be
 * logged under the HttpLogger tag.
 */
package com.garmeza.warrantynote

import com.garmeza.warrantynote.net.api.ApiConfig
import com.garmeza.warrantynote.net.http.NetworkManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    interface PingApi {
        @GET("ping")
        fun ping(): Call<Map<String, Any>>
    }

    @Test
    fun serviceSendsUserAgentAndIsLogged() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{\"code\":0}"))
            // Clears the manager's shared state, so the failure check below does not depend on an
            // earlier test having called init.
            NetworkManager.resetForTest()
            val failure = runCatching { NetworkManager.createService<PingApi>() }.exceptionOrNull()
            assertTrue(failure is IllegalStateException)

            NetworkManager.init(RuntimeEnvironment.getApplication(), server.url("/api/").toString())
            val body = NetworkManager.createService<PingApi>().ping().execute().body()!!
            // The assertion expects the JSON number to come back as the Double 0.0 in the untyped
            // map.
            assertEquals(0.0, body["code"])
            val request = server.takeRequest()
            // The relative path ping resolves against a base ending in /api/, so the request path
            // joins the two.
            assertEquals("/api/ping", request.path)
            assertEquals(ApiConfig.USER_AGENT_DEFAULT, request.getHeader(ApiConfig.HEADER_USER_AGENT))
            assertTrue(ShadowLog.getLogsForTag("HttpLogger").any { it.msg.startsWith("--> GET") })
        }
    }
}
