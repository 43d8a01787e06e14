/*
 * Holds fixed backend connection settings: base URLs, the User-Agent header name and value, the
 * business success code 0, and OkHttp timeouts in seconds. currentBaseUrl ignores its isDebug flag
 * and returns BASE_URL for both build types.
 */
package com.garmeza.warrantynote.net.api

/**
 * 后端连接配置。
 */
object ApiConfig {
    /** API 基址 */
    const val BASE_URL: String = "https://api.appliance-service.example/api/"

    /** 调试环境 API 基址 */
    const val DEBUG_BASE_URL: String = "https://api.appliance-service.example/api/"

    /** 发布环境 API 基址 */
    const val RELEASE_BASE_URL: String = "https://api.appliance-service.example/api/"

    /** User-Agent 头字段名 */
    const val HEADER_USER_AGENT = "User-Agent"

    /** 自定义 User-Agent（标识应用品牌 + 包名 + 平台） */
    const val USER_AGENT_DEFAULT = "DemoApplianceCare/1.0 (com.example.appliancecare; Android)"

    // ---------------- 响应码分类 ----------------
    /** 业务成功（`code == 0`） */
    const val CODE_SUCCESS = 0

    /**
     * 返回 API 基址；调试与发布环境当前共用同一基址。
     *
     * @param isDebug 是否调试包
     * @return API 基址
     */
    fun currentBaseUrl(isDebug: Boolean): String = BASE_URL

    // ---------------- OkHttp 超时 ----------------
    const val CONNECT_TIMEOUT_SECONDS = 10L
    const val READ_TIMEOUT_SECONDS = 15L
    const val WRITE_TIMEOUT_SECONDS = 15L
    /**
     * The call timeout covers the whole call. It can end a request before connect (10 s), write
     * (15 s) and read (15 s) would add up to 40 s.
     */
    const val CALL_TIMEOUT_SECONDS = 30L
}
