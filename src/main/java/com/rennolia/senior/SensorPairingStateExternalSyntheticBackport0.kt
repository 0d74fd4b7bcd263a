/*
 * Declares an empty class that holds no state and has no behaviour.
 */
package com.rennolia.senior

class SensorPairingStateExternalSyntheticBackport0 {
}
