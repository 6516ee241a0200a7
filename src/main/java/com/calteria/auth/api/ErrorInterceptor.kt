/*
 * Replaces the status message of failed responses with a message read from the JSON body and
 * returns successful responses unchanged. The body is only peeked, so later readers still get all
 * of it.
 */
package com.calteria.auth.api

import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Error interceptor helps to read response error message (if exists) from server response body.
 * Replace error response message with the one from body if exists.
 */
class ErrorInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        // peekBody copies at most 2048 bytes; a longer error body is cut off, fails to parse and
        // keeps the original message.
        val bodyResp: String? = response.peekBody(2048).string()
        val msg: String = when {
            response.isSuccessful -> response.message
            else -> extractErrorMessage(bodyResp) ?: response.message
        }

        return when {
            response.isSuccessful -> response
            else -> response.newBuilder()
                    .message(msg)
                    .build()
        }
    }

    private fun extractErrorMessage(string: String?): String? {

        return try {
            string?.let {
                val json = JSONObject(string)
                // Keys are tried in this order. For example, {"error_description":"bad code"}
                // yields "bad code", and {"errors":["a","b"]} yields "a","b", because join quotes
                // strings.
                when {
                    json.has("message") -> json.getString("message")
                    json.has("error_description") -> json.getString("error_description")
                    json.has("errors") -> JSONArray(json.getString("errors")).join(",")
                    else -> null
                }
            }
        } catch (ex: Exception) {
            // A body that is not JSON, or an errors value that is not an array, lands here and
            // keeps the status message.
            null
        }
    }

}
