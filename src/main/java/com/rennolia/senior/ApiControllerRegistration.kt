/*
 * Bundles a controller's id, token, subscription tier and device limit as immutable values.
 */
package com.rennolia.senior

data class ApiControllerRegistration(
    val controllerId: String,
    val controllerToken: String,
    val subscriptionTier: Int,
    val deviceLimit: Int,
)
