package com.bytedance.ttgame.module.push

/**
 * The "push" object of the SDK config, parsed by Gson. A missing key keeps its default.
 */
internal data class TTPushConfig(
    val enable: Boolean = false,
    val pushAppName: String = "",
    val pushChannelId: String = "",
    val pushChannelName: String = "",
    val pushBlackList: String = "",
    val appOverseaHost: String = "",
    val redBadgeShow: Boolean = false,
    val redMaxShowTimes: Int = 0,
    val redShowStrategy: String = ""
)
