/*
 * Sealed result state that carries optional data and, for failures, a throwable.
 */
package com.calteria.auth.model

sealed class Result<T>(
    val data: T? = null,
    val error: Throwable? = null,
) {
    class Success<T>(data: T? = null) : Result<T>(data, null)
    /**
     * No error is passed here, so the error stays null.
     */
    class Loading<T>(data: T? = null) : Result<T>(data)
    class Error<T>(error: Throwable, data: T? = null) : Result<T>(data, error)
}
