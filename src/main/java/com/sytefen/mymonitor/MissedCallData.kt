/*
 * Holds a missed call's display text together with its timestamp value.
 */
package com.sytefen.mymonitor

data class MissedCallData(val display: String, val timestamp: Long)
