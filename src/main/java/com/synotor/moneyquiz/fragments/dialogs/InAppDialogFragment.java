/*
 * Shows a store dialog that offers four lives purchases, each with a localized name, description
 * and price, and starts a purchase when its row is tapped. onCreateView fills in the texts and
 * routes the four rows, the close button and the root view to onClick. onClick maps each row to a
 * SKU string and hands it to InApp.buy, with this fragment as the listener. Purchase results come
 * back through onPurchaseComplete or onPurchaseError. Closing notifies the delegate, or else the
 * host activity, and then dismisses.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.billing.InApp;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.AchievementsManager;
import com.synotor.moneyquiz.utils.LifeManager;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PopUp;
import com.synotor.moneyquiz.utils.PreferencesManager;
import com.synotor.moneyquiz.utils.Utils;

public class InAppDialogFragment extends SuperDialogFragment
		implements InApp.OnInAppPurchase
{
	/**
	 * Receives the close notification. It is set through setDelegate and cleared after one
	 * notification, so a later close falls back to the activity.
	 */
	OnInApp _delegate;

    public InAppDialogFragment()
    {
        super();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_inapps, container, false);

		applyGradient(rootView);

		((TextView)rootView.findViewById(R.id.inAppTitleTextView)).setText(App.getLocalizedString(R.string.playMore));
		
		((TextView)rootView.findViewById(R.id.anyPurchaseRemoveAdsTextView)).setText(App.getLocalizedString(R.string.anyPurchaseRemoveAds));
		
		// Saved store prices, falling back to the localized default prices
		String price = "" + PreferencesManager.getSavedValue("preferences_in_app_recharge_price", "");
		// Each of the four prices uses the value stored under its preference key when
		// Utils.isEmpty says it is non-empty. Otherwise it uses the localized default run through
		// Utils.formatMoneyForDisplay. The same variable is reused for all four and copied into
		// its own local after each one.
		if (Utils.isEmpty(price))
		{
			price = Utils.formatMoneyForDisplay(App.getLocalizedString(R.string.inAppRechargePrice));
		}
		String rechargePrice = price;

		price = "" + PreferencesManager.getSavedValue("preferences_in_app_more_lives_price", "");
		if (Utils.isEmpty(price))
		{
			price = Utils.formatMoneyForDisplay(App.getLocalizedString(R.string.inAppMoreLivesPrice));
		}
		
		String moreLivesPrice = price;
		
		price = "" + PreferencesManager.getSavedValue("preferences_in_app_even_more_lives_price", "");
		if (Utils.isEmpty(price))
		{
			price = Utils.formatMoneyForDisplay(App.getLocalizedString(R.string.inAppEvenMoreLivesPrice));
		}
		
		String evenMoreLivesPrice = price;
		
		price = "" + PreferencesManager.getSavedValue("preferences_in_app_infinite_lives_price", "");
		if (Utils.isEmpty(price))
		{
			price = Utils.formatMoneyForDisplay(App.getLocalizedString(R.string.inAppInfiniteLivesPrice));
		}
		
		String infiniteLivesPrice = price;
		
		((TextView)rootView.findViewById(R.id.inAppRechargeName)).setText(App.getLocalizedString(R.string.rechargeLives));
		
		((TextView)rootView.findViewById(R.id.inAppRechargeDescriptionTextView)).setText(App.getLocalizedString(R.string.rechargeLivesDescription));
		
		((TextView)rootView.findViewById(R.id.inAppRechargePriceTextView)).setText(rechargePrice);
		
		((TextView)rootView.findViewById(R.id.inAppMoreLivesName)).setText(App.getLocalizedString(R.string.moreLives));
		
		((TextView)rootView.findViewById(R.id.inAppMoreLivesDescriptionTextView)).setText(App.getLocalizedString(R.string.moreLivesDescription));
		
		((TextView)rootView.findViewById(R.id.inAppMoreLivesPriceTextView)).setText(moreLivesPrice);
		
		((TextView)rootView.findViewById(R.id.inAppEvenMoreLivesName)).setText(App.getLocalizedString(R.string.evenMoreLives));
		
		((TextView)rootView.findViewById(R.id.inAppEvenMoreLivesDescriptionTextView)).setText(App.getLocalizedString(R.string.evenMoreLivesDescription));
		
		((TextView)rootView.findViewById(R.id.inAppEvenMoreLivesPriceTextView)).setText(evenMoreLivesPrice);
		
		((TextView)rootView.findViewById(R.id.inAppLivesForeverName)).setText(App.getLocalizedString(R.string.livesForever));
		
		((TextView)rootView.findViewById(R.id.inApLivesForeverDescriptionTextView)).setText(App.getLocalizedString(R.string.livesForeverLivesDescription));
		
		((TextView)rootView.findViewById(R.id.inAppLivesForeverPriceTextView)).setText(infiniteLivesPrice);
		
		// The root view, the four row containers and the close button all share onClick, but only
		// ids listed in its switch have any effect there.
		rootView.setOnClickListener(this);

		rootView.findViewById(R.id.inAppRechargeContainerRelativeLayout).setOnClickListener(this);

		rootView.findViewById(R.id.inAppMoreLivesContainerRelativeLayout).setOnClickListener(this);

		rootView.findViewById(R.id.inAppEvenMoreLivesContainerRelativeLayout).setOnClickListener(this);

		rootView.findViewById(R.id.inAppLivesForeverContainerRelativeLayout).setOnClickListener(this);

		rootView.findViewById(R.id.closeImageButton).setOnClickListener(this);

		return rootView;
	}

    @Override
	public void onClick(View view) 
	{
		switch (view.getId()) 
		{
			case R.id.closeImageButton:
				doButtonClose();
				break;

			case R.id.inAppRechargeContainerRelativeLayout:
				// The product id is read from a string resource instead of being written inline.
				// The infinite-lives resource is compared again in onPurchaseComplete to recognize
				// that purchase.
				doButtonInApp(App.getLocalizedString(R.string.inAppRechargeLivesSKU));
				break;

			case R.id.inAppMoreLivesContainerRelativeLayout:
				doButtonInApp(App.getLocalizedString(R.string.inAppMoreLivesSKU));
				break;

			case R.id.inAppEvenMoreLivesContainerRelativeLayout:
				doButtonInApp(App.getLocalizedString(R.string.inAppEvenMoreLivesSKU));
				break;

			case R.id.inAppLivesForeverContainerRelativeLayout:
				doButtonInApp(App.getLocalizedString(R.string.inAppInfiniteLivesSKU));
				break;
		}
	}

	//region Getters & Setters
	public void setDelegate(OnInApp delegate)
	{
		this._delegate = delegate;
	}
	//endregion

	//region Buttons Methods
	private void doButtonInApp(String productId)
	{
		MediaUtils.playClick();
		
		// Passing this as the listener routes the result to onPurchaseComplete or onPurchaseError
		// below. The dialog is not dismissed here.
		InApp.buy(productId, this);
	}

	private void doButtonClose()
	{
		MediaUtils.playClick();

		// A delegate set through setDelegate takes priority and is cleared after notifying.
		// Otherwise the host activity is notified, but only if it implements OnInApp. dismiss runs
		// in every case.
		if (_delegate != null)
		{
			_delegate.OnInAppClose();
			this._delegate = null;
		}
		else
		{
			if (getActivity() != null)
			{
				if (getActivity() instanceof OnInApp)
					((OnInApp)getActivity()).OnInAppClose();
			}
		}

		dismiss();
	}
	//endregion
	
	//region InApp Methods
	@Override
	public void onPurchaseComplete(String sku)
	{
		// Every successful purchase, whatever its SKU, sets the premium flag before the lives for
		// that SKU are granted.
		PreferencesManager.setIsPremium(true);

        LifeManager.givePurchase(sku);

        // The infinite-lives SKU triggers its own achievement check, and every other SKU triggers
        // the premium achievement check instead. By this if/else, one purchase runs exactly one of
        // the two checks.
        if (sku.equals(App.getLocalizedString(R.string.inAppInfiniteLivesSKU)))
            AchievementsManager.checkInfiniteLivesAchievement(getActivity());
        else
            AchievementsManager.checkPremiumAchievement(getActivity(), true);
	}

	@Override
	public void onPurchaseError()
	{
        // Shows a generic error with one OK button whose handler only closes the alert. The store
        // dialog itself remains open.
        PopUp.showAlertDialog1Button(getActivity(), App.getLocalizedString(R.string.generalError), "OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
	}
	//endregion

    //region Getters
    public static String getNameTag()
    {
        return "in_app_dialog_fragment";
    }
    //endregion

    //region InApps Interface
	public interface OnInApp
	{
		public void OnInAppClose();
	}
    //endregion
}
