package cn.norberio.perch.network

/** 认证请求头的风格。 */
enum class AuthStyle { BEARER, API_KEY, X_API_KEY }
