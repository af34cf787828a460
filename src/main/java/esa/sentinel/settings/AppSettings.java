/*
 * Holds user settings and product data in boxed fields that act as a cache over two preference
 * stores from PrefsProvider. Display flags and the achievements time live in the settings store;
 * product counters and the token live in the Sentinel store. Each get method loads its key on
 * first use, with a default, and afterwards returns the cached value. Each set method updates the
 * cache and writes with apply. The read methods and getEcmwfLayer reread storage on every call and
 * refresh the cache, so they pick up values written elsewhere.
 */
package esa.sentinel.settings;

import esa.sentinel.SentinelApplication;

import java.util.Date;

public class AppSettings {
  /**
   * A null field means its key has not yet been read or set on this instance.
   */
  private Boolean showOpenInBrowser;
  private Boolean showHelp;
  private Boolean showConstellations;
  private Boolean showElevation;
  private Boolean showAtmosphericVisibility;
  private Boolean disableAllFlyby;
  private Boolean disableAllAoi;
  private Boolean showTopology;
  private Boolean showHelpFirstInit;
  private Integer publishedNumber;
  private Integer downloadedNumber;
  private Boolean showProductsInfoBox;
  private String productsToken;
  private Long userActionAchievements;
  private String ecmwfLayer;

  /**
   * Setters assign the cache before writing. A null argument is cached as null and then throws
   * NullPointerException when unboxed for putBoolean, so nothing is written and the next getter
   * reloads from storage.
   */
  public void setShowConstellations(Boolean show) {
    showConstellations = show;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_show_constellations", show)
        .apply();
  }

  /**
   * The flag decides the value: the layer when shown, "" when not. The cache and the stored key
   * both receive it, so a layer turned off stays off when read again.
   */
  public void setEcmwfLayer(Boolean showEcmwfLayer, String layer) {
    if (showEcmwfLayer) {
      ecmwfLayer = layer;
    } else {
      ecmwfLayer = "";
    }

    PrefsProvider.getSettingsPrefs()
        .edit()
        .putString("st_show_ecmwf_layer", ecmwfLayer)
        .apply();
  }

  public void setShowElevation(Boolean show) {
    showElevation = show;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_show_elevation", show)
        .apply();
  }

  public void setShowHelp(Boolean show) {
    showHelp = show;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_show_help", show)
        .apply();
  }

  public void setShowHelpFirstInit(Boolean show) {
    showHelpFirstInit = show;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_show_help_first_init", show)
        .apply();

  }

  public void setShowOpenInBrowser(Boolean show) {
    showOpenInBrowser = show;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_show_open_in_browser", show)
        .apply();
  }

  public void setShowTopology(Boolean show) {
    showTopology = show;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_show_topology", show)
        .apply();
  }

  /**
   * The token lives in the Sentinel store alongside the product counters, not in the settings
   * store.
   */
  public void setProductsToken(String token) {
    productsToken = token;
    PrefsProvider.getSentinelPrefs()
        .edit()
        .putString("products_token", token)
        .apply();
  }

  /**
   * Takes milliseconds since the epoch, the same unit as the default in getUserActionAchievements.
   */
  public void setUserActionAchievements(Long time) {
    userActionAchievements = time;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putLong("st_user_action_achievements", time)
        .apply();
  }

  /**
   * This rereads preferences on every call and overwrites the cache, so it returns what was last
   * stored. An empty string means no layer is shown, or nothing was stored.
   */
  public String getEcmwfLayer() {
    ecmwfLayer = PrefsProvider.getSettingsPrefs()
        .getString("st_show_ecmwf_layer", "");
    return ecmwfLayer;
  }

  /**
   * Defaults to 0 when never stored. ProductAdapter's header shows this value.
   */
  public Integer getDownloadedNumber() {
    if (downloadedNumber == null) {
      downloadedNumber = PrefsProvider.getSentinelPrefs()
          .getInt("sentinel_products_downloaded_number", 0);
    }
    return downloadedNumber;
  }

  public Integer getPublishedNumber() {
    if (publishedNumber == null) {
      publishedNumber = PrefsProvider.getSentinelPrefs()
          .getInt("sentinel_products_published_number", 0);
    }
    return publishedNumber;
  }

  /**
   * Unlike getShowAtmosphericVisibility, this ignores the cache and reloads it, defaulting to
   * true.
   */
  public Boolean readShowAtmosphericVisibility() {
    showAtmosphericVisibility = PrefsProvider.getSettingsPrefs().getBoolean("st_show_atmospheric_visibility", true);
    return showAtmosphericVisibility;
  }

  /**
   * Reloads the cache from storage on each call, with the same default of false as
   * getShowConstellations.
   */
  public Boolean readShowConstellations() {
    showConstellations = PrefsProvider.getSettingsPrefs().getBoolean("st_show_constellations", false);
    return showConstellations;
  }

  public Boolean readShowElevation() {
    showElevation = PrefsProvider.getSettingsPrefs().getBoolean("st_show_elevation", false);
    return showElevation;
  }

  public Boolean readShowTopology() {
    showTopology = PrefsProvider.getSettingsPrefs().getBoolean("st_show_topology", false);
    return showTopology;
  }

  public String getProductsToken() {
    if (productsToken == null) {
      productsToken = PrefsProvider.getSentinelPrefs().getString("products_token", null);
    }
    return productsToken;
  }

  /**
   * The default is computed on first read and cached but not stored: now minus 1296000000 ms.
   * Another AppSettings instance computes it again from its own current time.
   */
  public Long getUserActionAchievements() {
    if (userActionAchievements == null) {
      Date date = new Date();
      // defaults to 15 days before now
      userActionAchievements = PrefsProvider.getSettingsPrefs().getLong("st_user_action_achievements", date.getTime() - 1296000000L);
    }
    return userActionAchievements;
  }

  /**
   * Defaults to true, as getDisableAllFlyby does.
   */
  public Boolean getDisableAllAoi() {
    if (disableAllAoi == null) {
      disableAllAoi = PrefsProvider.getSettingsPrefs().getBoolean("st_disable_all_aoi", true);
    }
    return disableAllAoi;
  }

  public Boolean getDisableAllFlyby() {
    if (disableAllFlyby == null) {
      disableAllFlyby = PrefsProvider.getSettingsPrefs().getBoolean("st_disable_all_flyby", true);
    }
    return disableAllFlyby;
  }

  /**
   * Returns a primitive by unboxing the cached Boolean.
   */
  public boolean getShowProductsInfoBox() {
    if (showProductsInfoBox == null) {
      showProductsInfoBox = PrefsProvider.getSettingsPrefs().getBoolean("show_products_info_box", true);
    }
    return showProductsInfoBox;
  }

  public Boolean getShowAtmosphericVisibility() {
    if (showAtmosphericVisibility == null) {
      showAtmosphericVisibility = PrefsProvider.getSettingsPrefs().getBoolean("st_show_atmospheric_visibility", true);
    }
    return showAtmosphericVisibility;
  }

  public Boolean getShowConstellations() {
    if (showConstellations == null) {
      showConstellations = PrefsProvider.getSettingsPrefs().getBoolean("st_show_constellations", false);
    }
    return showConstellations;
  }

  public Boolean getShowElevation() {
    if (showElevation == null) {
      showElevation = PrefsProvider.getSettingsPrefs().getBoolean("st_show_elevation", false);
    }
    return showElevation;
  }

  /**
   * Returns true whenever the application reports isReady(), whatever the stored flag says;
   * getShowHelp returns the flag alone. Both use the same cached showHelp.
   */
  public Boolean shouldShowHelp() {
    if (showHelp == null) {
      showHelp = PrefsProvider.getSettingsPrefs().getBoolean("st_show_help", false);
    }
    return showHelp || SentinelApplication.getInstance().isReady();
  }

  /**
   * Defaults to true, unlike the help flag.
   */
  public Boolean getShowHelpFirstInit() {
    if (showHelpFirstInit == null) {
      showHelpFirstInit = PrefsProvider.getSettingsPrefs().getBoolean("st_show_help_first_init", true);
    }
    return showHelpFirstInit;
  }

  public Boolean getShowHelp() {
    if (showHelp == null) {
      showHelp = PrefsProvider.getSettingsPrefs().getBoolean("st_show_help", false);
    }
    return showHelp;
  }

  /**
   * Defaults to true. The adapters read this at tap time to decide whether to show the
   * confirmation dialog before opening a link.
   */
  public Boolean getShowOpenInBrowser() {
    if (showOpenInBrowser == null) {
      showOpenInBrowser = PrefsProvider.getSettingsPrefs().getBoolean("st_show_open_in_browser", true);
    }
    return showOpenInBrowser;
  }

  public Boolean getShowTopology() {
    if (showTopology == null) {
      showTopology = PrefsProvider.getSettingsPrefs().getBoolean("st_show_topology", false);
    }
    return showTopology;
  }


  public void setDisableAllAoi(Boolean value) {
    disableAllAoi = value;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_disable_all_aoi", value)
        .apply();
  }

  public void setDisableAllFlyby(Boolean value) {
    disableAllFlyby = value;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_disable_all_flyby", value)
        .apply();
  }

  /**
   * Updates the value that ProductAdapter's header reads on its next bind.
   */
  public void setDownloadedNumber(Integer number) {
    downloadedNumber = number;

    PrefsProvider.getSentinelPrefs()
        .edit()
        .putInt("sentinel_products_downloaded_number", number)
        .apply();
  }

  public void setShowProductsInfoBox(boolean show) {
    showProductsInfoBox = show;
    PrefsProvider.getSettingsPrefs().edit().putBoolean("show_products_info_box", show).apply();
  }

  public void setPublishedNumber(Integer number) {
    publishedNumber = number;

    PrefsProvider.getSentinelPrefs()
        .edit()
        .putInt("sentinel_products_published_number", number)
        .apply();
  }

  public void setShowAtmosphericVisibility(Boolean show) {
    showAtmosphericVisibility = show;
    PrefsProvider.getSettingsPrefs()
        .edit()
        .putBoolean("st_show_atmospheric_visibility", show)
        .apply();
  }
}
