/*
 * Keeps the app-rating launch counter and an enabled flag in the private "app_prefs" preferences,
 * through one shared instance. Reads go to storage on every call. Writes use apply, so they show
 * in reads at once and reach disk later.
 */
package esa.sentinel.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class AppRatePrefs {
  private static AppRatePrefs instance;
  private SharedPreferences prefs;
  private static final String PREFS_NAME = "app_prefs";
  private static final String PREF_LAUNCH_COUNT = "pref_launch_count";
  private static final String PREF_APP_RATE = "pref_app_rate";

  private AppRatePrefs(Context context) {
    this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The first context passed creates the instance; context arguments in later calls are ignored.
   */
  public static AppRatePrefs getInstance(Context context) {
    if (instance == null) {
      instance = new AppRatePrefs(context);
    }
    return instance;
  }

  /**
   * Defaults to true until setAppRateEnabled stores a value.
   */
  public boolean isAppRateEnabled() {
    return prefs.getBoolean(PREF_APP_RATE, true);
  }

  public int getLaunchCount() {
    return prefs.getInt(PREF_LAUNCH_COUNT, 0);
  }

  public void setLaunchCount(int count) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PREF_LAUNCH_COUNT, count);
    editor.apply();
  }

  public void setAppRateEnabled(boolean enabled) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(PREF_APP_RATE, enabled);
    editor.apply();
  }
}
