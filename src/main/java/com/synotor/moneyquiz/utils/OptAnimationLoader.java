/*
 * A thin wrapper that passes its arguments to AnimationUtils.loadAnimation and returns its result;
 * an unknown resource id makes that call throw.
 */
package com.synotor.moneyquiz.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.AnimRes;

/**
 * Loads an animation resource. A resource with a <set> root comes back as an AnimationSet.
 */
public class OptAnimationLoader {

    public static Animation loadAnimation(Context context, @AnimRes int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
