package cn.norberio.perch.network

import java.io.IOException

/** 与 manifest 相关的异常。 */
class ManifestException(message: String) : IOException(message)
