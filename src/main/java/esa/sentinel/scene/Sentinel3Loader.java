/*
 * Loads a satellite's 3D models in two stages through a libGDX AssetManager, places them in the
 * scene controller's shared model map, starts their animations, and turns taps into selection
 * callbacks or a show/hide toggle of all labels. enter() queues the main models, including two
 * animated ones. The first update() fetches and shows them and queues the label models. The second
 * fetches the labels, shows them in COMPONENTS mode, ends loading and builds animation
 * controllers. No size models exist here, so the dimensions view does nothing.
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

public class Sentinel3Loader extends  SceneState {

	public interface Sentinel3Actions {
		void selectMwr();
		void selectSlstr();
		void selectSral();
		void selectOlci();
	}

	private class Sentinel3InputProcessor implements InputProcessor {

		private int downX, downY;
		/**
		 * Pointer-0 press position and whether a second pointer went down since, so multi-touch
		 * gestures never count as a tap.
		 */
		private boolean dragged;

		@Override
		public boolean touchDown(int x, int y, int pointer, int button) {
			if (pointer == 0) {
				downX = x;
				downY = y;
				dragged = false;
			} else
				dragged = true;

			return false;
		}

		@Override
		public boolean mouseMoved(int x, int y) {
			return false;
		}

		@Override
		public boolean touchUp(int x, int y, int pointer, int button) {
			if (pointer == 0 && !dragged) {
				double dist = Math.sqrt(Math.pow(x - downX, 2) + Math.pow(y - downY, 2));
				// With a divisor of 2 from getDensity, an 8-pixel move gives 4 and counts as
				// a tap, while 10 pixels gives 5 and does not.
				if (dist / scene.getDensity() < 5) {
					String model = findModelAt(x, y);
					if (DEBUG) Log.i(TAG, "selected: " + model);
					// An empty name means no visible pickable model was hit; the event is left
					// unconsumed.
					if (!TextUtils.isEmpty(model)) {
						if(model.equals("sentinel3_mwr_name_x.g3db"))
							controls.selectMwr();
						else if(model.equals("sentinel3_olci_name_x.g3db"))
							controls.selectOlci();
						else if(model.equals("sentinel3_slstr_name_x.g3db"))
							controls.selectSlstr();
						else if(model.equals("sentinel3_sral_name_x.g3db"))
							controls.selectSral();
						else if(model.equals("sentinel3_main.g3db"))
							toggleGroup(mainGroup);
					} else return false;
				}
			}
			return false;
		}

		/**
		 * Acts only when every model in the group has been fetched; if any member is missing from
		 * the scene, only the missing ones are added, otherwise all are removed.
		 */
		private void toggleGroup(List<String> group) {
			ConcurrentHashMap<String, SceneObject> objects = scene.getModelObjects();
			for (String model : group)
				if (!loadedModels.containsKey(model))
					return;
			boolean hasNew = false;
			for (String model : group)
				if (!objects.containsKey(model)) {
					hasNew = true;
					break;
				}
			if (hasNew) {
				for (String model : group) {
					if (!objects.containsKey(model)) {
						Model m = loadedModels.get(model);
						SceneObject obj = new SceneObject(m, 0.03f);
						// Three _x labels get a factor of 5f and the SRAL one 12f; plain labels
						// keep only the constructor value.
						if (model.equals("sentinel3_mwr_name_x.g3db") ||
								model.equals("sentinel3_olci_name_x.g3db") ||
								model.equals("sentinel3_slstr_name_x.g3db"))
							obj.setUniformScale(0.03f, 5f);
						else
                        if (model.equals("sentinel3_sral_name_x.g3db"))
							obj.setUniformScale(0.03f, 12f);
						objects.put(model, obj);
					}
				}
			} else {
				if (objects == null) return;
				for (String model : group)
					objects.remove(model);
			}
		}

		@Override
		public boolean keyTyped(char character) {
			return false;
		}

		@Override
		public boolean touchDragged(int x, int y, int pointer) {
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
		 * Returns the pickable model whose ray hit has the smallest squared distance from the
		 * camera to the hit box centre, or "" when none is hit; farther candidates are skipped
		 * before the intersection test.
		 */
		public String findModelAt(int x, int y) {
			Ray ray = scene.getCamera().getPickRay(x, y);
			float bestDist = -1;
			Vector3 point;
			float dist;
			String bestName = "";
			point = new Vector3();
			// Only the main body and the four _x labels are tested, so the animated, MWR and OLCI
			// models cannot be picked.
			for (String name : allNames) {
				SceneObject target = scene.getModelObjects().get(name);
				if (target == null || target.hitBox == null)
					continue;
				dist = ray.origin.dst2(target.hitBox.getCenter(point));
				if (bestDist >= 0 && dist > bestDist)
					continue;
				if (Intersector.intersectRayBoundsFast(ray, target.hitBox) == true) {
					bestName = name;
					bestDist = dist;
				}
			}
			return bestName;
		}
	}

	private static final String TAG = "Sentinel3Loader";
	private static boolean DEBUG = SentinelApplication.isDebuggable();
	private String modelDir = "model/sentinel3int/";
	private AssetManager assetManager;
	/**
	 * Fetched models keyed by bare file name; the path prefix is added only when talking to the
	 * AssetManager.
	 */
	private HashMap<String, Model> loadedModels;
	private List<String> allNames;
	private boolean mainLoaded, extrasLoaded;
	private SceneController scene;
	private SceneController.SceneListener controls;
	/**
	 * Includes the two animated models, so they are fetched and shown with the rest in the first
	 * update.
	 */
	private List<String> mainFiles = Arrays.asList("sentinel3_slstr_animation.g3db", "sentinel3_sral_animation.g3db",
			"sentinel3_main.g3db", "sentinel3_mwr.g3db", "sentinel3_olci.g3db");
	private List<String> nameFiles = Arrays.asList("sentinel3_mwr_name.g3db", "sentinel3_olci_name.g3db", "sentinel3_slstr_name.g3db", "sentinel3_sral_name.g3db",
			"sentinel3_mwr_name_x.g3db", "sentinel3_olci_name_x.g3db", "sentinel3_slstr_name_x.g3db", "sentinel3_sral_name_x.g3db");
	private List<String> mainGroup = Arrays.asList("sentinel3_mwr_name.g3db", "sentinel3_olci_name.g3db", "sentinel3_slstr_name.g3db", "sentinel3_sral_name.g3db",
			"sentinel3_mwr_name_x.g3db", "sentinel3_olci_name_x.g3db", "sentinel3_slstr_name_x.g3db", "sentinel3_sral_name_x.g3db");

	/**
	 * Reads already queued assets; each name must have been passed to preloadModels on the same
	 * manager first.
	 */
	private void fetchModels(List<String> list) {
		for(String m : list)
			loadedModels.put(m, assetManager.get(modelDir + m, Model.class));
	}

	private void preloadModels(List<String> list) {
		for(String m : list)
			assetManager.load(modelDir + m, Model.class);
	}

	/**
	 * Builds a controller for each animated model now in the scene, plays the "Take 001" animation
	 * with a loop count of 1, and hands the list to the scene; a model removed from the map simply
	 * gets no controller.
	 */
	private void applyAnimations() {
		List<AnimationController> animList = new ArrayList<>();
		List<String> addAnim = new ArrayList<>();

		addAnim.add("sentinel3_slstr_animation.g3db");
		addAnim.add("sentinel3_sral_animation.g3db");

		for(String anim : addAnim) {
			if(scene.getModelObjects().containsKey(anim)) {
				SceneObject model = scene.getModelObjects().get(anim);
				AnimationController controller = new AnimationController(model);
				controller.setAnimation("Take 001", 1);
				animList.add(controller);
			}
		}

		scene.setAnimations(animList);
	}

	public Sentinel3Loader(SceneController sceneController) {
		setScene(sceneController);
	}

	@Override
	void enter() {
		// Resets every piece of loading state and makes a new manager, so re-entering reloads from
		// scratch.
		mainLoaded = extrasLoaded = false;
		loadedModels = new HashMap<>();
		allNames = new ArrayList<>();
		allNames.add("sentinel3_main.g3db");
		allNames.addAll(Arrays.asList("sentinel3_mwr_name_x.g3db", "sentinel3_olci_name_x.g3db", "sentinel3_slstr_name_x.g3db",
				"sentinel3_sral_name_x.g3db"));

		assetManager = new AssetManager();
		preloadModels(mainFiles);
	}

	@Override
	void exit() {
		// Disposed on the calling GL thread, where the models' GL resources must be freed.
		if (assetManager != null)
			assetManager.dispose();
	}

	@Override
	AssetManager getAssets() {
		return assetManager;
	}

	@Override
	InputProcessor getInputProcessor() {
		// A new processor per call keeps tap tracking separate between callers.
		return new Sentinel3InputProcessor();
	}

	@Override
	synchronized void update() {
		// The first call fetches and shows the main models and queues the labels; the second
		// fetches the labels; later calls do nothing.
		if(!mainLoaded) {
			fetchModels(mainFiles);
			mainLoaded = true;
			toggleMainModels(true);
			preloadModels(nameFiles);
		} else if(!extrasLoaded) {
			fetchModels(nameFiles);
			// DIMENSIONS calls a method that adds nothing; other modes show no labels.
			switch (controls.getDisplayMode()) {
				case DIMENSIONS:
					setDimensionsVisible(true);
					break;
				case COMPONENTS:
					setCirclesVisible(true);
					break;
			}
			extrasLoaded = true;
			controls.setLoading(false);
			// Runs after the main models were added in the first update, so both animated models
			// are normally present.
			applyAnimations();
		}
	}

	@Override
	boolean setCirclesVisible(boolean visible) {
		ConcurrentHashMap<String, SceneObject> objects = scene.getModelObjects();
		if(visible) {
			if(loadedModels == null) return false;
			for(String model : nameFiles)
				if(!loadedModels.containsKey(model)) return false;
			for(String model : nameFiles)
				if(!objects.containsKey(model)) {
					Model m = loadedModels.get(model);
					SceneObject obj = new SceneObject(m, 0.03f);
					if(model.equals("sentinel3_mwr_name_x.g3db") ||
							model.equals("sentinel3_olci_name_x.g3db") ||
							model.equals("sentinel3_slstr_name_x.g3db"))
						obj.setUniformScale(0.03f, 5f);
					else
                    if(model.equals("sentinel3_sral_name_x.g3db"))
						obj.setUniformScale(0.03f, 12f);
					objects.put(model, obj);
				}

		} else {
			if(objects == null) return false;
			for (String model : nameFiles)
				objects.remove(model);
		}
		return true;
	}

	@Override
	boolean setDimensionsVisible(boolean visible) {
		return true;
	}

	public void setScene(SceneController s) {
		scene = s;
		// The listener is cached here; update() and the tap handler call it through this field.
		controls = s.getSceneListener();
	}

	/**
	 * Shows or hides the main models; shown ones all get setUniformScale(0.03f, .5f).
	 */
	boolean toggleMainModels(boolean visible) {
		ConcurrentHashMap<String, SceneObject> objects = scene.getModelObjects();
		if(visible) {
			if(loadedModels == null) return false;
			for(String model : mainFiles)
				if(!loadedModels.containsKey(model)) return false;
			for(String model : mainFiles)
				if(!objects.containsKey(model)) {
					Model m = loadedModels.get(model);
					SceneObject obj = new SceneObject(m, 0.03f);
					obj.setUniformScale(0.03f, .5f);
					objects.put(model, obj);
				}

		} else {
			if(objects == null) return false;
			for (String model : mainFiles)
				objects.remove(model);
		}
		return true;
	}

}
