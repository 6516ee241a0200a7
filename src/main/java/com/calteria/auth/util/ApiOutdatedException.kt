/*
 * Exception subclass that carries only a message, passed straight to Exception.
 */
package com.calteria.auth.util

class ApiOutdatedException(message: String) : Exception(message)
