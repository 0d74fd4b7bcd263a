/*
 * Signals an API error with its status and detail codes, so status 404 with detail code "x" gives
 * the message "api 404: x".
 */
package com.rennolia.senior

class ApiException(val statusCode: Int, val detailCode: String) : Exception("api $statusCode: $detailCode")
