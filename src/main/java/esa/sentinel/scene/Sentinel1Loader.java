/*
 * Loads the Sentinel 1 models in two stages and lets the user tap parts to show their labels and
 * dimensions. enter creates a fresh AssetManager and queues the body models. The first update
 * fetches the body models, shows them through toggleBodyParts and queues the name and size models.
 * The second update fetches those, shows the set that matches the controller's display mode, then
 * clears the loading flag. loadedModels and the scene's model-object map are shared by the display
 * toggles and PartSelectionInput, which picks the nearest hit box under a short tap and either
 * calls the controller or toggles one part's model group.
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

/**
 * Sentinel 1 scene state.
 */
public class  Sentinel1Loader extends SceneState {
    private static final String logTag = "Sentinel1Loader";
    /**
     * Read once when the class loads; when true, touchUp logs each picked name under logTag.
     */
    private static boolean debugLogging = SentinelApplication.isDebuggable();



    /**
     * Prefixed to each name when queuing and fetching, while loadedModels and the scene map key by
     * the bare name.
     */
    private String modelPath = "model/sentinel1/"; // models are stored here
    private List<String> bodyModels = Arrays.asList(
            "sentinel1_propulsion.g3db",
            "sentinel1_csar.g3db",
            "sentinel1_solar_panel_left.g3db",
            "sentinel1_solar_panel_right.g3db"); // initial load, displayed once loaded
    /**
     * The three _x names are the tappable markers; tapping one calls a controller method instead
     * of toggling models.
     */
    private List<String> nameModels = Arrays.asList(
            "sentinel1_propulsion_name.g3db",
            "sentinel1_csar_name.g3db",
            "sentinel1_solar_panel_name.g3db",
            "sentinel1_propulsion_name_x.g3db",
            "sentinel1_csar_name_x.g3db",
            "sentinel1_solar_panel_name_x.g3db"); // secondary load, will be displayed when components view is selected
    private List<String> sizeModels = Arrays.asList(
            "sentinel1_propulsion_size.g3db",
            "sentinel1_csar_size.g3db",
            "sentinel1_solar_panel_size.g3db"); // secondary load, will be displayed when dimensions view is selected
    /**
     * Each part group mixes names from nameModels and sizeModels, so applyModelGroup on it does
     * nothing until update has fetched both lists.
     */
    private List<String> propulsionModels  = Arrays.asList(
            "sentinel1_propulsion_name.g3db",
            "sentinel1_propulsion_name_x.g3db",
            "sentinel1_propulsion_size.g3db"); // toggled when propulsion is selected
    private List<String> csarModels  = Arrays.asList(
            "sentinel1_csar_name.g3db",
            "sentinel1_csar_name_x.g3db",
            "sentinel1_csar_size.g3db"); // toggled when CSAR is selected
    private List<String> solarPanelModels  = Arrays.asList(
            "sentinel1_solar_panel_name.g3db",
            "sentinel1_solar_panel_name_x.g3db",
            "sentinel1_solar_panel_size.g3db"); // toggled when solar panel is selected

    /**
     * Null until the first enter; the show branches of the display methods return false in that
     * case.
     */
    private HashMap<String, Model> loadedModels; // map of successfully loaded models

    private AssetManager modelLoader; // asset loader for this scene
    private SceneController scene; // model scene controller

    private SceneController.SceneListener controller; // view controller for UI

    /**
     * Built in enter from the four body models plus the three _x markers, so the plain labels and
     * size models are never picked.
     */
    private List<String> pickableNames; // names of models to check when selecting object

    /**
     * bodyLoaded marks the first update stage as done and modeApplied the second; once both are
     * true, update does nothing.
     */
    private boolean bodyLoaded, modeApplied;

    /**
     * Only wires up the scene and listener; no model is queued until enter runs.
     */
    public Sentinel1Loader(SceneController modelScene) {
        setScene(modelScene);
    }

    /**
     * Stores modelLoader.get's result for each name under its bare name. update always queues a list
     * in one call and fetches it in a later one.
     */
    private void fetchModels(List<String> objectNames) {
        for (String name : objectNames) {
            loadedModels.put(name, modelLoader.get(modelPath + name, Model.class));
        }
    }

    /**
     * Only queues the paths; the models are read later through fetchModels, once the loader has
     * finished them.
     */
    private void queueModels(List<String> objectNames) {
        for (String name : objectNames) {
            modelLoader.load(modelPath + name, Model.class);
        }
    }

    @Override
    void enter() {
        // Each entry starts with an empty loadedModels, a new modelLoader and both load flags
        // cleared, so nothing fetched on an earlier visit is reused. Only the body names are queued
        // here; update queues the rest.
        bodyLoaded = modeApplied = false;
        loadedModels = new HashMap<>();
        pickableNames = new ArrayList<>();
        pickableNames.addAll(bodyModels);
        pickableNames.addAll(Arrays.asList(
                "sentinel1_propulsion_name_x.g3db",
                "sentinel1_csar_name_x.g3db",
                "sentinel1_solar_panel_name_x.g3db"));
        modelLoader = new AssetManager(); // assetloader instance
        queueModels(bodyModels); // queue next batch for background threading
    }

    @Override
    void exit() {
        // dispose of asset models
        if (modelLoader != null) {
            // Disposed on the calling GL thread, where the models' GL resources must be freed.
            modelLoader.dispose();
        }
    }

    @Override
    AssetManager getAssets() {
        // Null until the first enter has run.
        return modelLoader;
    }

    @Override
    InputProcessor getInputProcessor() {
        // A new handler on each call, so touch-down state is not shared between the processors
        // returned.
        return new PartSelectionInput();
    }

    @Override
    synchronized void update() {
        // progressive loading
        if (!bodyLoaded) { // loads one of the model lists at a time
            fetchModels(bodyModels);
            bodyLoaded = true;
            // All four body names were fetched just above, so this call gets past its loaded
            // check.
            toggleBodyParts(true); // display the loaded model
            queueModels(nameModels); // queue next batch for background threading
            queueModels(sizeModels); // queue next batch for background threading
        } else {
            if (!modeApplied) {
                fetchModels(nameModels);
                fetchModels(sizeModels);
                // In any other display mode only the body is shown; the labels and sizes stay
                // fetched for later taps.
                switch (controller.getDisplayMode()) {
                    case COMPONENTS:
                        setCirclesVisible(true);
                        break;
                    case DIMENSIONS:
                        setDimensionsVisible(true);
                        break;
                }
                modeApplied = true;
                // Sent only after the second stage, so loading stays reported while the name and
                // size models are still pending.
                controller.setLoading(false);
            }
        }
    }

    @Override
    boolean setCirclesVisible(boolean displayCircles) {
        ConcurrentHashMap<String, SceneObject> objList = scene.getModelObjects();
        if (displayCircles) {
            if (loadedModels == null) {
                return false;
            }
            for (String name : nameModels) { // check if all models are loaded
                if (!loadedModels.containsKey(name)) {
                    return false;
                }
            }
            for (String name : nameModels) {
                if (!objList.containsKey(name)) {
                    Model model = loadedModels.get(name);
                    SceneObject obj = new SceneObject(model, 0.03f);
                    // The _x markers get a scale factor of 5, where the body parts get 0.5; the
                    // plain labels keep the SceneObject default.
                    if (name.equals("sentinel1_propulsion_name_x.g3db")
                            || name.equals("sentinel1_csar_name_x.g3db")
                            || name.equals("sentinel1_solar_panel_name_x.g3db")) {
                        obj.setUniformScale(0.03f, 5);
                    }
                    objList.put(name, obj); // add loaded model into the view
                }
            }
        } else {
            if (objList == null) {
                return false;
            }
            for (String name : nameModels) {
                objList.remove(name);
            }
        }
        return true;
    }

    @Override
    boolean setDimensionsVisible(boolean displayDimensions) {
        ConcurrentHashMap<String, SceneObject> objList = scene.getModelObjects();
        if (displayDimensions) {
            if (loadedModels == null) {
                return false;
            }
            for (String name : sizeModels) { // check if all models are loaded
                if (!loadedModels.containsKey(name)) {
                    return false;
                }
            }
            for (String name : sizeModels) {
                if (!objList.containsKey(name)) {
                    Model model = loadedModels.get(name);
                    SceneObject obj = new SceneObject(model, 0.03f);
                    objList.put(name, obj); // add loaded model into the view
                }
            }
        } else {
            if (objList == null) {
                return false;
            }
            for (String name : sizeModels) {
                objList.remove(name);
            }
        }
        return true;
    }

    public void setScene(SceneController modelScene) {
        scene = modelScene;
        // The listener is read once here, so a listener replaced later on modelScene is only seen
        // after setScene is called again.
        controller = modelScene.getSceneListener();
    }

    /**
     * Uses the same add-missing and remove-all rules as the other toggles, for the four body
     * models.
     */
    boolean toggleBodyParts(boolean displayBody) {
        ConcurrentHashMap<String, SceneObject> objList = scene.getModelObjects();
        if (displayBody) {
            if (loadedModels == null) {
                return false;
            }
            for (String name : bodyModels) { // check if models are loaded
                if (!loadedModels.containsKey(name)) {
                    return false;
                }
            }
            for (String name : bodyModels) {
                if (!objList.containsKey(name)) {
                    Model model = loadedModels.get(name);
                    SceneObject obj = new SceneObject(model, 0.03f);

                    // The propulsion body gets its hit box set explicitly, instead of the uniform
                    // scaling the other three body parts receive.
                    if (name.equals("sentinel1_propulsion.g3db")) { // need to specify bounding box of propulsion model
                        obj.updateHitBox(0.03f, 0.5f, 0.36f, 0.5f, 0.5f, 0.51f, 0.5f);
                    } else {
                        obj.setUniformScale(0.03f, 0.5f); // uniform model scaling
                    }

                    objList.put(name, obj); // add loaded model into the view
                }
            }
        } else {
            if (objList == null) {
                return false;
            }
            for (String name : bodyModels) {
                objList.remove(name);
            }
        }
        return true;
    }

    /**
     * Handles touches on the screen for picking model parts.
     */
    private class PartSelectionInput implements InputProcessor {
        private int touchDownX;
        private int touchDownY;
        private boolean dragged;

        /**
         * Toggles a whole group: if any member is absent from the scene map, the missing ones are
         * added, otherwise all are removed. Example: in components mode the propulsion name and _x
         * marker are shown but its size model is not, so a tap adds the size model; a second tap
         * removes all three, labels included. Returns at once if any member has not been fetched
         * yet.
         */
        private void applyModelGroup(List<String> objects) {
            ConcurrentHashMap<String, SceneObject> objList = scene.getModelObjects();
            boolean addingModels = false;
            for (String name : objects) {
                if (!loadedModels.containsKey(name)) {
                    return;
                }
            }
            for (String name : objects) {
                if (!objList.containsKey(name)) {
                    addingModels = true;
                    break;
                }
            }
            if (addingModels) {
                for (String name : objects) {
                    if (!objList.containsKey(name)) {
                        Model model = loadedModels.get(name);
                        SceneObject obj = new SceneObject(model, 0.03f);
                        if (name.equals("sentinel1_propulsion_name_x.g3db")
                                || name.equals("sentinel1_csar_name_x.g3db")
                                || name.equals("sentinel1_solar_panel_name_x.g3db")) {
                            obj.setUniformScale(0.03f, 5);
                        }
                        objList.put(name, obj);
                    }
                }
            } else {
                if (objList == null) {
                    return;
                }
                for (String name : objects) {
                    objList.remove(name);
                }
            }
        }

        @Override
        public boolean touchDown(int x, int y, int pointer, int button) {
            // finger down on screen
            if (pointer == 0) { // save first touch
                touchDownX = x;
                touchDownY = y;
                dragged = false;
            } else {
                // A second pointer marks the gesture as a drag, so a multi-finger gesture never
                // selects a part.
                dragged = true;
            }
            // Returns false so the touch still reaches any other input processor.
            return false;
        }

        @Override
        public boolean mouseMoved(int screenX, int screenY) {
            return false;
        }

        @Override
        public boolean touchUp(int x, int y, int pointer, int button) {
            // finger up on screen
            if (pointer == 0) {
                if (!dragged) { // check drag distance
                    // Dividing by the screen density makes the 5 threshold density-independent:
                    // with density 2, a 6 pixel move gives 3 and still counts as a tap.
                    double dragDisplacement = Math.sqrt(Math.pow(x - touchDownX, 2) + Math.pow(y - touchDownY, 2)) / scene.getDensity();
                    if (dragDisplacement < 5) { // check for accidental drags
                        // pick model part
                        String clickedObj = pickPart(x, y);
                        if (debugLogging) {
                            Log.i(logTag, "selected: " + clickedObj);
                        }
                        // pickPart returns an empty string when nothing is hit.
                        if(!TextUtils.isEmpty(clickedObj)) {
                            if (clickedObj.equals("sentinel1_propulsion_name_x.g3db")) {
                                controller.selectPlatform();
                            } else if (clickedObj.equals("sentinel1_csar_name_x.g3db")) {
                                controller.selectCsar();
                            }  else if (clickedObj.equals("sentinel1_solar_panel_name_x.g3db")) {
                                controller.selectSolar();
                            } else if (clickedObj.equals("sentinel1_propulsion.g3db")) {
                                applyModelGroup(propulsionModels);
                            } else if (clickedObj.equals("sentinel1_csar.g3db")) {
                                applyModelGroup(csarModels);
                            } else if (clickedObj.equals("sentinel1_solar_panel_left.g3db") // both sides share one model group
                                    || clickedObj.equals("sentinel1_solar_panel_right.g3db")) {
                                applyModelGroup(solarPanelModels);
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
            }
            // Every path returns false, so even handled taps are not consumed.
            return false;
        }

        @Override
        public boolean keyTyped(char character) {
            return false;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            return false;
        }

        @Override
        public boolean scrolled(float amountX, float amountY) {
            return false;
        }

        @Override
        public boolean keyDown(int keycode) {
            return false;
        }

        @Override
        public boolean keyUp(int keycode) {
            return false;
        }

        /**
         * Returns the pickable name whose hit box the ray intersects and whose box center is
         * nearest the ray origin, compared by squared distance, or an empty string when nothing is
         * hit. A minDistance of -1 means no hit yet; any candidate farther than the current best
         * is skipped before the intersection test. Names absent from the scene map are ignored.
         */
        public String pickPart(int screenX, int screenY) {
            Ray ray = scene.getCamera().getPickRay(screenX, screenY); // pick ray from the scene camera
            // Reused as the output for each hit-box center, so there is no allocation per
            // candidate.
            Vector3 center = new Vector3();
            String pickedObj = "";
            float minDistance = -1;
            for (String name : pickableNames) {
                SceneObject obj = scene.getModelObjects().get(name);
                if (obj != null && obj.hitBox != null) {
                    float dst2 = ray.origin.dst2(obj.hitBox.getCenter(center));
                    if (minDistance >= 0 && dst2 > minDistance) continue;
                    if (Intersector.intersectRayBoundsFast(ray, obj.hitBox)) {
                        pickedObj = name;
                        minDistance = dst2;
                    }
                }
            }
            return pickedObj;
        }
    }

    /**
     * Part-selection calls that touchUp makes on the listener; selectPlatform is the one made for
     * the propulsion marker.
     */
    public interface Sentinel1PartCallbacks {
        void selectSolar();
        void selectPlatform();
        void selectCsar();
    }
}
