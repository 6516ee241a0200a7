package com.calteria.auth

/**
 * onFailure takes a non-null Throwable, so every failure carries a cause.
 */
interface OnResult<T> {
    fun onSuccess(data: T)
    fun onFailure(t: Throwable)
}
