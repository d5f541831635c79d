// Stand-in for the Google Mobile Ads SDK's reward.RewardItem (legacy API), written for this
// project: the code only passes a reward on, and the stand-in's plain rewarded ad grants none.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
