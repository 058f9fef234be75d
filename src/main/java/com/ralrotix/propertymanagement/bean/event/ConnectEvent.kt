/*
 * Wraps a single read-only Boolean state; being a data class, two events with the same state
 * compare equal.
 */
package com.ralrotix.propertymanagement.bean.event

data class ConnectEvent (val state: Boolean)
