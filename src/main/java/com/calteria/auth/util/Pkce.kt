package com.calteria.auth.util

import android.util.Base64
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

internal object Pkce {

    /**
     * Process-wide and kept between calls, so the same verifier backs each challenge until a new
     * one is requested.
     */
    private var codeVerifier: String? = null

    private val charPool: List<Char> =
        ('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf('-', '.', '_', '~')

    /**
     * Generate a code verifier if not exists.
     */
    fun getCodeVerifier(generateNew: Boolean = false): String {
        if (codeVerifier == null || generateNew)
            codeVerifier = generateCodeVerifier()
        return checkNotNull(codeVerifier)
    }

    /**
     * The target string should be a Base64 URL-encoded
     * SHA-256 hash derived from the code verifier.
     */
    fun generateCodeChallenge(codeVerifier: String): String {
        // Base64 URL-encode the SHA-256 hash, removing padding and replacing characters to ensure URL safety.
        val hash = codeVerifier.sha256()
        // NO_PADDING with URL_SAFE gives base64url; the 32 hash bytes encode to 43 characters.
        return Base64.encodeToString(hash, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
    }

    /**
     * Code verifier generator as specified by PKCE.
     */
    private fun generateCodeVerifier(): String {
        val random = SecureRandom().asKotlinRandom()
        // Length is 43 to 128, drawn from the 66-character pool, as PKCE requires.
        val strLength = (43..128).random(random)
        return (1..strLength)
            .map { random.nextInt(0, charPool.size) }
            .map(charPool::get)
            .joinToString("")
    }
}
