/*
 * Single-method callback whose implementer starts a game when it is invoked.
 */
package com.synotor.moneyquiz.interfaces;

public interface OnLifeGiven {
    void startGame();
}
