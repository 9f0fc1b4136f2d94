// Stand-in for the MyDasma backend, which can't be had here: a throwaway certificate authority and
// server certificate for the replacement server, and a trust store that makes the app trust them.
package com.telberel.mydasma.stubs

import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.conscrypt.Conscrypt

internal object StubTls {
    /** The placeholder host names the app's URLs use, all served by the one stub server. */
    val hostNames = listOf("portal.example", "app.example", "citizen-portal.example", "releases.example", "localhost")

    /**
     * A server TLS context from Conscrypt (the JDK's own provider fails inside the Robolectric
     * sandbox). The new CA goes into a PKCS12 trust store named by the javax.net.ssl system
     * properties, which OkHttp reads each time the app builds a client.
     */
    fun serverContext(): SSLContext {
        val authority = HeldCertificate.Builder()
            .certificateAuthority(0)
            .commonName("MyDasma stub CA")
            .build()
        val server = HeldCertificate.Builder()
            .signedBy(authority)
            .commonName(hostNames.first())
            .apply { (hostNames + "127.0.0.1").forEach { addSubjectAlternativeName(it) } }
            .build()
        val handshake = HandshakeCertificates.Builder()
            .heldCertificate(server, authority.certificate)
            .build()
        val password = UUID.randomUUID().toString()
        val file = File.createTempFile("mydasma-stub-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("mydasma-stub-ca", authority.certificate)
            file.outputStream().use { store(it, password.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        return SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply {
            init(arrayOf<KeyManager>(handshake.keyManager), null, SecureRandom())
        }
    }
}
