package esa.sentinel.scene;

import android.content.Context;
import android.util.Log;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.g3d.utils.CameraInputController;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;

import esa.sentinel.SentinelApplication;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.fragments.tabs.ModelFragment;
import esa.sentinel.util.Spacecrafts;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * libGDX scene controller.
 */
public class SceneController implements ApplicationListener {
    private static final String TAG = "SceneController";

    /**
     * <code>true</code> if debug is enabled which enables debug logging and debug rendering
     */
    private static boolean DEBUG = SentinelApplication.isDebuggable();

    /**
     * The colour of the global ambient lighting
     */
    private static final Color ambientColor = new Color(0.9f, 0.9f, 0.9f, 1f);

    /**
     * The model batch to render the scene models
     */
    private ModelBatch modelBatch;

    /**
     * The loaded sphere model
     */
    private Model sphereModel;

    /**
     * The file name of the sphere model
     */
    private String modelName = "sphere_black_tran90.g3db";

    /**
     * The model object representing the sphere model
     */
    private SceneObject sceneModel;

    /**
     * Light positions
     */
    private float lightRange = 20f;
    /**
     * Computed once from lightRange when the object is built; changing lightRange later does not
     * update it.
     */
    private float lightRangeNegative = -lightRange;
    /**
     * Each ring adds six lights, so a count of 1 gives six point lights.
     */
    private int lightCount = 1;

    /**
     * The scene rendering environment
     */
    private Environment environment;

    /**
     * The main camera for the scene
     */
    private PerspectiveCamera camera;

    /**
     * The asset manager for loading 3D models
     */
    private AssetManager assetManager;

    /**
     * The current state of the scene, this represents the sentinel spacecraft model being loaded.
     */
    private SceneState state;

    /**
     * The current spacecraft scene type
     */
    private int sceneType;

    /**
     * A map of the scene objects which are to be displayed.
     * The map key is the model file name while the value is the {@link SceneObject}.
     */
    private ConcurrentHashMap<String, SceneObject> modelObjects;

    /**
     * The single animation instances for each animated SceneObject in the scene
     */
    private List<AnimationController> animations;

    /**
     * <code>true</code> if the model needs to be loaded
     */
    private boolean needsLoad;

    /**
     * <code>true</code> if this class has been initialised
     */
    private boolean initialized;

    /**
     * Camera and input controller
     */
    private CameraController cameraController;
    /**
     * Rebuilt by setupCamera and refilled by switchScene; the scene state's processor is
     * always added ahead of the camera controller.
     */
    private InputMultiplexer inputMultiplexer;

    /**
     * Listens to scene loading events and provides other parts of the application communication between the
     * controller and UI components
     */
    private SceneListener listener;
    /**
     * The current display density is used to scale touch input
     */
    private float density;
    private Context context;
    private ShapeRenderer shapeRenderer;
    private List<ModelInstance> lightMarkers;

    /**
     * Constructor
     *
     * @param parent the context used to read the display density
     */
    public SceneController(Context parent) {
        context = parent;
        // Density scales the camera controller's translateUnits and turns the tap-movement threshold in
        // Sentinel1Scene into density-independent pixels.
        density = context.getResources().getDisplayMetrics().density;

        // set the default scene type
        if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel1B) || AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel1A)) {
            sceneType = 1;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel2B) || AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel2A)) {
            sceneType = 2;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel3B) || AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel3A)) {
            sceneType = 3;
        } else if (AcquisitionTabFragment.selectedSpacecraft.equals(Spacecrafts.sentinel5P)) {
            sceneType = 4;
        } else {
            sceneType = 1;
        }
    }

    /**
     * Switches the currently loaded scene state to the specified sentinel scene.
     * The user interaction is also enabled with the new scene.
     *
     * @param scene the new model to load
     */
    private void switchScene(final int scene) {
        // Posted so the switch runs later on the libGDX render thread, not inside the caller; the
        // state stays unchanged until then.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (state != null) {
                    // Leaving a state rebuilds the camera and input, so the view resets with every
                    // switch.
                    setupCamera();
                    // clear any current model instances before switching scenes
                    modelObjects.clear();
                    if (animations != null && !animations.isEmpty()) {
                        animations.clear();
                    }
                }

                if (state != null) {
                    // dispose of the current scene state
                    state.exit();
                }

                // Scene numbers 1 to 8 each map to one state class.
                switch (scene) {
                    case 1:
                        state = new Sentinel1Loader(SceneController.this);
                        break;
                    case 2:
                        state = new Sentinel2Loader(SceneController.this);
                        break;
                    case 3:
                        state = new Sentinel3Scene(SceneController.this);
                        break;
                    case 4:
                        state = new SentinelModelManager(SceneController.this);
                        break;
                    case 5:
                        state = new Sentinel1Scene(SceneController.this);
                        break;
                    case 6:
                        state =  new Sentinel2IntLoader(SceneController.this);
                        break;
                    case 7:
                        state = new Sentinel3Loader(SceneController.this);
                        break;
                    case 8:
                        state = new Sentinel5Scene(SceneController.this);
                        break;

                }

                // enter into the new scene state
                state.enter();
                // update the input multiplexer to include input for the new scene state
                inputMultiplexer.clear();
                // The camera controller goes last, after the state's processor, matching
                // setupCamera.
                inputMultiplexer.addProcessor(state.getInputProcessor());
                inputMultiplexer.addProcessor(cameraController);
            }
        });
    }

    /**
     * Creates a number of lights around the centre item
     */
    private void createLights(Environment env) {
        // Ring i puts four lights on the x/z diagonals and two on the y axis. With range 20 and i
        // = 1 that gives (±20, 0, ±20) in all four sign pairs, plus (0, -20, 0) and (0, 20, 0).
        List<Vector3> lightPositions = new ArrayList<>();
        for (int i = 1; i <= lightCount; i++) {
            lightPositions.add(new Vector3(i * lightRange, 0, i * lightRange));
            lightPositions.add(new Vector3(i * lightRangeNegative, 0, i * lightRangeNegative));

            lightPositions.add(new Vector3(i * lightRangeNegative, 0, i * lightRange));
            lightPositions.add(new Vector3(i * lightRange, 0, i * lightRangeNegative));

            lightPositions.add(new Vector3(0, i * lightRangeNegative, 0));
            lightPositions.add(new Vector3(0, i * lightRange, 0));
        }

        Model lightModel = null;
        if(DEBUG) {
            assetManager.finishLoadingAsset("model/light_source_sphere.g3db");
            lightModel = assetManager.get("model/light_source_sphere.g3db", Model.class);
        }

        for (Vector3 position : lightPositions) {
            // create a point light at each position
            PointLight light = new PointLight().set(ambientColor, position, 150f);
            // add the point light to the scene's environment
            env.add(light);

            if(DEBUG) {
                ModelInstance marker = new ModelInstance(lightModel);
                marker.transform.setTranslation(position);
                marker.transform.scale(0.03f, 0.03f, 0.03f);
                lightMarkers.add(marker);
            }
        }
    }

    /**
     * Draws the hit boxes of the scene objects
     */
    private void drawHitBoxes(PerspectiveCamera cam) {
        shapeRenderer.setProjectionMatrix(cam.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        // Colours cycle by count % 4 starting from 1, so boxes get green, blue, yellow, red and then repeat.
        // Objects without a hit box do not advance the cycle.
        int count = 1;
        for (SceneObject object : modelObjects.values()) {
            if (object.hitBox != null) {
                int color = count % 4;
                if (color == 0) {
                    shapeRenderer.setColor(Color.RED);
                } else if (color == 1) {
                    shapeRenderer.setColor(Color.GREEN);
                } else if (color == 2) {
                    shapeRenderer.setColor(Color.BLUE);
                } else if (color == 3) {
                    shapeRenderer.setColor(Color.YELLOW);
                }
                count++;

                // The corner is offset by half of width, height and depth, subtracted on x and y but added on
                // z. Example: getCenterX() 0 and getWidth() 2 start the box at x = -1 with width 2.
                shapeRenderer.box(object.hitBox.getCenterX() - (object.hitBox.getWidth() * 0.5f), object.hitBox.getCenterY() - (object.hitBox.getHeight() * 0.5f), object.hitBox.getCenterZ() + (object.hitBox.getDepth() * 0.5f), object.hitBox.getWidth(), object.hitBox.getHeight(), object.hitBox.getDepth());
            }
        }
        shapeRenderer.end();
    }

    /**
     * Creates the camera and its controller and routes input to the current scene state and the camera controller
     */
    private void setupCamera() {
        // A new camera and controller are made on every call, so create(), resume() and each scene switch
        // reset the view.
        camera = new PerspectiveCamera(67, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(0, 0, 45);
        camera.lookAt(0, 0, 0);
        camera.near = 1f;
        camera.far = 300f;

        camera.update();

        cameraController = new CameraController(camera);
        inputMultiplexer = new InputMultiplexer();
        // The state is null during first initialisation, when only the camera controller takes
        // input.
        if (state != null) {
            inputMultiplexer.addProcessor(state.getInputProcessor());
        }
        inputMultiplexer.addProcessor(cameraController);

        // This replaces whatever processor libGDX held, including any previous multiplexer.
        Gdx.input.setInputProcessor(inputMultiplexer);
    }

    public boolean setDimensionsVisible(boolean visible) {
        if (state != null) {
            return state.setDimensionsVisible(visible);
        }

        // With no state yet, circle changes are refused.
        return false;
    }

    @Override
    public void dispose() {
        if (DEBUG)
            Log.i(TAG, "dispose()");

        // Assumes create() has run, since modelBatch and assetManager are created only there.
        modelBatch.dispose();
        // The asset manager disposes the models it loaded, the sphere among them.
        assetManager.dispose();
        if (DEBUG) {
            shapeRenderer.dispose();
        }
        if (state != null) {
            // The state releases its own assets.
            state.exit();
        }
    }

    @Override
    public void pause() {
        if (DEBUG)
            Log.i(TAG, "pause()");
    }

    @Override
    public void resume() {
        if (DEBUG)
            Log.i(TAG, "resume()");
        // Rebuilds the camera and input and clears the loading indicator; the listener must
        // already be set.
        setupCamera();
        listener.setLoading(false);
    }

    @Override
    public void create() {
        if (DEBUG)
            Log.i(TAG, "PRE_create()");
        // Setup runs only once; later calls just show the loading indicator again. setListener
        // must come before the first call, because the listener is used unguarded below.
        if (!initialized) {
            if (DEBUG)
                Log.i(TAG, "create()");
            initialized = true;
            // initialize the model instances list
            modelObjects = new ConcurrentHashMap<>();
            animations = new ArrayList<>();

            assetManager = new AssetManager();
            if(DEBUG) {
                shapeRenderer = new ShapeRenderer();
                lightMarkers = new ArrayList<>();
                assetManager.load("model/light_source_sphere.g3db", Model.class);
            }

            // Create the model batch
            modelBatch = new ModelBatch();

            // set the shading and lighting for the scene
            environment = new Environment();
            environment.set(new ColorAttribute(ColorAttribute.AmbientLight, ambientColor));
            // create the scene lights
            createLights(environment);

            // Load the sphere model
            setupCamera();
            assetManager.load("model/" + modelName, Model.class);
            // Tells render() to take the sphere from the asset manager once update() reports true.
            needsLoad = true;
        }

        listener.setLoading(true);
    }

    @Override
    public void resize(int width, int height) {
        if (DEBUG)
            Log.i(TAG, "resize()");
        // reset the camera when the phone orientation has been changed
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        camera.update();
    }

    @Override
    public void render() {

        // If the asset manager has finished loading models then create a new SceneObject
        if (needsLoad && assetManager.update()) {
            sphereModel = assetManager.get("model/" + modelName, Model.class);
            sceneModel = new SceneObject(sphereModel, 0.05f);
            needsLoad = false;
        } else {
            if (state == null) {
                // Switch to the scene if there isn't one currently running
                switchScene(sceneType);
            } else if (state.getAssets().update()) {
                // Update the scene state since the assets have now loaded
                state.update();
            }
        }

        // clear the screen
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // Update the camera
        cameraController.update();

        modelBatch.begin(camera);
        // Render the visible scene objects
        modelBatch.render(modelObjects.values(), environment);

        // render the sphere model
        if (sceneModel != null) {
            // The sphere is drawn without the scene environment.
            modelBatch.render(sceneModel);
        }

        modelBatch.end();

        if (animations != null && !animations.isEmpty()) {
            for (AnimationController anim : animations) {
                anim.update(Gdx.graphics.getDeltaTime());
            }
        }

        // lightMarkers and shapeRenderer exist only when DEBUG is set.
        if(DEBUG) {
            drawHitBoxes(camera);

            modelBatch.begin(camera);
            modelBatch.render(lightMarkers, environment);
            modelBatch.end();
        }
    }

    public PerspectiveCamera getCamera() {
        return camera;
    }

    /**
     * Returns the live map; scene states put objects into it and remove them directly.
     */
    public ConcurrentHashMap<String, SceneObject> getModelObjects() {
        return modelObjects;
    }

    public SceneListener getSceneListener() {
        return listener;
    }

    public float getDensity() {
        return density;
    }

    public int getSceneType() {
        return sceneType;
    }

    /**
     * Requires create() to have created the list. Elements are copied in, so the caller's list stays
     * separate.
     */
    public void setAnimations(List<AnimationController> animations) {
        if (this.animations != null && !this.animations.isEmpty()) {
            this.animations.clear();
        }
        this.animations.addAll(animations);
    }

    /**
     * Changes the current model being displayed in the scene and shown the models loading progress
     * via the progress drawer fragment.
     *
     * @param model generic reference to the spacecraft design index
     */
    @SuppressWarnings("WeakerAccess")
    public void setSceneType(final int model) {
        // Requesting the same type does nothing: no reload and no loading indicator.
        if (model != sceneType) {
            sceneType = model;

            // show the loading progress bar
            listener.setLoading(true);
            // switch to the selected scene
            switchScene(sceneType);
        }
    }

    /**
     * Shows or hides the circle models of the current scene state.
     *
     * @param visible <code>true</code> to show the circle models
     * @return <code>true</code> if the change was applied
     */
    public boolean setCirclesVisible(boolean visible) {
        if(state != null) {
            return state.setCirclesVisible(visible);
        }

        return false;
    }

    /**
     * Sets the listener of the scene events
     *
     * @param listener a {@link SceneController.SceneListener} which listens to items being loaded
     */
    public void setListener(SceneListener listener) {
        try {
            this.listener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement ISceneControllerListener");
        }
    }

    /**
     * Camera input controller which limits the accumulated scroll and pinch input between two bounds
     */
    private class CameraController extends CameraInputController {

        /**
         * The accumulated zoom is kept between -70 and 38.
         */
        private float minZoom = -70f;
        private float maxZoom = 38f;
        private float nextZoom;
        private float totalZoom;

        public CameraController(Camera camera) {
            super(camera);
            translateUnits *= density;
        }

        private boolean applyZoom(float amount) {
            // Gain falls as totalZoom grows: factor = amount × (3.8828125 − 0.05859375 × totalZoom).
            // With amount 1, totalZoom 0 gives 3.8828125 and totalZoom 10 gives 3.296875; the gain
            // reaches zero near totalZoom 66.27.
            float factor = (float) (amount * (totalZoom * -0.05859375 + 3.8828125));
            // The predicted total after this step, clamped below.
            nextZoom = translateUnits * factor + totalZoom;

            if (nextZoom >= maxZoom)
                nextZoom = maxZoom;

            if (nextZoom <= minZoom)
                nextZoom = minZoom;

            // Zoom is applied only strictly inside the bounds. Input that reaches a bound is
            // dropped whole, not applied in part, and totalZoom stays put.
            if (nextZoom < maxZoom && nextZoom > minZoom) {
                totalZoom += translateUnits * factor;
                zoom(translateUnits * factor);
            }
            // Always false, so the event is never marked as handled.
            return false;
        }

        @Override
        public boolean scrolled(float amountX, float amount) {
            // A scroll amount of 1 becomes 0.13, which is about 0.505 times translateUnits at zero totalZoom.
            return this.applyZoom(amount * 0.13f);
        }

        @Override
        protected boolean pinchZoom(float deltaTime) {
            // This delta passes through the same clamp as scrolling.
            return applyZoom(deltaTime);
        }
    }

    /**
     * The interface that the context must implement to communicate with the scene UI
     */
    public interface SceneListener extends Sentinel1Loader.Sentinel1PartCallbacks, Sentinel2Loader.Sentinel2Actions,
            Sentinel3Scene.Sentinel3Callbacks, SentinelModelManager.ComponentCallback
            , Sentinel1Scene.SceneSelectListener,
            Sentinel2IntLoader.Sentinel2IntPartCallbacks, Sentinel3Loader.Sentinel3Actions, Sentinel5Scene.Sentinel5Callbacks {

         /**
          * One listener serves every scene state, so it must implement all of their callback
          * interfaces.
          */
         ModelFragment.DisplayMode getDisplayMode();

         /**
          * Set true by create() and setSceneType; cleared by resume() and by a scene state when it finishes
          * loading.
          */
         void setLoading(boolean isLoading);
    }
}
