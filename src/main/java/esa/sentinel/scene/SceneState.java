/*
 * Defines what SceneController drives: it calls the old state's exit() before the new state's
 * enter(), and calls update() on frames when getAssets().update() returns true.
 */
package esa.sentinel.scene;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.assets.AssetManager;

/**
 * Represents the current state of the scene.
 */
public abstract class SceneState {

    abstract void enter();

    abstract void exit();

    abstract AssetManager getAssets();

    /**
     * Routed ahead of the camera controller.
     */
    abstract InputProcessor getInputProcessor();

    abstract void update();

    abstract boolean setCirclesVisible(boolean visible);

    abstract boolean setDimensionsVisible(boolean visible);
}
