/*
 * Builds one shared Gson, OkHttpClient and Retrofit a single time, then hands out Retrofit service
 * proxies and the shared Gson. init must run before createService or gson(); both check the
 * initialized flag and throw IllegalStateException otherwise. init builds in a fixed order: a
 * lenient Gson, then the interceptor list, then the client with ApiConfig timeouts, then Retrofit
 * bound to that client and Gson. The volatile flag is written last, so a thread that reads it as
 * true also sees all three lateinit fields assigned.
 */
package com.garmeza.warrantynote.net.http

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.garmeza.warrantynote.net.api.ApiConfig
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * 网络层唯一入口：负责 OkHttp / Retrofit / Gson 的装配，以及各 Service
 * 接口的动态代理构造。
 *
 * 使用方式：
 * 1. 在 Application.onCreate 里调用 [init] 完成一次性初始化
 * 2. 通过 [createService] 为每个 API 接口创建实现
 */
object NetworkManager {
    /** 标记是否已初始化，保证只初始化一次 */
    @Volatile
    private var initialized: Boolean = false

    // init 完成后指向实际使用的 Retrofit
    private lateinit var retrofit: Retrofit
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var gson: Gson

    /**
     * 一次性初始化网络栈（幂等）。
     *
     * @param context   Application Context
     * @param baseUrl   API 基址，必须以 '/' 结束
     * @param enableLog 是否启用 HttpLogger（默认 true）
     */
    @Synchronized
    fun init(context: Context, baseUrl: String = ApiConfig.BASE_URL, enableLog: Boolean = true) {
        // @Synchronized 保证同一时刻只有一个线程执行初始化
        if (initialized) return

        gson = GsonBuilder()
            .setLenient() // 宽容解析格式不严格的 JSON
            .create()

        // OkHttp runs application interceptors in the order they are added. When logging is
        // enabled, HttpLogger sees each request before CommonHeaderInterceptor handles it.
        val interceptors: MutableList<Interceptor> = mutableListOf()
        if (enableLog) {
            interceptors += HttpLogger()
        }
        interceptors += CommonHeaderInterceptor()

        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(ApiConfig.WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(ApiConfig.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        interceptors.forEach { clientBuilder.addInterceptor(it) }

        okHttpClient = clientBuilder.build()

        // baseUrl must end in '/'. Otherwise Retrofit.Builder.baseUrl throws
        // IllegalArgumentException and initialized stays false.
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Set only after every field is assigned. A later init with a different baseUrl or
        // enableLog returns early and keeps the first settings.
        initialized = true
    }

    /**
     * 为指定 API 接口创建 Retrofit 代理实例。
     * Retrofit 内部使用 JDK 动态代理 + 运行时注解扫描，每次创建开销较大。
     */
    fun <T> createService(serviceClass: Class<T>): T {
        check(initialized) { "NetworkManager 必须先在 Application.onCreate 中调用 init() 初始化" }
        // Each call builds a new proxy, so callers that use a service repeatedly should keep the
        // result.
        return retrofit.create(serviceClass)
    }

    /** reified 泛型糖衣：`NetworkManager.createService<AuthApi>()` */
    inline fun <reified T> createService(): T = createService(T::class.java)

    /**
     * 仅限单元测试：重置初始化标志，允许在独立测试中再次 init。
     * 不要在生产代码里调用。
     */
    @Synchronized
    fun resetForTest() {
        // Only clears the flag. The old client and Retrofit remain until the next init replaces
        // them.
        initialized = false
    }

    /** 暴露 Gson 实例给解析工具类使用（复用同一配置）。 */
    fun gson(): Gson {
        check(initialized) { "NetworkManager 必须先 init() 后才能使用 gson()" }
        return gson
    }
}
