// Stand-in for the analytics client: writes each event to the log.
package com.ss.android.common.applog

import android.content.Context
import android.util.Log
import org.json.JSONObject

object TeaAgent {
    const val TAG = "TeaAgent"

    fun onEvent(context: Context?, category: String?, tag: String?, label: String?, value: Long,
                extValue: Long, extJson: JSONObject?) {
        Log.i(TAG, "$category $tag $label $value $extValue $extJson")
    }
}
