// 替身：HTTPS 证书。为本机替身服务器签发自签证书，并让本 JVM（含 Robolectric 下的 OkHttp）信任它。
package cn.norberio.perch.stubs

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.security.KeyStore

/**
 * 自签证书（localhost 与 127.0.0.1）。OkHttp 在 Robolectric 下用 `TrustManagerFactory.init(null)`
 * 取默认信任库，所以把证书写进一个信任库文件并以 `javax.net.ssl.trustStore` 指向它即可。
 */
internal object StubTls {
    private val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName("127.0.0.1")
        .addSubjectAlternativeName("127.0.0.1")
        .addSubjectAlternativeName("localhost")
        .build()

    /** 服务器端握手证书。 */
    val server: HandshakeCertificates = HandshakeCertificates.Builder()
        .heldCertificate(certificate)
        .build()

    /** 把证书连同平台原有的根证书写入信任库文件，并设为本 JVM 的默认信任库。 */
    fun trustInJvm() {
        val trusted = HandshakeCertificates.Builder()
            .addPlatformTrustedCertificates()
            .addTrustedCertificate(certificate.certificate)
            .build()
            .trustManager.acceptedIssuers
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            trusted.forEachIndexed { i, cert -> setCertificateEntry("ca-$i", cert) }
        }
        val file = File.createTempFile("perch-stubs-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private const val PASSWORD = "perch-stubs"
}
