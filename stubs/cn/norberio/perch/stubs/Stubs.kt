// 替身入口：在 127.0.0.1 上启动全部替身服务器（LLM 供应商、更新与公告、世界观图片），供测试与启动命令调用。
package cn.norberio.perch.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockWebServer
import java.net.InetAddress

/**
 * [start] 启动替身（每个 JVM 只启动一次，重复调用返回同一组地址），信任其自签证书，
 * 并设置系统属性 `perch.updateBase` 与 `perch.worldviewBase`，让 UpdateClient 与 WorldviewConfig 指向替身。
 */
object Stubs {

    /** 各替身的 base URL（均为 https）。 */
    data class Urls(
        /** OpenAI 兼容供应商的 Base URL（填入供应商设置）。 */
        val openAi: String,
        /** Anthropic 供应商的 Base URL。 */
        val anthropic: String,
        /** 更新与公告服务（UpdateClient 的 apiBase）。 */
        val update: String,
        /** 世界观图片（WorldviewConfig.BASE_URL）。 */
        val images: String,
    )

    /**
     * Robolectric 每个沙箱会重新加载本类，所以已启动的地址记在系统属性里，整个 JVM 共用一组服务器。
     */
    @Synchronized
    fun start(): Urls {
        System.getProperty(PROP_URLS)?.let { saved ->
            val (openAi, anthropic, update, images) = saved.split(' ')
            return Urls(openAi, anthropic, update, images)
        }
        StubTls.trustInJvm()
        val llm = serve(LlmProviderStub())
        val updates = serve(UpdateServerStub())
        val images = serve(ImageServerStub())
        val urls = Urls(
            openAi = "https://$HOST:${llm.port}/openai/v1",
            anthropic = "https://$HOST:${llm.port}/anthropic/v1",
            update = "https://$HOST:${updates.port}${UpdateServerStub.BASE_PATH}",
            images = "https://$HOST:${images.port}/api/v1/",
        )
        System.setProperty("perch.updateBase", urls.update)
        System.setProperty("perch.worldviewBase", urls.images)
        System.setProperty(PROP_URLS, listOf(urls.openAi, urls.anthropic, urls.update, urls.images).joinToString(" "))
        return urls
    }

    private fun serve(dispatcher: Dispatcher): MockWebServer = MockWebServer().apply {
        this.dispatcher = dispatcher
        useHttps(StubTls.server.sslSocketFactory())
        start(InetAddress.getByName(HOST), 0)
    }

    private const val HOST = "127.0.0.1"
    private const val PROP_URLS = "perch.stubs.urls"
}
