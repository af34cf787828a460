/*
 * Loads the Sentinel 2 interior models in two stages and lets taps open component details or
 * toggle the whole label set. enter queues the six body models on a fresh AssetManager. The first
 * update fetches and shows them and queues the twelve label models. The second update fetches the
 * labels, shows them if the display mode is components, clears the loading flag and starts a
 * single-play animation on five of the panels. Sentinel2IntSelectionInput picks the nearest hit
 * box under a short tap and either calls a controller method for a marker or toggles every label
 * for a body part.
 */
package esa.sentinel.scene;

import android.text.TextUtils;
import android.util.Log;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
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
 * Scene state for the sentinel2int models.
 */
public class Sentinel2IntLoader extends SceneState {
    private static final String logTag = "Sentinel2IntLoader";
    /**
     * Read once when the class loads; when true, touchUp logs each picked name under logTag.
     */
    private static boolean debugLogging = SentinelApplication.isDebuggable();

    /**
     * Prefixed to each name for the loader, while loadedModels and the scene map key by the bare
     * name.
     */
    private String modelPath = "model/sentinel2int/"; // models are stored here
    /**
     * The frame is loaded and shown with the panels but is left out of applyTakeAnimations.
     */
    private List<String> bodyModels = Arrays.asList(
            "s2in_back_panel.g3db",
            "s2in_head_transparent.g3db",
            "s2in_left_panel.g3db",
            "s2in_right_panel.g3db",
            "s2in_top_panel.g3db",
            "s2in_frame.g3db"); // initial load, displayed once loaded
    /**
     * Six label models followed by their six _x markers; only the markers are pickable and scaled
     * up.
     */
    private List<String> nameModels = Arrays.asList(
            "s2in_gps_name.g3db",
            "s2in_ltc_name.g3db",
            "s2in_sband_name.g3db",
            "s2in_str_name.g3db",
            "s2in_vcu_name.g3db",
            "s2in_xband_name.g3db",
            "s2in_gps_name_x.g3db",
            "s2in_ltc_name_x.g3db",
            "s2in_sband_name_x.g3db",
            "s2in_str_name_x.g3db",
            "s2in_vcu_name_x.g3db",
            "s2in_xband_name_x.g3db"); // secondary load, will be displayed when components view is selected
    /**
     * Holds the same names as nameModels, so fetching nameModels is enough for
     * applyModelGroup(bodyTapModels). A body tap therefore toggles the full label set.
     */
    private List<String> bodyTapModels = Arrays.asList(
            "s2in_gps_name.g3db",
            "s2in_ltc_name.g3db",
            "s2in_sband_name.g3db",
            "s2in_str_name.g3db",
            "s2in_vcu_name.g3db",
            "s2in_xband_name.g3db",
            "s2in_gps_name_x.g3db",
            "s2in_ltc_name_x.g3db",
            "s2in_sband_name_x.g3db",
            "s2in_str_name_x.g3db",
            "s2in_vcu_name_x.g3db",
            "s2in_xband_name_x.g3db"); // toggled when the body is selected

    /**
     * Null until the first enter; the show branches of the toggles then return false.
     */
    private HashMap<String, Model> loadedModels; // map of successfully loaded models

    private AssetManager modelLoader; // asset loader for this scene
    private SceneController scene; // model scene controller

    private SceneController.SceneListener controller; // view controller for UI

    private List<String> pickableNames; // names of models to check when selecting object

    /**
     * bodyLoaded marks the first update stage as done and modeApplied the second; after both,
     * update does nothing more.
     */
    private boolean bodyLoaded, modeApplied;

    /**
     * Only wires up the scene and listener; loading starts in enter.
     */
    public Sentinel2IntLoader(SceneController modelScene) {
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
     * Queues paths only; fetchModels reads them back once the loader has finished them.
     */
    private void queueModels(List<String> objectNames) {
        for (String name : objectNames) {
            modelLoader.load(modelPath + name, Model.class);
        }
    }

    /**
     * Builds one AnimationController for each of the five panels present in the scene map, each
     * playing the "Take 001" animation, and hands the whole list to the scene, which gets an empty
     * list if no panel is present. Called only after the second load stage, when toggleBodyParts
     * has already put the panels in the map.
     */
    private void applyTakeAnimations() {
        List<AnimationController> animations = new ArrayList<>();

        List<String> objectNames = new ArrayList<>();
        objectNames.add( "s2in_back_panel.g3db");
        objectNames.add( "s2in_head_transparent.g3db");
        objectNames.add( "s2in_left_panel.g3db");
        objectNames.add( "s2in_right_panel.g3db");
        objectNames.add( "s2in_top_panel.g3db");
        for (String obj : objectNames) {
            if(scene.getModelObjects().containsKey(obj)) {
                SceneObject sceneObject = scene.getModelObjects().get(obj);
                AnimationController s2intAnimation = new AnimationController(sceneObject);
                // A loop count of 1 plays the take a single time.
                s2intAnimation.setAnimation("Take 001", 1);
                animations.add(s2intAnimation);
            }
        }
        scene.setAnimations(animations);
    }

    @Override
    void enter() {
        // Each entry starts with an empty loadedModels, a new modelLoader and both load flags
        // cleared, so nothing fetched on an earlier visit is reused.
        bodyLoaded = modeApplied = false;
        loadedModels = new HashMap<>();
        // Holds five body names and the six _x markers; the plain labels are never picked.
        pickableNames = new ArrayList<>();
        pickableNames.addAll(Arrays.asList(
                "s2in_back_panel.g3db",
                "s2in_head_transparent.g3db",
                "s2in_left_panel.g3db",
                "s2in_top_panel.g3db",
                "s2in_frame.g3db"));
        pickableNames.addAll(Arrays.asList(
                "s2in_gps_name_x.g3db",
                "s2in_ltc_name_x.g3db",
                "s2in_sband_name_x.g3db",
                "s2in_str_name_x.g3db",
                "s2in_vcu_name_x.g3db",
                "s2in_xband_name_x.g3db"));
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
        // A new handler on each call, so touch state is not shared between the processors
        // returned.
        return new Sentinel2IntSelectionInput();
    }

    @Override
    synchronized void update() {
        // progressive loading
        if (!bodyLoaded) { // loads one of the model lists at a time
            fetchModels(bodyModels);
            bodyLoaded = true;
            toggleBodyParts(true); // display the loaded model
            // Only nameModels is queued, since bodyTapModels repeats the same names.
            queueModels(nameModels); // queue next batch for background threading
        } else {
            if (!modeApplied) {
                fetchModels(nameModels);
                // In any mode without a case here, only the body stays visible; the fetched labels
                // remain available to body taps.
                switch (controller.getDisplayMode()) {
                    case COMPONENTS:
                        setCirclesVisible(true);
                        break;
                    case DIMENSIONS:
                        setDimensionsVisible(true);
                        break;
                }
                modeApplied = true;
                // Sent only after the label models are fetched, so loading stays reported while
                // they are pending.
                controller.setLoading(false);
                // Runs inside the modeApplied branch, so the animation starts once per entry,
                // after the panels are in the scene.
                applyTakeAnimations();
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
                    // The six _x markers get a scale factor of 5, where the body gets 0.5; the
                    // plain labels keep the SceneObject default.
                    if (name.equals("s2in_gps_name_x.g3db")
                            || name.equals("s2in_ltc_name_x.g3db")
                            || name.equals("s2in_sband_name_x.g3db")
                            || name.equals("s2in_str_name_x.g3db")
                            || name.equals("s2in_vcu_name_x.g3db")
                            || name.equals("s2in_xband_name_x.g3db")) {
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
        return true;
    }

    public void setScene(SceneController modelScene) {
        scene = modelScene;
        // The listener is read once here, so a listener replaced later on modelScene is only seen
        // after setScene is called again.
        controller = modelScene.getSceneListener();
    }

    /**
     * Uses the same add-missing and remove-all rules as setCirclesVisible, giving each of the six
     * body models the same uniform scale.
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
                    obj.setUniformScale(0.03f, 0.5f); // uniform model scaling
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
    private class Sentinel2IntSelectionInput implements InputProcessor {
        private int touchDownX;
        private int touchDownY;
        private boolean dragged;

        /**
         * Toggles a whole group: if any member is absent from the scene map, the missing ones are
         * added, otherwise all are removed. Example with bodyTapModels: in components mode all
         * twelve labels are shown, so a body tap removes them all, and a second tap adds all
         * twelve back with the markers scaled by 5. Returns at once if any member has not been
         * fetched.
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
                        if (name.equals("s2in_gps_name_x.g3db")
                                || name.equals("s2in_ltc_name_x.g3db")
                                || name.equals("s2in_sband_name_x.g3db")
                                || name.equals("s2in_str_name_x.g3db")
                                || name.equals("s2in_vcu_name_x.g3db")
                                || name.equals("s2in_xband_name_x.g3db")) {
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
            // Returns false so the touch also reaches any other input processor.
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
                    // with density 3, a 12 pixel move gives 4 and still counts as a tap.
                    double dragDisplacement = Math.sqrt(Math.pow(x - touchDownX, 2) + Math.pow(y - touchDownY, 2)) / scene.getDensity();
                    if (dragDisplacement < 5) { // check for accidental drags
                        // pick model part
                        String clickedObj = pickPart(x, y);
                        if (debugLogging) {
                            Log.i(logTag, "selected: " + clickedObj);
                        }
                        // pickPart returns an empty string when nothing is hit.
                        if(!TextUtils.isEmpty(clickedObj)) {
                            if (clickedObj.equals("s2in_gps_name_x.g3db")) {
                                controller.selectGps();
                            } else if (clickedObj.equals("s2in_ltc_name_x.g3db")) {
                                controller.selectLtc();
                            } else if (clickedObj.equals("s2in_sband_name_x.g3db")) {
                                controller.selectSband2();
                            } else if (clickedObj.equals("s2in_str_name_x.g3db")) {
                                controller.selectStr();
                            } else if (clickedObj.equals("s2in_vcu_name_x.g3db")) {
                                controller.selectVcu();
                            } else if (clickedObj.equals("s2in_xband_name_x.g3db")) {
                                controller.selectXband2();
                            } else if (clickedObj.equals("s2in_back_panel.g3db")
                                    || clickedObj.equals("s2in_head_transparent.g3db")
                                    || clickedObj.equals("s2in_left_panel.g3db")
                                    || clickedObj.equals("s2in_top_panel.g3db")
                                    || clickedObj.equals("s2in_frame.g3db")) {
                                applyModelGroup(bodyTapModels);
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
         * nearest the ray origin, by squared distance, or an empty string when nothing is hit. A
         * minDistance of -1 means no hit yet; candidates farther than the current best skip the
         * intersection test. Names missing from the scene map are ignored.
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
     * Selection calls that touchUp makes on the listener, one for each of the six _x markers.
     */
    public interface Sentinel2IntPartCallbacks {
        void selectXband2();
        void selectGps();
        void selectStr();
        void selectVcu();
        void selectLtc();
        void selectSband2();
    }
}
