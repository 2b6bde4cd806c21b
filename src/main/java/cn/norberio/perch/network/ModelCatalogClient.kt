/*
 * Fetches a provider's model list on the IO dispatcher, either returning the spec's preset list or
 * calling a models endpoint derived from the base URL. The spec's ModelsApi picks the request
 * headers, and the JSON reply's data[].id values become a sorted list without duplicates. Every
 * failure reaches the caller as a ChatException carrying a ChatError category.
 */
package cn.norberio.perch.network

import java.io.IOException
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * 拉取模型列表的客户端，端点与鉴权方式由 [ProviderSpec] 决定。
 */
class ModelCatalogClient(private val client: OkHttpClient = defaultCatalogClient()) {

    data class Result(
        val models: List<String>,
        /** 为真时表示未请求端点，返回的是预设列表。 */
        val usedStatic: Boolean,
    )

    suspend fun fetch(
        spec: ProviderSpec,
        baseUrl: String,
        apiKey: String,
    ): Result = withContext(Dispatchers.IO) {
        /**
         * A blank base URL fails before the preset check, so even a NONE provider needs one.
         */
        if (baseUrl.isBlank()) throw ChatException(ChatError.MissingBaseUrl)

        // 该供应商没有标准模型端点，只能用预设列表。
        if (spec.modelsApi == ModelsApi.NONE) {
            return@withContext Result(spec.staticModels, usedStatic = true)
        }

        val url = ProviderCatalog.modelsEndpoint(baseUrl)
        val builder = Request.Builder().url(url)
        /**
         * ANTHROPIC sends the key in x-api-key with a version header; every other style uses the
         * spec's auth scheme through applyAuth.
         */
        when (spec.modelsApi) {
            ModelsApi.ANTHROPIC -> {
                builder.addHeader("x-api-key", apiKey)
                builder.addHeader("anthropic-version", "2023-06-01")
            }
            else -> builder.applyAuth(spec.auth, apiKey)
        }
        val request = builder.get().build()

        try {
            // use closes the response on every path, including the throws inside this block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ChatException(
                        mapHttpError(response.code, response.readErrorBody()),
                    )
                }
                val body = response.body.string()
                val root = try {
                    JSONObject(body)
                } catch (_: Exception) {
                    throw ChatException(ChatError.Server(response.code, "返回内容不是合法 JSON"))
                }
                val data = root.optJSONArray("data")
                    ?: throw ChatException(ChatError.Server(response.code, "返回内容缺少模型列表"))

                val models = buildList {
                    for (i in 0 until data.length()) {
                        // Entries that are not objects, or lack a non-blank id, are skipped; for
                        // example ids " b", "a" and "b" become ["a", "b"].
                        val id = data.optJSONObject(i)?.optString("id")?.trim().orEmpty()
                        if (id.isNotEmpty()) add(id)
                    }
                }.distinct().sorted()

                // An empty list counts as an error even after a successful HTTP status.
                if (models.isEmpty()) {
                    throw ChatException(ChatError.Server(response.code, "模型列表为空"))
                }
                Result(models, usedStatic = false)
            }
        } catch (e: ChatException) {
            // Rethrown first so the broader catches below keep its specific error instead of
            // turning it into Network or Unknown.
            throw e
        } catch (_: SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so it is caught ahead of that case to map
            // to Timeout rather than Network.
            throw ChatException(ChatError.Timeout)
        } catch (_: IOException) {
            throw ChatException(ChatError.Network)
        } catch (_: Exception) {
            throw ChatException(ChatError.Unknown)
        }
    }

    private companion object {
        const val ANTHROPIC_VERSION = "2023-06-01"
    }
}
