/*
 * Builds AES-GCM ciphers on an Android Keystore key that is found by name or made on first use,
 * and runs them over UTF-8 text. The top-level factory function returns the one private
 * implementation. encryptData keeps the cipher's IV next to the ciphertext in CiphertextWrapper.
 * That same IV must be passed back, with the same key name, to get a cipher that can decrypt.
 */
package com.cysalin.utils

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts and decrypts with an AES key kept in the Android Keystore under keyName. The key can
 * only be used after the user authenticates, so the ciphers returned here are meant to be passed
 * to a BiometricPrompt and used from its result.
 */
interface CryptographyManager {

    fun getInitializedCipherForEncryption(keyName: String): Cipher

    fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher

    fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper

    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String
}

/**
 * Named like the interface, so callers write CryptographyManager() and never see the private
 * class.
 */
fun CryptographyManager(): CryptographyManager = KeystoreCryptographyManager()

/**
 * The IV is not secret but cannot be dropped: GCM decryption needs the exact IV that encryption
 * used.
 */
data class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)

private class KeystoreCryptographyManager : CryptographyManager {

    override fun getInitializedCipherForEncryption(keyName: String): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is given here, so the provider makes a fresh one; encryptData reads it back from
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(keyName))
        return cipher
    }

    override fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The 128-bit tag length must match the one used to encrypt. A wrong IV, a wrong key or
        // changed ciphertext makes doFinal throw rather than return text.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(keyName), GCMParameterSpec(GCM_TAG_BITS, initializationVector))
        return cipher
    }

    override fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper {
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return CiphertextWrapper(ciphertext, cipher.iv)
    }

    override fun decryptData(ciphertext: ByteArray, cipher: Cipher): String {
        return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
    }

    private fun getOrCreateSecretKey(keyName: String): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)
        // An existing key with this name is reused, so every call with the same name shares one
        // key. A new key is generated only when the name is missing.
        keyStore.getKey(keyName, null)?.let { return it as SecretKey }

        val spec = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE_BITS)
            .setUserAuthenticationRequired(true)
            .build()

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val KEY_SIZE_BITS = 256
        private const val GCM_TAG_BITS = 128
    }
}
