/*
 * Loads the Sentinel 5P model in two stages through a libGDX AssetManager, shows its parts by
 * adding them to the controller's shared map of scene objects, and turns taps into component
 * selections. enter() queues the body files, and each later update() fetches one stage: first the
 * body, which it shows before queuing the markers and dimension models, then those, showing the
 * set that suits the listener's display mode before it clears the loading flag. Being visible
 * means only that a name is a key in that map, so every setter puts or removes entries. The input
 * listener tells taps from drags, picks the nearest hit box, and then either reports a marker
 * selection or toggles all markers.
 */
package esa.sentinel.scene;

import android.text.TextUtils;
import android.util.Log;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import esa.sentinel.SentinelApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Controls the display of the Sentinel 5P model and the selection of components. */
public class SentinelModelManager extends SceneState {

  /**
   * Read once in the static block; it gates only the selection log in touchUp.
   */
  private static boolean DEBUG;
  private static final String TAG = "SentinelModelManager";

  static {
    DEBUG = SentinelApplication.isDebuggable();
  }

  /**
   * Prefix for every asset path, so "e_diameter_arrow.g3db" is read from
   * "model/sentinel5/e_diameter_arrow.g3db".
   */
  private String modelPath = "model/sentinel5/";

  /**
   * Loaded in the first stage and shown or hidden together by setBodyVisible.
   */
  private List<String> bodyModelNames = Arrays.asList(
    "c_sentinel5_main_gold_body.g3db", // main gold body
    "c_sentinel5_metalic_objects.g3db",
    "c_sentinel5_radiant_cooler.g3db", // radiant cooler
    "c_sentinel5_tropomi.g3db", // c tropomi
    "ce_sentinel5_antennas.g3db", // clickables
    "ce_sentinel5_star_trackers.g3db",
    "e_sentinel5_solar_array_1.g3db",
    "e_sentinel5_solar_array_2.g3db",
    "e_sentinel5_solar_array_3.g3db",
    "e_sentinel5_resto_of_gold_body.g3db"
  );

  // selection markers (x) and labels are in separate models
  private List<String> allMarkerModels = Arrays.asList(
    "e_sentinel5_antennas_circle.g3db", // antennas
    "e_sentinel5_antennas_text.g3db",
    "e_sentinel5_antennas_x.g3db",
    "e_sentinel5_radiant_cooler_circle.g3db", // radiant cooler
    "e_sentinel5_radiant_cooler_text.g3db",
    "e_sentinel5_radiant_cooler_x.g3db",
    "e_sentinel5_solar_array_circle.g3db", // solar array
    "e_sentinel5_solar_array_text.g3db",
    "e_sentinel5_solar_array_x.g3db",
    "e_sentinel5_star_trackers_circle.g3db", // star trackers
    "e_sentinel5_star_trackers_x.g3db",
    "e_sentinel5_startrackers_text.g3db",
    "e_sentinel5_tropomi_circle.g3db", // tropomi
    "e_sentinel5_tropomi_text.g3db",
    "e_sentinel5_tropomi_x.g3db"
  );

  /**
   * Fetched in the second stage with the markers and shown only by setDimensionsVisible.
   */
  private List<String> dimensionModels = Arrays.asList(
    "e_diameter_arrow.g3db",
    "e_sentinel5_diameter_text.g3db",
    "e_sentinel5_height_arrow.g3db",
    "e_sentinel5_height_text.g3db"
  );

  private List<String> antennaModels = Arrays.asList(
    "e_sentinel5_antennas_circle.g3db",
    "e_sentinel5_antennas_text.g3db",
    "e_sentinel5_antennas_x.g3db"
  );

  private List<String> radiantCoolerModels = Arrays.asList(
    "e_sentinel5_radiant_cooler_circle.g3db",
    "e_sentinel5_radiant_cooler_text.g3db",
    "e_sentinel5_radiant_cooler_x.g3db"
  );

  private List<String> solarArrayModels = Arrays.asList(
    "e_sentinel5_solar_array_circle.g3db",
    "e_sentinel5_solar_array_text.g3db",
    "e_sentinel5_solar_array_x.g3db"
  );

  private List<String> starTrackerModels = Arrays.asList(
    "e_sentinel5_star_trackers_circle.g3db",
    "e_sentinel5_star_trackers_x.g3db",
    "e_sentinel5_startrackers_text.g3db"
  );

  private List<String> tropomiModels = Arrays.asList(
    "e_sentinel5_tropomi_circle.g3db",
    "e_sentinel5_tropomi_text.g3db",
    "e_sentinel5_tropomi_x.g3db"
  );

  /**
   * Rebuilt by enter() as the eight tappable body parts plus the five x markers; circles, labels,
   * dimension models and the rest of the gold body can never be picked.
   */
  private List<String> selectableNames;

  private AssetManager assetManager;
  private SceneController scene;
  /**
   * Null until the first enter(), which is why each setter checks it before showing anything.
   */
  private HashMap<String, Model> loadedModels;

  // callback for selection of a component
  private SceneController.SceneListener modeController;

  // set once the respective models have been loaded
  private boolean bodyLoaded = false;
  /**
   * Set only after both the marker and the dimension models have been fetched.
   */
  private boolean markersLoaded = false;

  /**
   * Callback invoked when clicking on a component.
   */
  public interface ComponentCallback {
    void onAntennasSelected();
    void onRadiantCoolerSelected();
    void onSolarArraySelected();
    void onStarTrackersSelected();
    void onTropomiSelected();
  }

  /**
   * Selects components and toggles the markers when tapping on the models.
   */
  private class SelectionInputListener implements InputProcessor {

    /**
     * Start point of the first pointer; dragged is set once a second pointer touches down, so
     * multi-touch gestures never count as taps.
     */
    private int downX, downY;
    private boolean dragged;

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
      if (pointer == 0) {
        downX = x;
        downY = y;
        dragged = false;
      } else {
        dragged = true;
      }

      return false;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
      if (pointer == 0 && !dragged) {
        // Straight-line distance in pixels between press and release.
        double dragDistance = Math.sqrt(Math.pow(x - downX, 2) + Math.pow(y - downY, 2));

        // The distance is divided by the density, so the limit is 5 density units: at density 2, a
        // 6 px move (3) is a tap and a 12 px move (6) is not.
        if ( (dragDistance / scene.getDensity()) < 5.0d ) {

          // pickModel returns an empty string when no box is hit, which the isEmpty check below
          // filters out.
          String selected = pickModel(x, y);
          if (DEBUG) Log.i(TAG, "selected: " + selected);

          if (!TextUtils.isEmpty(selected)) {
            // Only the x markers report a selection; circles and labels are not selectable.
            if (selected.equals("e_sentinel5_antennas_x.g3db")) {
              modeController.onAntennasSelected();

            } else if (selected.equals("e_sentinel5_radiant_cooler_x.g3db")) {
              modeController.onRadiantCoolerSelected();

            } else if (selected.equals("e_sentinel5_solar_array_x.g3db")) {
              modeController.onSolarArraySelected();

            } else if (selected.equals("e_sentinel5_star_trackers_x.g3db")) {
              modeController.onStarTrackersSelected();

            } else if (selected.equals("e_sentinel5_tropomi_x.g3db")) {
              modeController.onTropomiSelected();

            } else if ( // only allow toggling for the actual 5P models
              selected.equals("c_sentinel5_main_gold_body.g3db") ||
              selected.equals("ce_sentinel5_antennas.g3db")      ||
              selected.equals("c_sentinel5_radiant_cooler.g3db") ||
              selected.equals("ce_sentinel5_star_trackers.g3db") ||
              selected.equals("c_sentinel5_tropomi.g3db")        ||
              selected.equals("e_sentinel5_solar_array_1.g3db")  ||
              selected.equals("e_sentinel5_solar_array_2.g3db")  ||
              selected.equals("e_sentinel5_solar_array_3.g3db")
            ){
              // Tapping any body part shows all markers, or hides them all if every one is already
              // shown.
              toggleModels(allMarkerModels);
            }
          }
        }
      }

      return false;
    }

    /**
     * Returns the name of the selectable object whose box the pick ray hits, preferring the box
     * whose centre is nearest the ray origin.
     */
    public String pickModel(int x, int y) {

      Ray ray = scene.getCamera().getPickRay(x, y);
      Vector3 center = new Vector3();

      // find object closest to camera hit by the ray
      float closestModelDist = -1;

      String selected = "";
      for (String name : selectableNames) {
        SceneObject model = scene.getModelObjects().get(name);

        if (model == null || model.hitBox == null) {
          continue; // don't bother with nonexistent models
        }

        // Squared distance, which is enough for ranking and saves a square root; center is reused
        // as scratch space for each box.
        float dst = ray.origin.dst2(model.hitBox.getCenter(center));

        // A negative best distance means nothing has been hit yet; candidates ranked by box
        // centre, not by the hit point, so a large box whose centre is farther away loses even if
        // the ray meets it first.
        if (closestModelDist >= 0 && dst > closestModelDist) {
          continue; // don't bother checking ray intersection if we know the object is further away
        }

        if (Intersector.intersectRayBoundsFast(ray, model.hitBox)) {
          selected = name;
          closestModelDist = dst;
        }
      }

      return selected;
    }

    /**
     * Every handler returns false so that events also reach any other processors.
     */
    @Override public boolean mouseMoved(int x, int y) { return false; }
    @Override public boolean keyTyped(char character) { return false; }
    @Override public boolean touchDragged(int x, int y, int pointer) { return false; }
    @Override public boolean scrolled(float amountX, float amountY) { return false; }
    @Override public boolean keyDown(int keycode) { return false; }
    @Override public boolean keyUp(int keycode) { return false; }

    /**
     * All-or-nothing toggle: if any listed model is missing from the scene, all missing ones are
     * added; only when all are present are they all removed.
     */
    private void toggleModels(List<String> models) {
      ConcurrentHashMap<String, SceneObject> mgr = scene.getModelObjects();

      // do nothing if not all models have been loaded
      for (String name : models) {
        // Any name not yet fetched leaves the scene untouched, so markers cannot be toggled during
        // loading.
        if (!loadedModels.containsKey(name)) {
          return;
        }
      }

      // show all models if any model is not visible
      boolean toggleOn = false;
      for (String name : models) {
        if (!mgr.containsKey(name)) {
          toggleOn = true; break;
        }
      }

      if (toggleOn) {
        for (String name : models) {
          if (!mgr.containsKey(name)) {
            Model mdl = loadedModels.get(name);
            SceneObject object = new SceneObject(mdl, 0.03f);

            // component markers get their own scale
            if (name.equals("e_sentinel5_antennas_x.g3db")       ||
                name.equals("e_sentinel5_radiant_cooler_x.g3db") ||
                name.equals("e_sentinel5_solar_array_x.g3db")    ||
                name.equals("e_sentinel5_star_trackers_x.g3db")  ||
                name.equals("e_sentinel5_tropomi_x.g3db")
            ){
              // The x markers get this scale while circles and labels keep the default;
              // setCirclesVisible does the same and the two must stay in step.
              object.setUniformScale(0.03f, 5f);
            }

            mgr.put(name, object);
          }
        }
      } else {

        // hide all if all are visible
        if (mgr == null) {
          return;
        }

        for (String name : models) {
          mgr.remove(name);
        }
      }
    }
  }

  /**
   * Only stores the controller and its listener; no asset is queued until enter().
   */
  public SentinelModelManager(SceneController controller) {
    attach(controller);
  }

  /**
   * AssetManager.get does not load anything itself, so every file in the list must have finished
   * loading before this runs.
   */
  private void loadModels(List<String> models) {
    for (String name : models) {
      loadedModels.put(name, assetManager.get(modelPath + name, Model.class));
    }
  }

  /**
   * Only queues the files; they are read later by loadModels.
   */
  private void preloadModels(List<String> models) {
    for (String name : models) {
      assetManager.load(modelPath + name, Model.class);
    }
  }

  @Override
  void enter() {
    // Both collections are replaced and both load flags cleared on every enter.
    bodyLoaded = markersLoaded = false;
    // A fresh map drops Models that belonged to the manager disposed in exit().
    loadedModels = new HashMap<>();
    selectableNames = new ArrayList<>();

    selectableNames.addAll(Arrays.asList(
      "c_sentinel5_main_gold_body.g3db",
      "ce_sentinel5_antennas.g3db",
      "c_sentinel5_radiant_cooler.g3db",
      "ce_sentinel5_star_trackers.g3db",
      "c_sentinel5_tropomi.g3db",
      "e_sentinel5_solar_array_1.g3db",
      "e_sentinel5_solar_array_2.g3db",
      "e_sentinel5_solar_array_3.g3db",
      "e_sentinel5_antennas_x.g3db",
      "e_sentinel5_radiant_cooler_x.g3db",
      "e_sentinel5_solar_array_x.g3db",
      "e_sentinel5_star_trackers_x.g3db",
      "e_sentinel5_tropomi_x.g3db"
    ));

    // A new manager each time, because exit() disposes the previous one.
    assetManager = new AssetManager();
    preloadModels(bodyModelNames);
  }

  @Override
  void exit() {
    // The null check covers exit() being called before any enter().
    if (assetManager != null) {
      // Disposed on the calling GL thread, where the models' GL resources must be freed.
      assetManager.dispose();
    }
  }

  @Override
  AssetManager getAssets() {
    return assetManager;
  }

  @Override
  InputProcessor getInputProcessor() {
    // Each call builds a new listener, so press and drag state is never shared between them.
    return new SelectionInputListener();
  }

  /**
   * Each call does at most one stage; once both flags are set it does nothing.
   */
  @Override
  synchronized void update() {
    if (!bodyLoaded) {

      loadModels(bodyModelNames);
      bodyLoaded = true;
      // The body is shown as soon as it is fetched, before the markers are even queued.
      setBodyVisible(true);

      preloadModels(allMarkerModels);
      preloadModels(dimensionModels);
    }
    else if (!markersLoaded) {

      loadModels(allMarkerModels);
      loadModels(dimensionModels);

      // Any display mode other than these two shows nothing beyond the body.
      switch (modeController.getDisplayMode()) {
        case DIMENSIONS:
          setDimensionsVisible(true);
          break;

        case COMPONENTS:
          setCirclesVisible(true);
          break;
      }

      markersLoaded = true;
      // The loading flag is cleared only here, after the second stage.
      modeController.setLoading(false);
    }
  }

  @Override
  boolean setCirclesVisible(boolean visible) {

    ConcurrentHashMap<String, SceneObject> mgr = scene.getModelObjects();

    if (visible) {

      // do nothing if not all component markers have been loaded
      if (loadedModels == null) {
        return false;
      }
      for (String name : allMarkerModels) {
        if (!loadedModels.containsKey(name)) {
          return false;
        }
      }

      // add every marker that is not visible yet
      for (String name : allMarkerModels) {
        // Only missing entries are added, so objects already in the scene keep their state.
        if (!mgr.containsKey(name)) {
          Model mdl = loadedModels.get(name);
          SceneObject object = new SceneObject(mdl, 0.03f);

          // component markers get their own scale
          if (name.equals("e_sentinel5_antennas_x.g3db")       ||
              name.equals("e_sentinel5_radiant_cooler_x.g3db") ||
              name.equals("e_sentinel5_solar_array_x.g3db")    ||
              name.equals("e_sentinel5_star_trackers_x.g3db")  ||
              name.equals("e_sentinel5_tropomi_x.g3db")
          ){
            object.setUniformScale(0.03f, 5f);
          }

          mgr.put(name, object);
        }
      }
    } else {

      // hide all markers
      if (mgr == null) {
        return false;
      }

      for (String name : allMarkerModels) {
        mgr.remove(name);
      }
    }

    return true;
  }

  @Override
  boolean setDimensionsVisible(boolean visible) {

    ConcurrentHashMap<String, SceneObject> mgr = scene.getModelObjects();

    if (visible) {

      // do nothing if not all dimension models have been loaded
      if (loadedModels == null) {
        return false;
      }
      for (String name : dimensionModels) {
        if (!loadedModels.containsKey(name)) {
          return false;
        }
      }

      for (String name : dimensionModels) {
        if (!mgr.containsKey(name)) {
          Model mdl = loadedModels.get(name);
          mgr.put(name, new SceneObject(mdl, 0.03f));
        }
      }
    } else {

      // hide all dimension models
      if (mgr == null) {
        return false;
      }

      for (String name : dimensionModels) {
        mgr.remove(name);
      }
    }

    return true;
  }

  /**
   * The listener is read from the controller once here; a later change on the controller is seen
   * only after another attach().
   */
  public void attach(SceneController controller) {
    scene = controller;
    modeController = scene.getSceneListener();
  }

  /**
   * Shows or hides the ten body parts, returning false if the body has not been fetched yet.
   */
  boolean setBodyVisible(boolean visible) {

    ConcurrentHashMap<String, SceneObject> mgr = scene.getModelObjects();

    if (visible) {

      // do nothing if body parts haven't been loaded yet
      if (loadedModels == null) {
        return false;
      }
      for (String name : bodyModelNames) {
        if (!loadedModels.containsKey(name)) {
          return false;
        }
      }

      // show all models
      for (String name : bodyModelNames) {
        if (!mgr.containsKey(name)) {
          Model mdl = loadedModels.get(name);
          SceneObject object = new SceneObject(mdl, 0.03f);
          // Body parts use a different uniform scale from the x markers.
          object.setUniformScale(0.03f, 0.5f);
          mgr.put(name, object);
        }
      }
    } else {

      if (mgr == null) {
        return false;
      }

      for (String name : bodyModelNames) {
        mgr.remove(name);
      }
    }

    return true;
  }
}
