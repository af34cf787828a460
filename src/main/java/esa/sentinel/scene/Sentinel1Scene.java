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
 *
 * Sentinel 1 full structure scene
 *
 */
public class Sentinel1Scene extends SceneState {
    private static final String TAG = "Sentinel1Scene";

    private static boolean DEBUG = SentinelApplication.isDebuggable();

    /**
     * The reference to the scene controller which holds the scene objects and camera.
     */
    private SceneController sceneController;

    /**
     * Listens to scene loading events and provides other parts of the application communication between the
     * controller and UI components
     */
    private SceneController.SceneListener sceneListener;

    /**
     * Asset manager which handles loading the different model files into memory.
     */
    private AssetManager assetManager;

    /**
     * List of model files which can be picked by a tap
     */
    private List<String> pickableFiles;

    /**
     * Hash map holding references to models in memory which can be created as model instances
     * when needed.
     */
    private HashMap<String, Model> loadedModels;

    /**
     * The path to the model files
     */
    private String basePath = "model/sentinel1int/";

    /**
     * The main model file list which essentially makeup the sentinel spacecraft.
     */
    private List<String> mainModelFiles = Arrays.asList("s1_csar_animation.g3db", "s1_platform.g3db",
            "s1_solar_panels.g3db", "s1_csar_main.g3db", "s1_metal_csar.g3db" );

    /**
     * Queued only after the main models are taken from the asset manager, so the circles arrive in
     * a second loading phase.
     */
    private List<String> circleModelFiles = Arrays.asList("s1_csar_circle.g3db", "s1_csar_circle_x.g3db");
    /**
     * Same files as circleModelFiles; a tap on any main model toggles these together.
     */
    private List<String> circleSelectFiles = Arrays.asList("s1_csar_circle.g3db", "s1_csar_circle_x.g3db");

    /**
     * The update() phases run in order: main models first, then circles. enter() clears both
     * flags; update() only sets them.
     */
    private boolean mainLoaded;
    private boolean extrasLoaded;

    /**
     * The controller's listener is read now, so setListener must be called on the controller
     * before this scene is built.
     */
    public Sentinel1Scene(SceneController sceneController) {
        setController(sceneController);
    }

    /**
     * Builds the model instances from the core model files and saves them into a hash map for easy access.
     *
     * @param modelFileNames The list of model files to load
     */
    private void loadModels(List<String> modelFileNames) {
        for(String name : modelFileNames) {
            // Precondition: the files were queued with the same basePath and have finished
            // loading.
            loadedModels.put(name, assetManager.get(basePath + name, Model.class));
        }
    }

    private void queueModels(List<String> modelFileNames) {
        for(String name : modelFileNames) {
            assetManager.load(basePath + name, Model.class);
        }
    }

    private void addAnimations() {
        List<AnimationController> animations = new ArrayList<>();
        List<String> animated = new ArrayList<>();
        // This model is in the scene map only after toggleMainModels has run; if it is missing, no
        // animation is added.
        animated.add("s1_csar_animation.g3db");

        for (String animatedModel : animated) {
            if (sceneController.getModelObjects().containsKey(animatedModel)) {
                SceneObject object = sceneController.getModelObjects().get(animatedModel);
                AnimationController controller = new AnimationController(object);
                controller.setAnimation("Take 001", 1);
                animations.add(controller);
            }
        }

        // Replaces the contents of the controller's animation list.
        sceneController.setAnimations(animations);
    }

    @Override
    void enter() {
        mainLoaded = extrasLoaded = false;
        loadedModels = new HashMap<>();

        pickableFiles = new ArrayList<>();
        pickableFiles.addAll(mainModelFiles);
        // The pickable files are the main models and circle_x. The plain circle is left out, and
        // its object gets no hit box either.
        pickableFiles.addAll(Arrays.asList("s1_csar_circle_x.g3db"));

        // A fresh manager is made on each enter(); exit() disposes it.
        assetManager = new AssetManager();
        queueModels(mainModelFiles);
    }

    @Override
    void exit() {
        // release the asset manager
        if (assetManager != null) {
            // Disposed on the calling GL thread, where the models' GL resources must be freed;
            // getAssets() still returns the same reference afterward.
            assetManager.dispose();
        }
    }

    @Override
    AssetManager getAssets() {
        return assetManager;
    }

    @Override
    InputProcessor getInputProcessor() {
        // A new picker is made on every call, so tap state is never shared between multiplexers.
        return new ModelPicker();
    }

    /**
     * The controller calls this only once the assets report update() true. The first call takes and
     * shows the main models and queues the circles; the next such call takes the circles; later
     * calls do nothing.
     */
    @Override
    synchronized void update() {
        // Finish up the loading of the models on the GL thread

        if(!mainLoaded) {
            loadModels(mainModelFiles);
            mainLoaded = true;
            toggleMainModels(true);
            queueModels(circleModelFiles);
        } else if(!extrasLoaded) {
            loadModels(circleModelFiles);

            // Only COMPONENTS shows the circles on load; other modes leave them hidden.
            switch (sceneListener.getDisplayMode()) {
                case DIMENSIONS:
                    setDimensionsVisible(true);
                    break;
                case COMPONENTS:
                    setCirclesVisible(true);
                    break;
            }

            extrasLoaded = true;
            // The loading indicator clears only after both phases have finished.
            sceneListener.setLoading(false);
            // Must follow toggleMainModels, which put the animated model into the scene map.
            addAnimations();
        }
    }

    @Override
    boolean setCirclesVisible(boolean visible) {
        // Refused with false until the circles are loaded. Showing them again keeps the existing
        // objects.
        ConcurrentHashMap<String, SceneObject> sceneObjects = sceneController.getModelObjects();

        if(visible) {
            if(loadedModels != null) {
                for(String name : circleModelFiles) {
                    if(!loadedModels.containsKey(name)) {
                        // models not loaded to memory as yet
                        return false;
                    }
                }

                for(String name : circleModelFiles) {
                    if(!sceneObjects.containsKey(name)) {
                        // models not loaded into render queue as yet
                        Model model = loadedModels.get(name);
                        SceneObject object = new SceneObject(model, 0.03f);
                        // Only circle_x gets a hit box, with multiplier 5 on every side; the plain
                        // circle's hit box stays null, so picking skips it.
                        if(name.equals("s1_csar_circle_x.g3db")) {
                            object.setUniformScale(0.03f, 5);
                        }

                        sceneObjects.put(name, object);
                    }
                }
            } else {
                return false;
            }
        } else {
            if(sceneObjects != null) {
                for(String name : circleModelFiles) {
                    sceneObjects.remove(name);
                }
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    boolean setDimensionsVisible(boolean visible) {
        // Always true, so this scene never refuses a circle change.
        return true;
    }

    public void setController(SceneController sceneController) {
        this.sceneController = sceneController;
        sceneListener = this.sceneController.getSceneListener();
    }

    /**
     * Follows the same pattern as setCirclesVisible, applied to the main models; every main model
     * gets a hit box.
     */
    boolean toggleMainModels(boolean visible) {
        ConcurrentHashMap<String, SceneObject> sceneObjects = sceneController.getModelObjects();

        if(visible) {
            if(loadedModels != null) {
                for(String name : mainModelFiles) {
                    if(!loadedModels.containsKey(name)) {
                        // models not loaded to memory as yet
                        return false;
                    }
                }

                for(String name : mainModelFiles) {
                    if(!sceneObjects.containsKey(name)) {
                        // models not loaded into render queue as yet
                        Model model = loadedModels.get(name);
                        SceneObject object = new SceneObject(model, 0.03f);
                        if(name.equals("s1_platform.g3db")) {
                            // The platform's two y multipliers differ (0.36 and 0.51), so its box
                            // is not centred on y; the other sides use 0.5.
                            object.updateHitBox(0.03f, 0.5f, 0.36f, 0.5f,0.5f, 0.51f, 0.5f);
                        } else {
                            object.setUniformScale(0.03f, 0.5f);
                        }

                        sceneObjects.put(name, object);
                    }
                }
            } else {
                return false;
            }
        } else {
            if(sceneObjects != null) {
                for(String name : mainModelFiles) {
                    sceneObjects.remove(name);
                }
            } else {
                return false;
            }
        }

        return true;
    }

    public interface SceneSelectListener {
        void selectCsar2();
    }

    private class ModelPicker implements InputProcessor {

        private int pressX;
        private int pressY;
        private boolean dragging;

        @Override
        public boolean keyUp(int keycode) {
            return false;
        }

        @Override
        public boolean scrolled(float amountX, float amountY) {
            return false;
        }

        @Override
        public boolean keyTyped(char character) {
            return false;
        }

        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            // Only pointer 0 starts a tap. Any other pointer marks the gesture as a drag, so it
            // never picks.
            if(pointer == 0) {
                pressX = screenX;
                pressY = screenY;
                dragging = false;
            } else {
                dragging = true;
            }
            return false;
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {

            if(pointer == 0 && !dragging) {
                // Movement is divided by density so the threshold of 5 is in density-independent
                // pixels. Example: density 2 and an 8-pixel move give 4, which still counts as a
                // tap.
                double moved = Math.sqrt(Math.pow(screenX - pressX, 2) + Math.pow(screenY - pressY, 2)) / sceneController.getDensity();

                if (moved < 5) {
                    String name = pickModelAt(screenX, screenY);
                    if(DEBUG)
                        Log.i(TAG, "selected: " + name);

                    // An empty name means no hit box was hit.
                    if (!TextUtils.isEmpty(name)) {
                        if(name.equals("s1_csar_circle_x.g3db")) {
                            sceneListener.selectCsar2();
                        } else if(name.equals("s1_csar_animation.g3db") ||
                                name.equals("s1_platform.g3db") ||
                                name.equals("s1_solar_panels.g3db") ||
                                name.equals("s1_csar_main.g3db") ||
                                name.equals("s1_metal_csar.g3db") ) {
                            // Tapping any main model toggles both circles together.
                            toggleModels(circleSelectFiles);
                        }
                    }
                }
            }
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

        private void toggleModels(List<String> list) {
            ConcurrentHashMap<String, SceneObject> sceneObjects = sceneController.getModelObjects();

            for(String name : list) {
                // If any file is not loaded yet, the tap does nothing.
                if (!loadedModels.containsKey(name)) {
                    return;
                }
            }

            boolean missing = false;
            for (String name : list) {
                if (!sceneObjects.containsKey(name)) {
                    missing = true;
                    break;
                }
            }

            // If any circle is absent, the absent ones are added so that all show; only when all
            // are present are they removed.
            if (missing) {
                for (String name : list) {
                    if (!sceneObjects.containsKey(name)) {
                        // models not loaded into render queue as yet
                        Model model = loadedModels.get(name);
                        SceneObject object = new SceneObject(model, 0.03f);
                        if(name.equals("s1_csar_circle_x.g3db")) {
                            object.setUniformScale(0.03f, 5);
                        }
                        sceneObjects.put(name, object);
                    }
                }
            } else {
                if (sceneObjects != null) {
                    for (String name : list) {
                        sceneObjects.remove(name);
                    }
                } else {
                    return;
                }
            }
        }

            @Override
            public boolean keyDown(int keycode) {
                return false;
            }

            public String pickModelAt (int screenX, int screenY){
                Ray ray = sceneController.getCamera().getPickRay(screenX, screenY);
                // -1 marks that nothing has been hit yet.
                float closest = -1;
                String selected = "";
                Vector3 center = new Vector3();

                // Only objects that are in both pickableFiles and the scene map, and that have a hit
                // box, can be picked.
                for (String name : pickableFiles) {
                    SceneObject instance = sceneController.getModelObjects().get(name);

                    if (instance != null && instance.hitBox != null) {
                        float distance = ray.origin.dst2(instance.hitBox.getCenter(center));
                        // Because of <=, the later file in pickableFiles wins at equal distance.
                        if ((closest < 0f || distance <= closest) && Intersector.intersectRayBoundsFast(ray, instance.hitBox)) {
                            closest = distance;
                            selected = name;
                        }
                    }
                }

                return selected;
            }
        }
}
