/*
 * Holds one contact's name and phone number as plain strings.
 */
package com.rennolia.senior

data class ApiContact(val name: String, val phone: String)
