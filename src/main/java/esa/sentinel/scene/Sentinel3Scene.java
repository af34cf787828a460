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
 * This class implements the satellite visualizing state for Sentinel-3. It lists all the models which comprise the
 * satellite model and manages their loading and display. It also handles taps on the models.
 */
public class Sentinel3Scene extends SceneState {

    // The object which acts as master controller for this scene setting.
    private SceneController host;

    // The directory in which all the models constituting the satellite are stored.
    private String modelDir = "model/sentinel3/";

    // The models which are always drawn.
    private List<String> coreModels = Arrays.asList(
            "sentinel3_main.g3db");

    // Model used when instruments are selected.
    private List<String> instrumentModels = Arrays.asList(
            "sentinel3_mwr_name.g3db",
            "sentinel3_olci_name.g3db",
            "sentinel3_slstr_name.g3db",
            "sentinel3_sral_name.g3db",
            "sentinel3_mwr_name_x.g3db",
            "sentinel3_olci_name_x.g3db",
            "sentinel3_slstr_name_x.g3db",
            "sentinel3_sral_name_x.g3db");

    // Model used when the satellite dimensions are shown.
    private List<String> sizeModels = Arrays.asList("sentinel3_main_size.g3db");

    // Models added or removed together when the main body is tapped.
    private List<String> bodyTapModels = Arrays.asList(
            "sentinel3_mwr_name.g3db",
            "sentinel3_olci_name.g3db",
            "sentinel3_slstr_name.g3db",
            "sentinel3_sral_name.g3db",
            "sentinel3_mwr_name_x.g3db",
            "sentinel3_olci_name_x.g3db",
            "sentinel3_slstr_name_x.g3db",
            "sentinel3_sral_name_x.g3db",
            "sentinel3_main_size.g3db");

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

    private static final String logTag = "Sentinel3Scene";
    /**
     * Read once when the class is loaded; selection logging in the touch handler only happens when
     * it is true.
     */
    private static boolean debugEnabled = SentinelApplication.isDebuggable();

    /**
     * This interface provides function prototypes other classes must implement if they want to be
     * notified of events generated in this class/state of the application.
     */
    public interface Sentinel3Callbacks {

        // Called when the MWR marker is selected.
        void selectMwr2();

        // Called when the SRAL marker is selected.
        void selectSral2();

        // Called when the SLSTR marker is selected.
        void selectSlstr2();

        // Called when the OLCI marker is selected.
        void selectOlci2();
    }

    /**
     * Creates the Sentinel-3 scene state.
     *
     * @param host The controller of the application state.
     */
    public Sentinel3Scene(SceneController host) {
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
        for(String name: input) {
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
        for(String name: input) {
            assets.load(modelDir + name, Model.class);
        }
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
        allNames.addAll(coreModels);
        // Only the main body and the four _x markers can be picked; pickModelAt never tests the
        // name and size models. On ties the later name in this list wins, so the order matters.
        allNames.addAll(Arrays.asList(
                "sentinel3_mwr_name_x.g3db",
                "sentinel3_olci_name_x.g3db",
                "sentinel3_slstr_name_x.g3db",
                "sentinel3_sral_name_x.g3db"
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
     * models. On the next call, fetches those and adds the ones needed by the current display mode.
     */
    @Override
    synchronized void update() {

        // First pass. The core models must be fetched into models before setCoreModels runs,
        // because it adds nothing and returns false if any core name is missing from the map.
        if(!baseLoaded) {
            loadModels(coreModels);
            baseLoaded = true;
            setCoreModels(true);

            // The instrument and size models are queued only after the core body is in the scene
            // graph, so the body can show before the rest is loaded.
            queueModels(instrumentModels);
            queueModels(sizeModels);

        } else if(!extrasLoaded) {
            // Second pass. Both lists must be fetched before the switch, since setDimensionsVisible
            // and setCirclesVisible add nothing unless every name in their list is in models.
            loadModels(instrumentModels);
            loadModels(sizeModels);

            // Only the overlay for the current mode is added, and the other waits for a tap. Any
            // other mode adds neither.
            switch(controls.getDisplayMode()) {
                case DIMENSIONS:

                    setDimensionsVisible(true);

                    break;

                case COMPONENTS:

                    setCirclesVisible(true);

                    break;
            }
            // From here on update() takes neither branch, so models are never fetched twice.
            extrasLoaded = true;

            // Loading is done.
            controls.setLoading(false);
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
        if(render) {
            // All-or-nothing: nothing is added unless every instrument model has been fetched. For
            // example, before the second update() the map holds only sentinel3_main.g3db and this
            // returns false.
            if(models == null) {
                return false;
            }
            for(String name: instrumentModels) {
                if(!models.containsKey(name)) {
                    return false;
                }
            }

            for(String name: instrumentModels) {
                // Names already present keep their existing instance, so repeated calls add no
                // duplicates.
                if(!sceneObjects.containsKey(name)) {
                    Model model = models.get(name);
                    SceneObject instance = new SceneObject(model, 0.03F);
                    // The four _x markers get 5.0F as the second scale argument, where the core
                    // body gets 0.5F. toggleModels applies the same rule, so the two must stay in
                    // step.
                    if (name.equals("sentinel3_mwr_name_x.g3db") ||
                            name.equals("sentinel3_olci_name_x.g3db") ||
                            name.equals("sentinel3_slstr_name_x.g3db") ||
                            name.equals("sentinel3_sral_name_x.g3db")) {
                        instance.setUniformScale(0.03F, 5.0F);
                    }
                    sceneObjects.put(name, instance);
                }
            }

        } else {
            // Removal does not need the models to be fetched. It returns true even if none of the
            // names were present.
            if(sceneObjects == null) {
                return false;
            }
            for(String name: instrumentModels) {
                sceneObjects.remove(name);
            }
        }

        return true;
    }

    /**
     * Adds the dimension models to the scene graph or removes them from it.
     *
     * @param render True if the models must be visible, false otherwise.
     * @return True if the operation was performed, false otherwise.
     */
    @Override
    boolean setDimensionsVisible(boolean render) {
        // Same rules as setCirclesVisible: all size models fetched or nothing added, and names
        // already present are skipped.
        ConcurrentHashMap<String, SceneObject> sceneObjects = host.getModelObjects();

        // We add all the models to the scene graph only if they are actually already loaded.
        if(render) {
            if(models == null) {
                return false;
            }
            for(String name: sizeModels) {
                if(!models.containsKey(name)) {
                    return false;
                }
            }

            for(String name: sizeModels) {
                if(!sceneObjects.containsKey(name)) {
                    Model model = models.get(name);
                    // Size models keep the constructor's settings; unlike the body and the _x
                    // markers, no setUniformScale call follows.
                    sceneObjects.put(name, new SceneObject(model, 0.03F));
                }
            }

        } else {
            if(sceneObjects == null) {
                return false;
            }
            for(String name: sizeModels) {
                sceneObjects.remove(name);
            }
        }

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

        if(state) {
            if(models == null) {
                return false;
            }
            for(String name: coreModels) {
                if(!models.containsKey(name)) {
                    return false;
                }
            }

            for(String name: coreModels) {
                if(!sceneObjects.containsKey(name)) {
                    Model model = models.get(name);
                    SceneObject instance = new SceneObject(model, 0.03F);
                    // Every core model gets 0.5F as the second scale argument, against 5.0F for
                    // the _x markers.
                    instance.setUniformScale(0.03F, 0.5F);
                    sceneObjects.put(name, instance);
                }
            }

        } else {
            if(sceneObjects == null) {
                return false;
            }

            for(String name: coreModels) {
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

            for (String name: allNames) {
                // Models absent from the scene graph or without a hit box are skipped, so a hidden
                // marker cannot be picked.
                SceneObject instance = host.getModelObjects().get(name);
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
            if(pointer == 0) {
                // A second pointer during the gesture sets dragged, so multi-finger gestures never
                // select.
                if(!dragged) {
                    double distance = Math.sqrt(Math.pow(screenX - downX, 2) + Math.pow(screenY - downY, 2));
                    // The travel between press and release, divided by host.getDensity(),
                    // must stay under 5 to count as a tap. For example, 3 px across and 4 px down
                    // is 5; with a divisor of 2 that gives 2.5, which is a tap.
                    if(distance / host.getDensity() < 5) {
                        String selectedModel = pickModelAt(screenX, screenY);
                        if(debugEnabled) {
                            Log.i(logTag, "selected: " + selectedModel);
                        }
                        if (!TextUtils.isEmpty(selectedModel)) {
                            if (selectedModel.equals("sentinel3_mwr_name_x.g3db")) {
                                controls.selectMwr2();
                            } else if (selectedModel.equals("sentinel3_olci_name_x.g3db")) {
                                controls.selectOlci2();
                            } else if (selectedModel.equals("sentinel3_slstr_name_x.g3db")) {
                                controls.selectSlstr2();
                            } else if (selectedModel.equals("sentinel3_sral_name_x.g3db")) {
                                controls.selectSral2();
                            } else if (selectedModel.equals("sentinel3_main.g3db")) {
                                // Tapping the body shows or hides the instrument names, the
                                // markers and the size model as one group.
                                toggleModels(bodyTapModels);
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
            for (String name: names) {
                // If any listed model has not been fetched yet, the tap does nothing, so the group
                // is never shown in part.
                if (!models.containsKey(name)) {
                    return;
                }
            }

            // One missing name makes the group count as hidden, so a partly shown group is
            // completed rather than removed. For example, if only the size model is shown, the tap
            // adds the eight instrument models.
            boolean add = false;
            for (String name: names) {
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
                        if (name.equals("sentinel3_mwr_name_x.g3db") ||
                                name.equals("sentinel3_olci_name_x.g3db") ||
                                name.equals("sentinel3_slstr_name_x.g3db") ||
                                name.equals("sentinel3_sral_name_x.g3db")) {
                            instance.setUniformScale(0.03F, 5.0F);
                        }
                        sceneObjects.put(name, instance);
                    }
                }
            } else {
                if(sceneObjects == null) {
                    return;
                }

                for(String name: names) {
                    sceneObjects.remove(name);
                }
            }
        }

        /**
         * Handles surface contact. Records where the first pointer touched down; any other pointer
         * marks the gesture as not being a tap.
         *
         * @param screenX       Screen x contact coordinate.
         * @param screenY       Screen y contact coordinate.
         * @param pointer       Id of pointer making contact.
         * @param button        Button used.
         * @return Always false.
         */
        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            // Only the first pointer records the press position. A later pointer marks the gesture
            // as not a tap until the first pointer presses again.
            if(pointer == 0) {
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
