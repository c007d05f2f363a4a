/*
 * Holds string constants, each equal to its field name, that name rewarded-ad stages such as
 * loading, playing, clicking and closing, plus a reward and a finished payment, so code can share
 * event names without retyping literals.
 */
package com.torvono.zlyx;

public class SDKEvent {
    public static final String RewardAdLoaded = "RewardAdLoaded";
    public static final String RewardAdLoadFailed = "RewardAdLoadFailed";
    public static final String RewardAdReady = "RewardAdReady";
    public static final String RewardAdPlayStart = "RewardAdPlayStart";
    public static final String RewardAdPlayEnd = "RewardAdPlayEnd";
    public static final String RewardAdPlayFailed = "RewardAdPlayFailed";
    public static final String RewardAdClicked = "RewardAdClicked";
    public static final String RewardAdClosed = "RewardAdClosed";
    public static final String Reward = "Reward";
    public static final String PayFinish = "PayFinish";
}
