/*
 * Base activity that applies the app's chosen UI language before subclasses build their views.
 * onCreate reads "languageToLoad" from the "language" preferences; if it is absent,
 * loadDefaultLanguage picks "de" for a German device and "en" otherwise and saves that choice.
 * LoadTheLanguage then sets the default Locale and pushes it into the base context's resource
 * configuration. SaveLanguage stores a new choice and restarts the given activity so its views are
 * rebuilt in that language.
 */
package com.zenteren.timeorg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.Locale;

public class TOBaseActivity extends FragmentActivity 
{
	public Locale theAppLocale = null;
	private String languageToLoad = "en";

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("language", MODE_PRIVATE);
		languageToLoad = prefs.getString("languageToLoad", "unknown");
		// The "unknown" default marks a first run, and only that first run stores a language taken
		// from the device.
		if(languageToLoad.equals("unknown")) loadDefaultLanguage();
       
		LoadTheLanguage();
	}
   
	private void loadDefaultLanguage()
	{
		String defLanguage = Locale.getDefault().getLanguage();
		if(defLanguage.equals(new Locale("de").getLanguage()))
		{
			languageToLoad = "de";
		}
		else languageToLoad = "en";
		
        SharedPreferences settings = getSharedPreferences("language", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("languageToLoad", languageToLoad);
        editor.commit();
	}
	
    private void LoadTheLanguage()
    {
        // "en" maps to the British locale; any other stored code is used as a language with no
        // country.
        if(languageToLoad.compareTo("en") == 0)
        {
        	theAppLocale = new Locale("en", "GB");
       }
       else
       {
       	theAppLocale = new Locale(languageToLoad); 
       }	
       
       Locale.setDefault(theAppLocale);
       Configuration config = new Configuration();
       config.locale = theAppLocale;
       // Both the JVM default locale and the resource configuration are changed, so formatting and
       // resource lookups use the same language.
       getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
    
    protected int GetLanguagePos()
    {
 	   // Maps the stored code to a selector index: "en" is 0, "de" is 1, and any other code falls
 	   // back to 0.
 	   if(languageToLoad.equals("en")) return 0;
 	   else if(languageToLoad.equals("de")) return 1;
 	   else return 0;
    }
    
    protected void SaveLanguage(String language, Class<?> activity)
    {
        languageToLoad = language;
        
        SharedPreferences settings = getSharedPreferences("language", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("languageToLoad", languageToLoad);
        editor.commit();
        
        LoadTheLanguage();
        
   	    // The target activity is started before this one finishes, so its onCreate rereads the
   	    // saved language.
   	    startActivity(new Intent(TOBaseActivity.this, activity)); 
   	    finish();
    }
}
