/*
 * Loads a satellite's 3D models in two stages through a libGDX AssetManager, places them as
 * SceneObjects in the scene controller's shared model map, and turns taps into selection callbacks
 * or show/hide toggles of label and size groups. enter() starts a fresh manager and queues the
 * main models. The first update() fetches them, shows them and queues the label and size models.
 * The second update() fetches those and shows the group that matches the current display mode.
 * Every visibility method refuses to add anything until each model it needs has been fetched into
 * loadedModels.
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

public class Sentinel2Loader extends  SceneState {

	public interface Sentinel2Actions {
		void selectSolarArray2();
		void selectImu();
		void selectMsi();
	}

	private class Sentinel2InputProcessor implements InputProcessor {

		/**
		 * Pointer-0 press position and whether a second pointer went down since, so multi-touch
		 * gestures never count as a tap.
		 */
		private int downX, downY;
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
				// Movement is divided by the scene density before the 5-unit tap threshold; with a
				// density of 1, a release (3,4) away gives 5, which is not below 5 and so is
				// ignored.
				if (dist / scene.getDensity() < 5) {
					String model = findModelAt(x, y);
					if (DEBUG) Log.i(TAG, "selected: " + model);
					// An empty name means no visible pickable model was hit; the event is left
					// unconsumed.
					if (!TextUtils.isEmpty(model)) {
						if(model.equals("sentinel2_imu_name_x.g3db"))
							controls.selectImu();
						else if(model.equals("sentinel2_msi_name_x.g3db"))
							controls.selectMsi();
						else if(model.equals("sentinel2_solar_name_x.g3db"))
							controls.selectSolarArray2();
						else if(model.equals("sentinel2_main.g3db") || model.equals("sentinel2_imu.g3db"))
							toggleGroup(imuMsiGroup);
                        else if(model.equals("sentinel2_solar.g3db"))
							toggleGroup(solarGroup);
					} else return false;
				}
			}
			return false;
		}

		/**
		 * Acts only when every model in the group has been fetched; if any group member is missing
		 * from the scene, only the missing ones are added, otherwise all are removed, so a second
		 * tap hides what the first one showed.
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
						// The _x label models get setUniformScale(0.03f, 5f); the others keep only
						// the constructor value.
						if (model.equals("sentinel2_imu_name_x.g3db") ||
								model.equals("sentinel2_msi_name_x.g3db") ||
								model.equals("sentinel2_solar_name_x.g3db"))
							obj.setUniformScale(0.03f, 5f);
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
		 * camera to the hit box centre, or "" when none is hit. A candidate farther than the
		 * current best is skipped before the intersection test: after a hit at 25, one at 36 is
		 * never tested.
		 */
		public String findModelAt(int x, int y) {
			Ray ray = scene.getCamera().getPickRay(x, y);
			float bestDist = -1;
			Vector3 point;
			float dist;
			String bestName = "";
			// One vector is reused as the output of getCenter for every candidate.
			point = new Vector3();
			// Only names in allNames are tested, and only when they are in the scene's map with a
			// hit box, so hidden labels cannot be picked.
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

	private static final String TAG = "Sentinel2Loader";
	private static boolean DEBUG = SentinelApplication.isDebuggable();
	private String modelDir = "model/sentinel2/";
	private AssetManager assetManager;
	/**
	 * Fetched models keyed by bare file name; the path prefix is added only when talking to the
	 * AssetManager.
	 */
	private HashMap<String, Model> loadedModels;
	/**
	 * Pickable names: the main models plus the three _x labels; plain label and size models are
	 * never hit-tested.
	 */
	private List<String> allNames;
	private boolean mainLoaded, extrasLoaded;
	private SceneController scene;
	private SceneController.SceneListener controls;
	/**
	 * File names are relative to modelDir; the same names serve as keys in loadedModels and in the
	 * scene's model map.
	 */
	private List<String> mainFiles = Arrays.asList("sentinel2_main.g3db", "sentinel2_solar.g3db", "sentinel2_imu.g3db");
	private List<String> nameFiles = Arrays.asList("sentinel2_imu_name.g3db", "sentinel2_msi_name.g3db", "sentinel2_solar_name.g3db",
			"sentinel2_imu_name_x.g3db", "sentinel2_msi_name_x.g3db", "sentinel2_solar_name_x.g3db");
	private List<String> sizeFiles = Arrays.asList("sentinel2_main_size.g3db", "sentinel2_solar_size.g3db");
	private List<String> imuMsiGroup = Arrays.asList("sentinel2_imu_name.g3db", "sentinel2_imu_name_x.g3db",
			"sentinel2_msi_name.g3db", "sentinel2_msi_name_x.g3db", "sentinel2_main_size.g3db");
	private List<String> solarGroup = Arrays.asList("sentinel2_solar_name.g3db", "sentinel2_solar_name_x.g3db", "sentinel2_solar_size.g3db");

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

	public Sentinel2Loader(SceneController sceneController) {
		setScene(sceneController);
	}

	@Override
	void enter() {
		// Resets every piece of loading state and makes a new manager, so re-entering reloads from
		// scratch.
		mainLoaded = extrasLoaded = false;
		loadedModels = new HashMap<>();
		allNames = new ArrayList<>();
		allNames.addAll(mainFiles);
		allNames.addAll(Arrays.asList("sentinel2_imu_name_x.g3db", "sentinel2_msi_name_x.g3db", "sentinel2_solar_name_x.g3db"));

		assetManager = new AssetManager();
		preloadModels(mainFiles);
	}

	@Override
	void exit() {
		// assetManager.dispose() runs on the calling GL thread, where the models' GL resources must
		// be freed. The loader's fields keep their values afterwards.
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
		return new Sentinel2InputProcessor();
	}

	@Override
	synchronized void update() {
		// The first call fetches and shows the main models and queues the extras; the second
		// fetches the extras; later calls do nothing.
		if(!mainLoaded) {
			fetchModels(mainFiles);
			mainLoaded = true;
			toggleMainModels(true);
			preloadModels(nameFiles);
			preloadModels(sizeFiles);
		} else if(!extrasLoaded) {
			fetchModels(nameFiles);
			fetchModels(sizeFiles);
			// Display modes other than these two show neither group.
			switch (controls.getDisplayMode()) {
				case DIMENSIONS:
					setDimensionsVisible(true);
					break;
				case COMPONENTS:
					setCirclesVisible(true);
					break;
			}
			extrasLoaded = true;
			// Loading is reported finished only after the extras are fetched and shown.
			controls.setLoading(false);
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
					if(model.equals("sentinel2_imu_name_x.g3db") ||
							model.equals("sentinel2_msi_name_x.g3db") ||
							model.equals("sentinel2_solar_name_x.g3db"))
						obj.setUniformScale(0.03f, 5f);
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
		ConcurrentHashMap<String, SceneObject> objects = scene.getModelObjects();
		if(visible) {
			if(loadedModels == null) return false;
			for(String model : sizeFiles)
				if(!loadedModels.containsKey(model)) return false;
			for(String model : sizeFiles)
				if(!objects.containsKey(model)) {
					Model m = loadedModels.get(model);
					objects.put(model, new SceneObject(m, 0.03f));
				}
		}
		else {
			if (objects == null) return false;
			for (String model : sizeFiles)
				objects.remove(model);
		}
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
