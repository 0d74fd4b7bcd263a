/*
 * Wraps a lower-level failure as the cause under the fixed message "api network error".
 */
package com.rennolia.senior

class ApiNetworkException(cause: Throwable) : Exception("api network error", cause)
