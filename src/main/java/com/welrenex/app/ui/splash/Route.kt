/*
 * Holds one route's name, status, latency and accessibility flag as plain data.
 */
package com.welrenex.app.ui.splash

data class Route(
    val name: String,
    val status: String,
    val latency: Int,
    val isAccessible: Boolean
)
