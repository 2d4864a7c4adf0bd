/*
 * Keeps one billing helper and its state in static fields to set up in-app billing, copy owned
 * products into LifeManager, cache prices in preferences and run purchases. init fills the SKU
 * list and calls setUpInApp, whose setup callback queries inventory, records lives, consumes an
 * owned recharge and then chains getInAppDetails to load SkuDetails. buy checks allowBuy, stores
 * one delegate and goes through beginPurchase, which loads details first if needed, then
 * endPurchase launches the flow. Activity results must be passed to activityResult so the helper
 * can complete purchases.
 */
package com.synotor.moneyquiz.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class InApp
{
    /**
     * Key handed to IabHelper; it stays empty until init decodes the string resource.
     */
    private static String GP_B64 = "";

    /**
     * Lives granted by the two non-consumable packs; getBoughtLives holds their sum, so 0, 5, 10
     * and 15 tell which packs are owned.
     */
    public static final int ADD_LIVES_1 = 5;
    public static final int ADD_LIVES_2 = 10;
    private static IabHelper mHelper;
    /**
     * Request code given to launchPurchaseFlow; activityResult lets the helper recognise results
     * carrying it.
     */
    public static final int IN_APP_BILLING_CODE = 159753;
    public static List<String> IN_APP_SKUS = new ArrayList<>();
    /**
     * Null until a detail query succeeds; beginPurchase treats null or empty as not ready and
     * loads details first.
     */
    public static ArrayList<SkuDetails> IN_APP_PRODUCTS = null;
    /**
     * Only one purchase is tracked at a time; it is cleared after an error or completion is
     * reported, and a new buy overwrites it.
     */
    static OnInAppPurchase _delegate=null;
    public interface OnInAppPurchase
    {
        void onPurchaseComplete(String SKU);
        Activity getActivity();
        void onPurchaseError();
    }

    public static boolean isInited=false;
    public static boolean isIniting=false;
    static InApp _instance = new InApp();

    public static void init()
    {
        // Either flag makes repeated calls return early; isInited is set before setup has
        // finished, so later init calls are skipped even while setup is still running.
        if(isInited || isIniting)
            return;
        isInited=true;
        GP_B64 = Utils.decryptValue(App.getMyString(R.string.inAppKey));

        // Order is recharge, more lives, even more lives, infinite; the loops below walk the SKUs
        // in this order.
        IN_APP_SKUS = new ArrayList<>();
        IN_APP_SKUS.add(App.getMyString(R.string.inAppRechargeLivesSKU));
        IN_APP_SKUS.add(App.getMyString(R.string.inAppMoreLivesSKU));
        IN_APP_SKUS.add(App.getMyString(R.string.inAppEvenMoreLivesSKU));

        IN_APP_SKUS.add(App.getMyString(R.string.inAppInfiniteLivesSKU));

        setUpInApp(App.getContext());
    }


    private static void setUpInApp(Context context)
    {
        isIniting=true;
        // A new helper is created on every call and replaces the previous reference.
        mHelper = new IabHelper(context, GP_B64);
        mHelper.enableDebugLogging(false);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.e("InApp", "Problem setting up In-app Billing: " + result);
                } else {
                    Log.e("InApp", "Sucesso");

                    // If the query is not started (false returned) and isIniting is false, the
                    // flags are reset and setup starts over.
                    if(!mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result,Inventory inventory)
                        {
                            try
                            {
                                boolean infinite = inventory.hasPurchase(App.getLocalizedString(R.string.inAppInfiniteLivesSKU));
                                boolean moreLives = inventory.hasPurchase(App.getLocalizedString(R.string.inAppMoreLivesSKU));
                                boolean evenMoreLives = inventory.hasPurchase(App.getLocalizedString(R.string.inAppEvenMoreLivesSKU));

                                LifeManager.setInfiniteLives(infinite);
                                // Owning both packs gives 5 + 10 = 15 bought lives; owning only
                                // the larger one gives 10.
                                LifeManager.setBoughtLives((moreLives ? ADD_LIVES_1 : 0) + (evenMoreLives ? ADD_LIVES_2 : 0));

                                List<Purchase> purchases_to_consume = new ArrayList<>();

                                for (String SKU : IN_APP_SKUS)
                                {
                                    if (inventory.hasPurchase(SKU))
                                    {
                                        // Only the recharge SKU is consumed, so it can be bought
                                        // again, while the other products stay owned.
                                        if (SKU.equals(App.getMyString(R.string.inAppRechargeLivesSKU)))
                                        {
                                            purchases_to_consume.add(inventory.getPurchase(SKU));
                                        }
                                    }

                                    // Prices are cached per SKU whenever details came back with
                                    // the inventory.
                                    if ( inventory.getSkuDetails(SKU)!=null )
                                        _instance.setPriceForInApp(SKU, inventory.getSkuDetails(SKU).getPrice());
                                }

                                if (inventory.hasPurchase("android.test.purchased"))
                                {
                                    purchases_to_consume.add(inventory.getPurchase("android.test.purchased"));
                                }

                                if (purchases_to_consume.size() > 0)
                                {
                                    // Consume results are not checked; the callback only releases
                                    // the helper's async flag.
                                    mHelper.consumeAsync(purchases_to_consume, new IabHelper.OnConsumeMultiFinishedListener() {
                                        @Override
                                        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                                            mHelper.flagEndAsync();
                                        }

                                    });

                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // Runs even if the handling above threw, so the helper is released
                            // before the second query in getInAppDetails starts.
                            try
                            {
                                mHelper.flagEndAsync();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            getInAppDetails();
                        }
                    }))
                    {
                        if(!isIniting)
                        {
                            isInited=false;
                            isIniting=false;
                            setUpInApp(App.getContext());
                        }
                    }
                }
            }
        });
    }

    private static void getInAppDetails()
    {
        getInAppDetails(false, null);
    }

    /**
     * With beginPurchase true, a successful load continues into beginPurchase(SKU) and a failure
     * reports an error to the delegate; with false, success marks initialisation finished.
     */
    private static void getInAppDetails(final boolean beginPurchase, final String SKU)
    {
        try
        {
            // Releases the helper's async flag before a new query is started.
            mHelper.flagEndAsync();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Passing true with IN_APP_SKUS requests SkuDetails for these SKUs as well as owned
        // purchases.
        if(!mHelper.queryInventoryAsync(true,IN_APP_SKUS,new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory _inventory)
            {
                try
                {
                    mHelper.flagEndAsync();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (result.isFailure())
                {
                    if ( beginPurchase && _delegate!=null )
                    {
                        //notify error
                        _delegate.onPurchaseError();
                        _delegate=null;
                    }
                }
                else
                {
                    boolean infinite = _inventory.hasPurchase(App.getLocalizedString(R.string.inAppInfiniteLivesSKU));
                    boolean moreLives = _inventory.hasPurchase(App.getLocalizedString(R.string.inAppMoreLivesSKU));
                    boolean evenMoreLives = _inventory.hasPurchase(App.getLocalizedString(R.string.inAppEvenMoreLivesSKU));

                    LifeManager.setInfiniteLives(infinite);
                    LifeManager.setBoughtLives((moreLives ? ADD_LIVES_1 : 0) + (evenMoreLives ? ADD_LIVES_2 : 0));

                    // Rebuilt on every successful query; SKUs without details are skipped, so the
                    // list can be shorter than IN_APP_SKUS.
                    IN_APP_PRODUCTS = new ArrayList<>();
                    for(int i=0; i<IN_APP_SKUS.size(); i++)
                    {
                        if ( _inventory.getSkuDetails(IN_APP_SKUS.get(i))!=null )
                        {
                            IN_APP_PRODUCTS.add(_inventory.getSkuDetails(IN_APP_SKUS.get(i)));
                            _instance.setPriceForInApp(IN_APP_SKUS.get(i), _inventory.getSkuDetails(IN_APP_SKUS.get(i)).getPrice());
                        }
                    }
                    // IN_APP_PRODUCTS is now non-null, so this call normally goes on to
                    // endPurchase.
                    if ( beginPurchase )
                    {
                        beginPurchase(SKU);
                    }
                    else
                    {
                        isInited=true;
                        isIniting=false;
                    }
                }
            }
        }))
        {
            if(!isIniting)
            {
                isInited=false;
                isIniting=false;
                setUpInApp(App.getContext());
            }
        }
    }

    public static void buy(String SKU, OnInAppPurchase d)
    {
        // When the purchase is refused, no delegate is stored and the dialog text depends on
        // whether infinite lives are owned.
        if ( allowBuy(SKU) )
        {
            _delegate = d;
            try
            {
                beginPurchase(SKU);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On an exception, a general error dialog is shown and the delegate is cleared
                // only when the user dismisses it.
                PopUp.showAlertDialog1Button(_delegate.getActivity(),App.getLocalizedString(R.string.generalError),"OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i)
                    {
                        dialog.dismiss();
                        _delegate=null;
                    }
                });
            }
        }
        else
        {
            PopUp.showAlertDialog1Button(d.getActivity(), App.getLocalizedString(LifeManager.hasInfiniteLives() ? R.string.inAppErrorUnlimitedLives : R.string.inAppError), "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i)
                {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Refuses everything once infinite lives are owned and always allows the recharge. With
     * boughtLives 5, the more-lives SKU is refused while even-more-lives is allowed (5 is neither
     * 10 nor 15); with 15 both are refused. Any other SKU, including infinite, returns true.
     */
    private static boolean allowBuy(String SKU)
    {
        if ( LifeManager.hasInfiniteLives() )
            return false;

        int boughtLives = LifeManager.getBoughtLives();

        if ( SKU.equals(App.getLocalizedString(R.string.inAppRechargeLivesSKU)) )
            return true;

        if ( SKU.equals(App.getLocalizedString(R.string.inAppEvenMoreLivesSKU)) )
        {
            return boughtLives != ADD_LIVES_2 && boughtLives != (ADD_LIVES_1 + ADD_LIVES_2);
        }

        if ( SKU.equals(App.getLocalizedString(R.string.inAppMoreLivesSKU)) )
        {
            return boughtLives != ADD_LIVES_1 && boughtLives != (ADD_LIVES_1 + ADD_LIVES_2);
        }

        return true;
    }

    /**
     * Maps a known SKU to its preference key and saves the price; an unknown SKU saves nothing.
     */
    private void setPriceForInApp(String SKU, String price)
    {
        String key = null;
        if ( SKU.equals(App.getLocalizedString(R.string.inAppRechargeLivesSKU)) )
            key = "preferences_in_app_recharge_price";
        else if ( SKU.equals(App.getLocalizedString(R.string.inAppMoreLivesSKU)) )
            key = "preferences_in_app_more_lives_price";
        else if ( SKU.equals(App.getLocalizedString(R.string.inAppEvenMoreLivesSKU)) )
            key = "preferences_in_app_even_more_lives_price";
        else if ( SKU.equals(App.getLocalizedString(R.string.inAppInfiniteLivesSKU)) )
            key = "preferences_in_app_infinite_lives_price";

        if ( key != null )
            PreferencesManager.saveValue(key, price);
    }

    /**
     * After this, beginPurchase sees a null helper and sets billing up again.
     */
    public static void unbindHelper()
    {
        if(mHelper!=null)
            mHelper.dispose();
        mHelper=null;
    }

    private static void beginPurchase(final String SKU)
    {
        // Details are missing or the helper is gone, so they are loaded first and the purchase
        // continues from the query callback.
        if ( mHelper==null || IN_APP_PRODUCTS==null || IN_APP_PRODUCTS.size()==0 )
        {
            if(!isInited || mHelper==null)
            {
                // Both flags are cleared so the early-return guard in init does not skip setup.
                isInited=false;//force init again
                isIniting=false;
                init();
            }
            getInAppDetails(true, SKU);
        }
        else
            endPurchase(SKU);
    }

    /**
     * The helper is released first so an earlier operation does not block the launch; only if
     * printing that failure also throws does the method return without launching.
     */
    private static void endPurchase(final String SKU_AD)
    {
        try
        {
            mHelper.flagEndAsync();
        }
        catch (Exception e)
        {
            try
            {
                e.printStackTrace();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                return;
            }
        }
        try
        {
            // Uses the delegate's activity, so buy must have set _delegate; the last argument is
            // an empty payload.
            mHelper.launchPurchaseFlow(_delegate.getActivity(), SKU_AD, IN_APP_BILLING_CODE, new IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {

                    try
                    {
                        mHelper.flagEndAsync();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if ( result.isFailure() )
                    {
                        Log.d("InApp", "Error purchasing: " + result);
                        if ( _delegate!=null )
                        {
                            //notify error
                            _delegate.onPurchaseError();
                            _delegate=null;
                        }
                    }
                    else
                    {
                        // Completion is reported only when the returned SKU matches the requested
                        // one; otherwise the delegate is neither notified nor cleared.
                        if ( purchase.getSku().equals(SKU_AD) )
                        {
                            //handle product
                            if ( _delegate!=null )
                            {
                                _delegate.onPurchaseComplete(SKU_AD);
                                _delegate=null;
                            }
                        }
                    }
                }

            }, "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * True only when a helper exists and reports that it handled the result; otherwise the caller
     * should process it.
     */
    public static boolean activityResult(int requestCode, int resultCode, Intent data)
    {
        if ( mHelper!=null && mHelper.handleActivityResult(requestCode, resultCode, data) )
            return true;

        return false;
    }
}
