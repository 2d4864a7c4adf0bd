/*
 * Drives HomeActivity's store and out-of-lives dialogs through real clicks and reads each outcome
 * from the latest AlertDialog message. Clicks and fragment commits take effect only when idle()
 * drains the main Looper, so every step whose result is checked is followed by it. The one place
 * it is left out is where a result must be injected ahead of queued work. LifeManager,
 * PreferencesManager and App.DB() hold the purchase state the assertions read, and tearDown calls
 * LifeManager.onAppClosed() after every test.
 */
package com.synotor.moneyquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.synotor.moneyquiz.billing.InApp;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.fragments.dialogs.InAppDialogFragment;
import com.synotor.moneyquiz.fragments.dialogs.OutOfLivesDialogFragment;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Store and out-of-lives purchases: the dialogs, their prices and the purchase flow, which
 * the billing stand-in always refuses; then InApp's own purchase checks.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    /**
     * The alert text expected whenever a purchase does not go through.
     */
    private static final String GENERAL_ERROR = "Something went wrong. Please try again.";

    private HomeActivity home;

    @Before
    public void setUp() {
        // Saved before the activity is built, so the value is already stored when setup() runs the
        // lifecycle callbacks.
        PreferencesManager.saveValue(PreferencesManager.PREF_GENERAL_FIRST_RUN, false);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        LifeManager.onAppClosed();
    }

    @Test
    public void theStoreShowsItsPricesAndBillingRefusesThePurchase() {
        View store = openStore();
        assertEquals("0.99", text(store, R.id.inAppRechargePriceTextView));
        assertEquals("1.99", text(store, R.id.inAppMoreLivesPriceTextView));
        assertEquals("3.99", text(store, R.id.inAppEvenMoreLivesPriceTextView));
        assertEquals("9.99", text(store, R.id.inAppLivesForeverPriceTextView));

        store.findViewById(R.id.inAppLivesForeverContainerRelativeLayout).performClick();
        idle();

        assertEquals(GENERAL_ERROR, lastAlert());
        assertFalse(LifeManager.hasInfiniteLives());
        assertFalse(PreferencesManager.IsPremium());
        // Five is the maximum with nothing bought, and the refused purchase must leave it so.
        assertEquals(5, LifeManager.getMaxLives());
    }

    @Test
    public void aRechargeFromTheOutOfLivesDialogIsRefused() {
        // Removes five lives, leaving the 0 that is asserted after the refused recharge, so
        // pressing play leads to the out-of-lives dialog found by its tag.
        LifeManager.addLives(-5);
        home.findViewById(R.id.playButton).performClick();
        idle();
        OutOfLivesDialogFragment dialog = (OutOfLivesDialogFragment) home.getFragmentManager().findFragmentByTag(OutOfLivesDialogFragment.getNameTag());
        // The recharge price shown here matches the store's 0.99 recharge row.
        assertEquals("Recharge lives (0.99)", text(dialog.getView(), R.id.getMoreLivesButton));

        dialog.getView().findViewById(R.id.getMoreLivesButton).performClick();
        idle();

        assertEquals(GENERAL_ERROR, lastAlert());
        assertEquals(0, LifeManager.getLives());
        assertFalse(PreferencesManager.IsPremium());
        // A refused purchase leaves the out-of-lives dialog in place instead of dismissing it.
        assertTrue(dialog.isAdded());
    }

    @Test
    public void aPackAlreadyOwnedCannotBeBoughtAgain() {
        // As the inventory at start sets it when the "more lives" pack is owned.
        LifeManager.setBoughtLives(InApp.ADD_LIVES_1);
        View store = openStore();

        store.findViewById(R.id.inAppMoreLivesContainerRelativeLayout).performClick();
        idle();
        // The owned pack is refused with its own message. The larger pack clicked next still gets
        // the general error, and the owned pack stays recorded.
        assertEquals("This purchase is not available right now.", lastAlert());

        store.findViewById(R.id.inAppEvenMoreLivesContainerRelativeLayout).performClick();
        idle();
        assertEquals(GENERAL_ERROR, lastAlert());
        assertEquals(InApp.ADD_LIVES_1, LifeManager.getBoughtLives());
    }

    @Test
    public void aPurchaseResultWithoutAValidSignatureGrantsNothing() {
        View store = openStore();
        // No idle() here: the click's work stays queued, so the injected result below is handled
        // first.
        store.findViewById(R.id.inAppLivesForeverContainerRelativeLayout).performClick();

        // A result that claims success reaches the activity before the stand-in's own answer.
        Intent data = new Intent();
        // The result claims success with code 0 and the infinite-lives product id, but carries a
        // signature string that is expected not to verify, so nothing may be granted.
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + App.getLocalizedString(R.string.inAppInfiniteLivesSKU) + "\"}");
        data.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        home.onActivityResult(InApp.IN_APP_BILLING_CODE, Activity.RESULT_OK, data);
        idle();

        assertEquals(GENERAL_ERROR, lastAlert());
        assertFalse(LifeManager.hasInfiniteLives());
        assertFalse(PreferencesManager.IsPremium());
    }

    @Test
    public void aCompletedPurchaseOfInfiniteLivesUnlocksThemAndBlocksFurtherPurchases() {
        View store = openStore();
        InAppDialogFragment dialog = (InAppDialogFragment) home.getFragmentManager().findFragmentByTag(InAppDialogFragment.getNameTag());

        // Only a test's own call completes a purchase.
        dialog.onPurchaseComplete(App.getLocalizedString(R.string.inAppInfiniteLivesSKU));
        idle();

        assertTrue(LifeManager.hasInfiniteLives());
        assertTrue(PreferencesManager.IsPremium());
        String unlocked = App.DB().getValue("db_field_achievements");
        // Entries in the achievements field read as "id," followed by more text, separated by
        // spaces. Type 11 must be the first entry, and type 10 a later one, found by the space
        // before it.
        assertTrue(unlocked.startsWith(App.DB().getAchievementForType(11).Id + ","));
        assertTrue(unlocked.contains(" " + App.DB().getAchievementForType(10).Id + ","));

        store.findViewById(R.id.inAppRechargeContainerRelativeLayout).performClick();
        idle();
        // With infinite lives owned, the recharge row is refused with its own message.
        assertEquals("You already have unlimited lives.", lastAlert());
    }

    private View openStore() {
        home.findViewById(R.id.storeContainerLinearLayout).performClick();
        idle();
        // Relies on the idle() above: until the fragment transaction has run, findFragmentByTag
        // returns null.
        return home.getFragmentManager().findFragmentByTag(InAppDialogFragment.getNameTag()).getView();
    }

    private static String lastAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Throws NullPointerException when no alert has been shown yet, so the test fails with an
        // error rather than an assertion.
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task already due on the main Looper, including posted clicks and fragment
        // commits.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
