package com.calteria.auth

/**
 * onSuccess receives null where the result carries no value (OnResult<Void>), and onFailure
 * receives null when a failure carries no cause.
 */
interface OnResult<T> {
    fun onSuccess(data: T?)
    fun onFailure(t: Throwable?)
}
