/*
 * Lets the player pick the app language from a grid of flag buttons, outlining the flag of the
 * language that is currently saved. The saved language is read once in the constructor. onClick
 * maps the tapped flag to a language code; only when that code differs does it save the new
 * language and call App.RecreateDB. Every tap routed to onClick ends by dismissing the dialog.
 */
package com.synotor.moneyquiz.fragments.dialogs;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synotor.moneyquiz.R;
import com.synotor.moneyquiz.classes.App;
import com.synotor.moneyquiz.utils.MediaUtils;
import com.synotor.moneyquiz.utils.PreferencesManager;

public class LanguageDialogFragment extends SuperDialogFragment
{
	/**
	 * Snapshot of the saved language taken at construction. It is used both to pick the
	 * highlighted flag and to detect whether a tap changes anything.
	 */
	String currentLanguage;

    public LanguageDialogFragment()
    {
        super();

        currentLanguage = PreferencesManager.getLanguage();

        this.isCancelable = true;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_languages, container, false);

		applyGradient(rootView);

		// The root view, the close button and the eleven flags all share onClick.
		rootView.setOnClickListener(this);
		
		rootView.findViewById(R.id.closeImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languageDEImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languageESImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languageENImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languageENUKImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languageFRImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languageGRImageButton).setOnClickListener(this);
		
		rootView.findViewById(R.id.languageITImageButton).setOnClickListener(this);
		
		rootView.findViewById(R.id.languageNLImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languagePLImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languagePTImageButton).setOnClickListener(this);

		rootView.findViewById(R.id.languageROImageButton).setOnClickListener(this);

		setSelectedButton(rootView);

		return rootView;
	}

    @Override
	public void onClick(View view) 
	{
		MediaUtils.playClick();

		// Starting from the current language means any tap that matches no case leaves newLanguage
		// unchanged. That includes the close button, whose id is not in the switch, and the
		// backdrop. Such a tap skips the save below and only dismisses.
		String newLanguage = currentLanguage;
		
		switch (view.getId()) 
		{
			case R.id.languageDEImageButton:
				newLanguage = "de";
				break;	
			case R.id.languageESImageButton:
				newLanguage = "es";
				break;	
			case R.id.languageENImageButton:
				newLanguage = "en_US";
				break;	
			case R.id.languageENUKImageButton:
				newLanguage = "en_UK";
				break;	
			case R.id.languageFRImageButton:
				newLanguage = "fr";
				break;	
			case R.id.languageGRImageButton:
				newLanguage = "gr";
				break;
			case R.id.languageITImageButton:
				newLanguage = "it";
				break;	
			case R.id.languageNLImageButton:
				newLanguage = "nl";
				break;	
			case R.id.languagePLImageButton:
				newLanguage = "pl";
				break;	
			case R.id.languagePTImageButton:
				newLanguage = "pt";
				break;	
			case R.id.languageROImageButton:
				newLanguage = "ro";
				break;
			case R.id.settingsImageButton:
			{
				this.dismiss();
				
				break;
			}
		}
		
		// Saving and App.RecreateDB run only on a real change. Tapping the already-selected flag,
		// for example "fr" when "fr" is saved, just closes the dialog.
		if (!newLanguage.equals(currentLanguage))
		{
			PreferencesManager.setLanguage(newLanguage);
			
			App.RecreateDB();
		}
		
		this.dismiss();
	}

	private void setSelectedButton(View view)
	{
		// Reduce the saved language to the code used by the flag buttons
		String languageCode = currentLanguage;
		// The full codes "en_US" and "en_UK" are kept as they are. Any other code starting with
		// "en" becomes "en", and all other codes keep only the part before the first underscore.
		// For example, "pt_BR" becomes "pt" and "de" stays "de".
		if (!languageCode.equals("en_US") && !languageCode.equals("en_UK"))
		{
			if (languageCode.startsWith("en"))
			{
				languageCode = "en";
			}
			else
			{
				languageCode = languageCode.split("_")[0];
			}
		}

		// The EN flag is the default outline. Both "en" from the step above and any code with no
		// case here, such as "ja", end on the languageENImageButton.
		int id = R.id.languageENImageButton;
		
		switch (languageCode)
		{
		case "de":
			id = R.id.languageDEImageButton;
			break;
		case "es":
			id = R.id.languageESImageButton;
			break;
		case "en_US":
			id = R.id.languageENImageButton;
			break;
		case "en_UK":
			id = R.id.languageENUKImageButton;
			break;
		case "fr":
			id = R.id.languageFRImageButton;
			break;
		case "gr":
			id = R.id.languageGRImageButton;
			break;
		case "it":
			id = R.id.languageITImageButton;
			break;
		case "nl":
			id = R.id.languageNLImageButton;
			break;
		case "pl":
			id = R.id.languagePLImageButton;
			break;
		case "pt":
			id = R.id.languagePTImageButton;
			break;
		case "ro":
			id = R.id.languageROImageButton;
			break;
		}
		
		// The highlight is a transparent drawable with a white stroke whose width comes from the
		// selectedFlagStroke dimension. It replaces the chosen button's whole background.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.TRANSPARENT);
		drawable.setStroke(getResources().getDimensionPixelSize(R.dimen.selectedFlagStroke), getResources().getColor(R.color.white));
		
		View button = view.findViewById(id);
		button.setBackground(drawable);
	}

    //region Getters
    public static String getNameTag()
    {
        return "language_dialog_fragment";
    }
    //endregion
}
