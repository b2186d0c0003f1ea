package com.bytedance.ttgame.core

import org.json.JSONObject

/**
 * The game's SDK config: its app id, channel and the raw config JSON.
 */
class SdkConfig(val appId: String, val channel: String, val rawConfig: JSONObject)
