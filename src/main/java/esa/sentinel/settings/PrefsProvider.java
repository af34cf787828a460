/*
 * Provides the app's two named private preference stores, using the application instance as
 * context, so it works only once that instance exists. Each call asks the context again, and
 * Android returns the same SharedPreferences object for a given name within a process.
 */
package esa.sentinel.settings;

import android.content.Context;
import android.content.SharedPreferences;

import esa.sentinel.SentinelApplication;

public class PrefsProvider {

  public static SharedPreferences getSentinelPrefs() {
    return getPrefs("SentinelPref", Context.MODE_PRIVATE);
  }

  public static SharedPreferences getSettingsPrefs() {
    return getPrefs("SettingsPref", Context.MODE_PRIVATE);
  }

  private static SharedPreferences getPrefs(String prefsName, int prefsMode){
    Context context = SentinelApplication.getInstance();
    return context.getSharedPreferences(prefsName, prefsMode);
  }
}
