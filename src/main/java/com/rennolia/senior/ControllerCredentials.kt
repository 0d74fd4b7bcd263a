/*
 * Bundles a controller's id, token, subscription tier and device limit into one immutable value.
 */
package com.rennolia.senior

data class ControllerCredentials(
    val controllerId: String,
    val controllerToken: String,
    val subscriptionTier: Int,
    val deviceLimit: Int
)
