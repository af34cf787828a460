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
 * This class implements the satellite visualizing state for Sentinel-5. It lists all the models which comprise the
 * satellite model and manages their loading and display. It also handles taps on the models.
 */
public class Sentinel5Scene extends SceneState {

    // The object which acts as master controller for this scene setting.
    private SceneController host;

    // The directory in which all the models constituting the satellite are stored.
    private String modelDir = "model/sentinel5/";

    // The models which are always drawn.
    private List<String> coreModels;

    {
        // An instance block fills the list before the constructor body runs.
        coreModels = Arrays.asList(
                "c_sentinel5_main_gold_body.g3db",
                "c_sentinel5_metalic_objects.g3db",
                "c_sentinel5_radiant_cooler.g3db",
                "c_sentinel5_tropomi.g3db",
                "ce_sentinel5_antennas.g3db",
                "ce_sentinel5_star_trackers.g3db",
                "i_sentinel5_part1_animation.g3db",
                "i_sentinel5_part2_animation.g3db",
                "i_sentinel5_part3_animation.g3db",
                "i_sentinel5_part4_animation.g3db",
                "i_sentinel5_part5_animation.g3db",
                "i_sentinel5_part6_animation.g3db",
                "i_sentinel5_solarwing1_animation.g3db",
                "i_sentinel5_solarwing2_animation.g3db",
                "i_sentinel5_solarwing3_animation.g3db",
                "i_sentinel5_propulsion_body.g3db"
        );
    }

    // Model used when instruments are selected.
    private List<String> instrumentModels;

    {
        // Ten components with three models each (circle, text, _x), thirty in all.
        instrumentModels = Arrays.asList(
                "i_sentinel5_batteries_circle.g3db",
                "i_sentinel5_batteries_text.g3db",
                "i_sentinel5_batteries_x.g3db",
                "i_sentinel5_magentometers_circle.g3db",
                "i_sentinel5_magnetometers_text.g3db",
                "i_sentinel5_magnetometers_x.g3db",
                "i_sentinel5_mass_memory_circle.g3db",
                "i_sentinel5_mass_memory_text.g3db",
                "i_sentinel5_mass_memory_x.g3db",
                "i_sentinel5_obc_circle.g3db",
                "i_sentinel5_obc_text.g3db",
                "i_sentinel5_obc_x.g3db",
                "i_sentinel5_pcdu_circle.g3db",
                "i_sentinel5_pcdu_text.g3db",
                "i_sentinel5_pcdu_x.g3db",
                "i_sentinel5propulsion_circle.g3db",
                "i_sentinel5_propulsion_module_text.g3db",
                "i_sentinel5_propulsion_x.g3db",
                "i_sentinel5_riu_circle.g3db",
                "i_sentinel5_riu_text.g3db",
                "i_sentinel5_riu_x.g3db",
                "i_sentinel5_sband_circle.g3db",
                "i_sentinel5_sband_text.g3db",
                "i_sentinel5_sband_x.g3db",
                "i_sentinel5_tropomi_icu_circle.g3db",
                "i_sentinel5_tropomi_icu_text.g3db",
                "i_sentinel5_tropomi_icu_x.g3db",
                "i_sentinel5_xband_circle.g3db",
                "i_sentinel5_xband_text.g3db",
                "i_sentinel5_xband_x.g3db");
    }

    // Models that can be picked by a tap.
    private List<String> allNames;

    // Manages the asynchronous loading of the 3D models.
    private AssetManager assets;

    // Stores all the models which comprise the satellite.
    private HashMap<String, Model> models;

    // Flags keeping track of whether we are already done loading models.
    private boolean baseLoaded;
    /**
     * enter() clears both flags. update() sets baseLoaded on its first call and extrasLoaded on
     * its second, and after that it takes neither branch.
     */
    private boolean extrasLoaded;

    // Listener notified of selections and of the loading state.
    private SceneController.SceneListener controls;


    private static final String logTag = "Sentinel5Scene";
    /**
     * Read once when the class is loaded; selection logging in the touch handler only happens when
     * it is true.
     */
    private static boolean debugEnabled = SentinelApplication.isDebuggable();

    /**
     * This interface provides function prototypes other classes must implement if they want to be
     * notified of events generated in this class/state of the application.
     */
    public interface Sentinel5Callbacks {

        void selectBatteries();

        void selectMagnetometers();

        void selectMassMemory();

        void selectObc();

        void selectPcdu();

        void selectPropulsion();

        void selectRiu();

        void selectSband();

        void selectTropomiIcu();

        void selectXband();
    }

    /**
     * Creates the Sentinel-5 scene state.
     *
     * @param host The controller of the application state.
     */
    public Sentinel5Scene(SceneController host) {
        super();
        // Binding here sets controls before the first update() or tap reads it.
        setHost(host);
    }

    /**
     * Fetches the loaded models from the asset manager.
     *
     * @param input The list of models to fetch.
     */
    private void loadModels(List<String> input) {
        for (String name : input) {
            // The map key is the bare file name without modelDir, so models, the scene graph and
            // the pick list all use the names from the lists above.
            models.put(name, assets.get(modelDir + name, Model.class));
        }
    }

    /**
     * Queues a model list for loading in the asset manager.
     *
     * @param input The list of models to queue.
     */
    private void queueModels(List<String> input) {
        for (String name : input) {
            assets.load(modelDir + name, Model.class);
        }
    }


    // Starts the "Take 001" animation of every animated part that is in the scene graph.

    private void applyAnimations() {
        List<AnimationController> animations = new ArrayList<AnimationController>();
        List<String> tags = new ArrayList();

        // Only these nine parts are animated. They are all core models, so they are already in the
        // scene graph when this runs from the second update() pass.
        tags.addAll(Arrays.asList("i_sentinel5_part1_animation.g3db",
                "i_sentinel5_part2_animation.g3db",
                "i_sentinel5_part3_animation.g3db",
                "i_sentinel5_part4_animation.g3db",
                "i_sentinel5_part5_animation.g3db",
                "i_sentinel5_part6_animation.g3db",
                "i_sentinel5_solarwing1_animation.g3db",
                "i_sentinel5_solarwing2_animation.g3db",
                "i_sentinel5_solarwing3_animation.g3db"));

        for (String tag : tags) {
            // Parts absent from the scene graph get no animation, so the list may hold fewer than
            // nine entries or none.
            if (host.getModelObjects().containsKey(tag)) {
                SceneObject object = host.getModelObjects().get(tag);
                AnimationController animation = new AnimationController(object);
                animation.setAnimation("Take 001", 1);
                animations.add(animation);
            }
        }
        // The list is passed to the controller even when it is empty.
        host.setAnimations(animations);
    }

    /**
     * Signals to the asset manager to start loading resources for this scene
     */
    @Override
    void enter() {
        baseLoaded = extrasLoaded = false;

        // A fresh map on every entry. Until update() fills it again, every add path reports false
        // because no name is found.
        models = new HashMap<>();
        allNames = new ArrayList<>();
        // Only the seven static body parts and the ten _x markers can be picked. The animated
        // parts and the circle and text models are never tested, and on ties the later name here
        // wins.
        allNames.addAll(Arrays.asList(
                "c_sentinel5_main_gold_body.g3db",
                "c_sentinel5_metalic_objects.g3db",
                "c_sentinel5_radiant_cooler.g3db",
                "c_sentinel5_tropomi.g3db",
                "ce_sentinel5_antennas.g3db",
                "ce_sentinel5_star_trackers.g3db",
                "i_sentinel5_propulsion_body.g3db",

                "i_sentinel5_batteries_x.g3db",
                "i_sentinel5_magnetometers_x.g3db",
                "i_sentinel5_mass_memory_x.g3db",
                "i_sentinel5_obc_x.g3db",
                "i_sentinel5_pcdu_x.g3db",
                "i_sentinel5_propulsion_x.g3db",
                "i_sentinel5_riu_x.g3db",
                "i_sentinel5_sband_x.g3db",
                "i_sentinel5_tropomi_icu_x.g3db",
                "i_sentinel5_xband_x.g3db"
        ));

        // Each entry gets a new asset manager, and queuing on it starts right away.
        assets = new AssetManager();

        // Only the core models are queued here; the rest are queued once these are in the scene.
        queueModels(coreModels);
    }

    /**
     * Signals to the asset manager to release the scene resources.
     */
    @Override
    void exit() {
        if (assets != null) {
            // The assets are released on the calling GL thread, where their GL resources must be
            // freed.
            assets.dispose();
        }
    }

    /**
     * Function to allow control of asset manager from an external class.
     *
     * @return The instance of the asset manager this scene uses.
     */
    @Override
    AssetManager getAssets() {
        return assets;
    }

    /**
     * This function returns a new input processor which handles the touches on this scene.
     *
     * @return The scene input processor.
     */
    @Override
    InputProcessor getInputProcessor() {
        // A new handler on each call, so the press position and drag flag start fresh and are not
        // shared between handlers.
        return new TouchHandler();
    }

    /**
     * On the first call, fetches the core models, adds them to the scene graph and queues the other
     * models. On the next call, fetches those, adds the ones needed by the current display mode and
     * starts the animations.
     */
    @Override
    synchronized void update() {

        // First pass. The core models must be fetched into models before setCoreModels runs,
        // because it adds nothing and returns false if any core name is missing from the map.
        if (!baseLoaded) {
            loadModels(coreModels);
            baseLoaded = true;
            setCoreModels(true);

            // This scene has no size models, so only the instrument list is queued after the core
            // body is in the scene graph.
            queueModels(instrumentModels);

        } else if (!extrasLoaded) {
            // Second pass. The instrument list must be fetched before the switch, since
            // setCirclesVisible adds nothing unless every name is in models.
            loadModels(instrumentModels);

            // In DIMENSIONS mode setDimensionsVisible adds nothing here, so only the core body
            // shows. Any other mode also adds nothing.
            switch (controls.getDisplayMode()) {
                case DIMENSIONS:

                    setDimensionsVisible(true);

                    break;

                case COMPONENTS:

                    setCirclesVisible(true);

                    break;
            }
            // From here until the next enter() update() takes neither branch, so models are never
            // fetched twice and animations are started once.
            extrasLoaded = true;

            // Loading is done.
            controls.setLoading(false);

            // Runs last, after the first pass put the animated parts in the scene graph. If
            // setCoreModels returned false then, no animations start.
            applyAnimations();
        }
    }

    /**
     * Adds the instrument models to the scene graph or removes them from it.
     *
     * @param render True if the models must be visible, false otherwise.
     * @return True if the operation was performed, false otherwise.
     */
    @Override
    boolean setCirclesVisible(boolean render) {
        // The controller's map is the scene graph, keyed by file name; putting a name shows that
        // model and removing it hides it.
        ConcurrentHashMap<String, SceneObject> sceneObjects = host.getModelObjects();

        // We add all the models to the scene graph only if they are actually already loaded.
        if (render) {
            // All-or-nothing: nothing is added unless all thirty instrument models have been
            // fetched. Before the second update() this returns false.
            if (models == null) {
                return false;
            }
            for (String name : instrumentModels) {
                if (!models.containsKey(name)) {
                    return false;
                }
            }

            for (String name : instrumentModels) {
                // Names already present keep their existing instance, so repeated calls add no
                // duplicates.
                if (!sceneObjects.containsKey(name)) {
                    Model model = models.get(name);
                    SceneObject instance = new SceneObject(model, 0.03F);
                    // The ten _x markers get 5.0F as the second scale argument, where the core
                    // parts get 0.5F. toggleModels repeats this list, so the two must stay in
                    // step.
                    if (name.equals("i_sentinel5_batteries_x.g3db") ||
                            name.equals("i_sentinel5_magnetometers_x.g3db") ||
                            name.equals("i_sentinel5_mass_memory_x.g3db") ||
                            name.equals("i_sentinel5_obc_x.g3db") ||
                            name.equals("i_sentinel5_pcdu_x.g3db") ||
                            name.equals("i_sentinel5_propulsion_x.g3db") ||
                            name.equals("i_sentinel5_riu_x.g3db") ||
                            name.equals("i_sentinel5_sband_x.g3db") ||
                            name.equals("i_sentinel5_tropomi_icu_x.g3db") ||
                            name.equals("i_sentinel5_xband_x.g3db")) {
                        instance.setUniformScale(0.03F, 5.0F);
                    }
                    sceneObjects.put(name, instance);
                }
            }

        } else {
            // Removal does not need the models to be fetched. It returns true even if none of the
            // names were present.
            if (sceneObjects == null) {
                return false;
            }
            for (String name : instrumentModels) {
                sceneObjects.remove(name);
            }
        }

        return true;
    }

    /**
     * This scene has no dimension models, so there is nothing to add or remove.
     *
     * @param render True if the models must be visible, false otherwise.
     * @return Always true.
     */
    @Override
    boolean setDimensionsVisible(boolean render) {
        // There is nothing to add or remove; returning true reports success to callers in both
        // directions.
        return true;
    }

    /**
     * Binds this scene to its controller and to the controller's listener.
     *
     * @param host The controller of the application state.
     */
    public void setHost(SceneController host) {
        this.host = host;
        // controls is read from the host passed in, so it always belongs to the current host.
        controls = host.getSceneListener();
    }

    /**
     * This function adds or removes all the satellite components to the scene graph.
     *
     * @param state True if the components must be added to the scene graph, false otherwise.
     * @return True if the operation was performed, false otherwise.
     */
    boolean setCoreModels(boolean state) {

        // Called from update() right after the core models are fetched. It follows the same
        // all-or-nothing and skip-if-present rules as setCirclesVisible.
        ConcurrentHashMap<String, SceneObject> sceneObjects = host.getModelObjects();

        if (state) {
            if (models == null) {
                return false;
            }
            for (String name : coreModels) {
                if (!models.containsKey(name)) {
                    return false;
                }
            }

            for (String name : coreModels) {
                if (!sceneObjects.containsKey(name)) {
                    Model model = models.get(name);
                    SceneObject instance = new SceneObject(model, 0.03F);
                    // All sixteen core models, the animated ones included, get 0.5F as the second
                    // scale argument.
                    instance.setUniformScale(0.03F, 0.5F);
                    sceneObjects.put(name, instance);
                }
            }

        } else {
            if (sceneObjects == null) {
                return false;
            }

            for (String name : coreModels) {
                sceneObjects.remove(name);
            }
        }

        return true;
    }

    /**
     * Handler of user input; only touches are used.
     */
    private class TouchHandler implements InputProcessor {

        // The screen coordinates where the last touch is registered.
        private int downX, downY;

        // Set when a pointer other than the first one touched down.
        private boolean dragged;

        /**
         * Finds the model hit by the pick ray through the given screen point.
         *
         * @return The name of the model hit, or an empty string if no model is hit.
         */
        public String pickModelAt(int screenX, int screenY) {
            Ray ray = host.getCamera().getPickRay(screenX, screenY);
            Vector3 center = new Vector3();
            String picked = "";
            // A negative value means nothing has been hit yet, so the first hit is always taken.
            float closest = -1.0F;

            for (String name : allNames) {
                SceneObject instance = host.getModelObjects().get(name);
                // Models absent from the scene graph or without a hit box are skipped, so a hidden
                // marker cannot be picked.
                if (instance != null && instance.hitBox != null) {
                    float distance = ray.origin.dst2(instance.hitBox.getCenter(center));
                    // Skip models farther than the best one so far or not hit by the ray.
                    if (closest >= 0.0F && distance > closest || !Intersector.intersectRayBoundsFast(ray, instance.hitBox)) {
                        continue;
                    }
                    picked = name;
                    closest = distance;
                }
            }
            // Empty when nothing was hit; the caller checks this with TextUtils.isEmpty before
            // dispatching.
            return picked;
        }

        /**
         * Handles the release of a pointer. A short tap of the first pointer selects the model under it.
         *
         * @param screenX The touch x screen coordinate.
         * @param screenY The touch y screen coordinate.
         * @param pointer The id of the pointer which is released.
         * @param button  The button released.
         * @return Always false.
         */
        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            if (pointer == 0) {
                // A second pointer during the gesture sets dragged, so multi-finger gestures never
                // select.
                if (!dragged) {
                    double distance = Math.sqrt(Math.pow(screenX - downX, 2) + Math.pow(screenY - downY, 2));
                    // The travel between press and release, divided by host.getDensity(),
                    // must stay under 5 to count as a tap. For example, 6 px across and 8 px down
                    // is 10; with a divisor of 3 that gives about 3.3, which is a tap.
                    if (distance / host.getDensity() < 5) {
                        String selectedModel = pickModelAt(screenX, screenY);
                        if (debugEnabled) {
                            Log.i(logTag, "selected: " + selectedModel);
                        }
                        if (!TextUtils.isEmpty(selectedModel)) {
                            if (selectedModel.equals("i_sentinel5_batteries_x.g3db")) {
                                controls.selectBatteries();
                            } else if (selectedModel.equals("i_sentinel5_magnetometers_x.g3db")) {
                                controls.selectMagnetometers();
                            } else if (selectedModel.equals("i_sentinel5_mass_memory_x.g3db")) {
                                controls.selectMassMemory();
                            } else if (selectedModel.equals("i_sentinel5_obc_x.g3db")) {
                                controls.selectObc();
                            } else if (selectedModel.equals("i_sentinel5_pcdu_x.g3db")) {
                                controls.selectPcdu();
                            } else if (selectedModel.equals("i_sentinel5_propulsion_x.g3db")) {
                                controls.selectPropulsion();
                            } else if (selectedModel.equals("i_sentinel5_riu_x.g3db")) {
                                controls.selectRiu();
                            } else if (selectedModel.equals("i_sentinel5_sband_x.g3db")) {
                                controls.selectSband();
                            } else if (selectedModel.equals("i_sentinel5_tropomi_icu_x.g3db")) {
                                controls.selectTropomiIcu();
                            } else if (selectedModel.equals("i_sentinel5_xband_x.g3db")) {
                                controls.selectXband();
                            } else if (selectedModel.equals("c_sentinel5_main_gold_body.g3db") ||
                                    selectedModel.equals("c_sentinel5_metalic_objects.g3db") ||
                                    selectedModel.equals("c_sentinel5_radiant_cooler.g3db") ||
                                    selectedModel.equals("c_sentinel5_tropomi.g3db") ||
                                    selectedModel.equals("ce_sentinel5_antennas.g3db") ||
                                    selectedModel.equals("ce_sentinel5_star_trackers.g3db") ||
                                    selectedModel.equals("i_sentinel5_propulsion_body.g3db")) {
                                // Tapping any static body part shows or hides all thirty
                                // instrument models. The animated parts are not in allNames and
                                // never get here.
                                toggleModels(instrumentModels);
                            }
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Adds the listed models to the scene graph if any of them is missing, otherwise removes them.
         *
         * @param names The list of models to add or remove.
         */
        private void toggleModels(List<String> names) {
            ConcurrentHashMap<String, SceneObject> sceneObjects = host.getModelObjects();
            for (String name : names) {
                // If any listed model has not been fetched yet, the tap does nothing, so the group
                // is never shown in part.
                if (!models.containsKey(name)) {
                    return;
                }
            }

            // One missing name makes the group count as hidden, so a partly shown group is
            // completed rather than removed.
            boolean add = false;
            for (String name : names) {
                if (!sceneObjects.containsKey(name)) {
                    add = true;
                    break;
                }
            }

            if (add) {
                for (String name : names) {
                    if (!sceneObjects.containsKey(name)) {
                        Model model = models.get(name);
                        SceneObject instance = new SceneObject(model, 0.03F);
                        // Same marker list and 5.0F argument as in setCirclesVisible, so toggled
                        // markers match those added by display mode.
                        if (name.equals("i_sentinel5_batteries_x.g3db") ||
                                name.equals("i_sentinel5_magnetometers_x.g3db") ||
                                name.equals("i_sentinel5_mass_memory_x.g3db") ||
                                name.equals("i_sentinel5_obc_x.g3db") ||
                                name.equals("i_sentinel5_pcdu_x.g3db") ||
                                name.equals("i_sentinel5_propulsion_x.g3db") ||
                                name.equals("i_sentinel5_riu_x.g3db") ||
                                name.equals("i_sentinel5_sband_x.g3db") ||
                                name.equals("i_sentinel5_tropomi_icu_x.g3db") ||
                                name.equals("i_sentinel5_xband_x.g3db")) {
                            instance.setUniformScale(0.03F, 5.0F);
                        }
                        sceneObjects.put(name, instance);
                    }
                }
            } else {
                if (sceneObjects == null) {
                    return;
                }

                for (String name : names) {
                    sceneObjects.remove(name);
                }
            }
        }

        /**
         * Handles surface contact. Records where the first pointer touched down; any other pointer
         * marks the gesture as not being a tap.
         *
         * @param screenX Screen x contact coordinate.
         * @param screenY Screen y contact coordinate.
         * @param pointer Id of pointer making contact.
         * @param button  Button used.
         * @return Always false.
         */
        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            // Only the first pointer records the press position. A later pointer marks the gesture
            // as not a tap until the first pointer presses again.
            if (pointer == 0) {
                downX = screenX;
                downY = screenY;
                dragged = false;
            } else {
                dragged = true;
            }

            return false;
        }

        @Override
        public boolean keyTyped(char character) {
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
        public boolean mouseMoved(int screenX, int screenY) {
            return false;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            return false;
        }

        @Override
        public boolean keyUp(int keycode) {
            return false;
        }
    }
}
