// Stand-in for the device's Android keystore, which can't be had under Robolectric: an in-memory
// security provider named "AndroidKeyStore" so MasterKey, EncryptedSharedPreferences and direct
// KeyStore + AES/GCM use work in tests.
package com.telberel.mydasma.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore") {
    init {
        // Services create their engines directly, so no class has to be found by name.
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", StubKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubKeyStore()
        })
        // Only an AES key generator is offered here; the device keystore also offers HMAC key
        // generators and RSA and EC key-pair generators.
        putService(object : Service(this, "KeyGenerator", "AES", StubAesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StubAesKeyGenerator()
        })
    }

    companion object {
        /** alias → key, shared by every KeyStore instance, as the device keystore is. */
        val keys = ConcurrentHashMap<String, SecretKey>()
        private val created = ConcurrentHashMap<String, Date>()

        /** Replaces any earlier registration, e.g. one from another Robolectric sandbox. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
        }

        fun clear() {
            keys.clear()
            created.clear()
        }

        internal fun store(alias: String, key: SecretKey) {
            keys[alias] = key
            created[alias] = Date()
        }

        internal fun createdAt(alias: String): Date? = created[alias]
    }

    private class StubKeyStore : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = createdAt(alias)
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            store(alias, key as? SecretKey ?: throw UnsupportedOperationException("Only secret keys are kept."))
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw UnsupportedOperationException("Encoded keys are not kept.")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw UnsupportedOperationException("Certificates are not kept.")
        }
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
            created.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Takes a KeyGenParameterSpec and keeps the new key under its alias, as the keystore does. */
    private class StubAesKeyGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            throw IllegalStateException("A KeyGenParameterSpec is required.")
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("A KeyGenParameterSpec is required.")
            // Only the alias and key size are taken from the spec. Purposes, block modes, paddings
            // and user-authentication rules are ignored here, whereas the device keystore enforces
            // them whenever the key is used.
            alias = spec.keystoreAlias
            if (spec.keySize > 0) keySize = spec.keySize
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            throw IllegalStateException("A KeyGenParameterSpec is required.")
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("The key generator was not initialised.")
            // This key's raw bytes can be read through getEncoded, unlike a device keystore key,
            // whose material cannot be read out of the keystore.
            val key = SecretKeySpec(ByteArray(keySize / 8).also(random::nextBytes), "AES")
            store(name, key)
            return key
        }
    }
}
