/*
 * Holds one route's address and the result of its last health check.
 */
package com.welrenex.app.route

data class RouteInfo(
    val url: String,
    val latency: Long = -2, // 检测得到的延迟，-1 表示检测失败，-2 表示未检查
    val isHealthy: Boolean = false // 检测是否成功
)
