package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' RewardItem: the reward a watched video grants.
 */
public class RewardItem {

    /**
     * No getType or getAmount here, unlike the library's RewardItem.
     */
    private final String _type;
    private final int _amount;

    public RewardItem(String type, int amount) {
        _type = type;
        _amount = amount;
    }

    @Override
    public String toString() {
        return _amount + " " + _type;
    }
}
