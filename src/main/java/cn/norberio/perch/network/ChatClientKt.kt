/*
 * Adds the API key header to an OkHttp request builder, picking the header name and any Bearer
 * prefix from AuthStyle.
 */
@file:JvmName("ChatClientKt")

package cn.norberio.perch.network

import okhttp3.Request

/** 将认证请求头附加到请求，按 [AuthStyle] 选择正确的头名。 */
internal fun Request.Builder.applyAuth(authStyle: AuthStyle, apiKey: String): Request.Builder = when (authStyle) {
    AuthStyle.BEARER -> addHeader("Authorization", "Bearer $apiKey")
    AuthStyle.API_KEY -> addHeader("api-key", apiKey)
    AuthStyle.X_API_KEY -> addHeader("x-api-key", apiKey)
}
