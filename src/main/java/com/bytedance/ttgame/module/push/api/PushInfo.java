/*
 * Immutable open url and extra string of a push, handed back to IPushCallback on a tap; either
 * value may be null.
 */
package com.bytedance.ttgame.module.push.api;

public class PushInfo {

    private final String openUrl;
    private final String ext;

    public PushInfo(String openUrl, String ext) {
        this.openUrl = openUrl;
        this.ext = ext;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public String getExt() {
        return ext;
    }

    @Override
    public String toString() {
        return "PushInfo{openUrl=" + openUrl + ", ext=" + ext + "}";
    }
}
