// Stand-in for the push SDK's log utility: keeps the log level it is given.
package com.bytedance.common.utility

object Logger {
    var level = 0
        private set

    fun setLogLevel(level: Int) {
        this.level = level
    }
}
