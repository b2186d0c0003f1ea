package com.bytedance.ttgame.framework.module.util

/**
 * The build flavor, inlined as a constant as PushManager.isOverseas does.
 */
fun isI18nFlavor(): Boolean = "i18n".startsWith("i18n")
