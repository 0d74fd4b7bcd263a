/*
 * Holds the server-issued identity and token a sensor sends with its requests.
 */
package com.rennolia.senior

data class SensorCredentials(val deviceId: String, val deviceToken: String)
