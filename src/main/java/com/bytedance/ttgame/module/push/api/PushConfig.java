/*
 * Immutable push client settings, made only through Builder. The app name is required up front,
 * and every other value is optional, defaulting to an empty string, 0 or false. build copies the
 * builder's current values, so later builder calls do not change configs already built.
 */
package com.bytedance.ttgame.module.push.api;

public class PushConfig {

    private final String pushAppName;
    private final int pushAid;
    private final String applogChannel;
    private final String pushChannelId;
    private final String pushChannelName;
    private final String awakenBlackList;
    private final String appOverseaHost;
    private final boolean redBadgeShow;
    private final int redMaxShowTime;
    private final String redStrategy;

    /**
     * Private so every PushConfig comes from Builder.build, which hands over the builder whose
     * fields are read once here.
     */
    private PushConfig(Builder builder) {
        pushAppName = builder.pushAppName;
        pushAid = builder.pushAid;
        applogChannel = builder.applogChannel;
        pushChannelId = builder.pushChannelId;
        pushChannelName = builder.pushChannelName;
        awakenBlackList = builder.awakenBlackList;
        appOverseaHost = builder.appOverseaHost;
        redBadgeShow = builder.redBadgeShow;
        redMaxShowTime = builder.redMaxShowTime;
        redStrategy = builder.redStrategy;
    }

    public String getPushAppName() {
        return pushAppName;
    }

    public int getPushAid() {
        return pushAid;
    }

    public String getApplogChannel() {
        return applogChannel;
    }

    public String getAppOverseaHost() {
        return appOverseaHost;
    }

    public boolean getRedBadgeShow() {
        return redBadgeShow;
    }

    public int getRedMaxShowTime() {
        return redMaxShowTime;
    }

    public String getRedStrategy() {
        return redStrategy;
    }

    /**
     * Each setter stores one value and returns this, so calls chain in any order and a repeated
     * call keeps the last value; build can be called more than once, each time giving a separate
     * config with the values set so far.
     */
    public static class Builder {
        private final String pushAppName;
        /**
         * Left at 0 when pushAid is never called.
         */
        private int pushAid;
        /**
         * Optional strings start empty rather than null, but a setter given null stores null.
         */
        private String applogChannel = "";
        private String pushChannelId = "";
        private String pushChannelName = "";
        private String awakenBlackList = "";
        private String appOverseaHost = "";
        /**
         * Unset booleans and ints stay false and 0.
         */
        private boolean redBadgeShow;
        private int redMaxShowTime;
        private String redStrategy = "";

        /**
         * pushAppName is not checked; null or empty passes through to the built config.
         */
        public Builder(String pushAppName) {
            this.pushAppName = pushAppName;
        }

        public Builder pushAid(int pushAid) {
            this.pushAid = pushAid;
            return this;
        }

        public Builder applogChannel(String applogChannel) {
            this.applogChannel = applogChannel;
            return this;
        }

        public Builder pushChannelId(String pushChannelId) {
            this.pushChannelId = pushChannelId;
            return this;
        }

        public Builder pushChannelName(String pushChannelName) {
            this.pushChannelName = pushChannelName;
            return this;
        }

        public Builder awakenBlackList(String awakenBlackList) {
            this.awakenBlackList = awakenBlackList;
            return this;
        }

        public Builder setAppOverseaHost(String appOverseaHost) {
            this.appOverseaHost = appOverseaHost;
            return this;
        }

        public Builder showRedBadge(boolean redBadgeShow) {
            this.redBadgeShow = redBadgeShow;
            return this;
        }

        public Builder showRedTime(int redMaxShowTime) {
            this.redMaxShowTime = redMaxShowTime;
            return this;
        }

        public Builder setRedBadgeStrategy(String redStrategy) {
            this.redStrategy = redStrategy;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(this);
        }
    }
}

