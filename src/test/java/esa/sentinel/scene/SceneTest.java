/*
 * Drives the 3D model tab of HomeActivity under Robolectric. setUp selects tab 3, takes the
 * SceneController from the ModelFragment in the overlay container, and runs 16 ms frames until the
 * loading bar is gone. Each test then acts through view clicks, touch events or Gdx input and
 * reads back the controller's camera and its map of model objects keyed by file name. tearDown
 * resets the static AcquisitionTabFragment.selectedSpacecraft, which outlives the activity, before
 * destroying the activity.
 */
package esa.sentinel.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import esa.sentinel.R;
import esa.sentinel.ui.activities.HomeActivity;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.fragments.tabs.ModelFragment;
import esa.sentinel.util.Spacecrafts;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scene's rules that the model tab's tests don't take, on the model tab with the frames
 * GpuStandIn draws: the camera's zoom limits, the interior parts' animation, a tap taking the
 * nearest part and the old scene's models released on the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Built fresh in setUp and torn down in tearDown for every test.
     */
    private ActivityController<HomeActivity> home;
    /**
     * The scene's application listener, read in setUp after the model tab is shown.
     */
    private SceneController controller;

    /**
     * Advances the main looper's clock and runs what falls due, which is how frames get drawn
     * here.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs frames until the scene hides its loading bar. */
    private void loaded() {
        View loading = home.get().findViewById(R.id.loading_progress);
        // A wall-clock cap of 30 s (30_000_000_000 ns), so a scene that never loads ends the loop
        // instead of hanging the run.
        long end = System.nanoTime() + 30_000_000_000L;
        while (loading.getVisibility() == View.VISIBLE && System.nanoTime() < end) {
            idleFor(16);
        }
        // Makes a timeout fail here rather than letting a test run against a half-loaded scene.
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Before
    public void setUp() {
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        ((TabLayout) home.get().findViewById(R.id.expandable_tabs_bottom)).getTabAt(3).select();
        idleFor(16);
        // The fragment's application listener is cast to SceneController, which the tests use for
        // the camera and the model objects.
        controller = (SceneController) ((ModelFragment) home.get().getSupportFragmentManager()
                .findFragmentById(R.id.container_tracking_overlay)).getApplicationListener();
        loaded();
    }

    @After
    public void tearDown() {
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
        home.pause().stop().destroy();
    }

    @Test
    public void interiorPartsPlayTheirAnimationOnce() {
        // The interior switch loads another set of models, so the loading bar shows again and must
        // be waited out.
        home.get().findViewById(R.id.model_interior_switch_btn).performClick();
        loaded();
        SceneObject part = controller.getModelObjects().get("s1_csar_animation.g3db");
        idleFor(500);
        // 500 ms in, the part's rotation must be about 45 degrees (within 3); 2.5 s in, it must be
        // at 90 degrees within 1 degree.
        assertEquals(45f, part.nodes.first().localTransform.getRotation(new Quaternion()).getAngle(), 3f);
        idleFor(2000);
        assertEquals(90f, part.nodes.first().localTransform.getRotation(new Quaternion()).getAngle(), 1f);
    }

    private void touch(View view, int action, float x, float y) {
        // A MotionEvent with down and event time 0 and meta state 0, followed by one 16 ms frame
        // so the scene handles the touch before the next one.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idleFor(16);
    }

    @Test
    public void aTapTakesTheNearestPart() {
        home.get().findViewById(R.id.components_btn).performClick();
        View glView = ((ViewGroup) home.get().findViewById(R.id.model_container)).getChildAt(0);
        // Half the view's width turns the camera half round: the propulsion body now stands in
        // front of its marker.
        float y = glView.getHeight() / 2f;
        touch(glView, MotionEvent.ACTION_DOWN, glView.getWidth() / 4f, y);
        touch(glView, MotionEvent.ACTION_MOVE, glView.getWidth() * 3 / 4f, y);
        touch(glView, MotionEvent.ACTION_UP, glView.getWidth() * 3 / 4f, y);
        SceneObject marker = controller.getModelObjects().get("sentinel1_propulsion_name_x.g3db");
        // libGDX's Camera.project returns screen coordinates with y counted from the bottom edge.
        Vector3 at = controller.getCamera().project(marker.hitBox.getCenter(new Vector3()));
        // Android touch y counts from the top, so the projected y is flipped with height - at.y to
        // tap the marker's hit box centre.
        touch(glView, MotionEvent.ACTION_DOWN, at.x, glView.getHeight() - at.y);
        touch(glView, MotionEvent.ACTION_UP, at.x, glView.getHeight() - at.y);
        // The tap must have loaded the size model for the part.
        assertTrue(controller.getModelObjects().containsKey("sentinel1_propulsion_size.g3db"));
        // The info layout must stay hidden after this tap.
        assertEquals(View.GONE, home.get().findViewById(R.id.info_layout).getVisibility());
    }

    @Test
    public void aSwitchReleasesTheOldScenesModelsOnTheGlThread() throws InterruptedException {
        // The real GL object, kept so the proxy can forward every call to it.
        GL20 gpu = Gdx.gl20;
        List<Thread> deleting = new CopyOnWriteArrayList<>();
        // Replaces Gdx.gl and Gdx.gl20 with a proxy that records the calling thread for each
        // glDeleteBuffer and otherwise behaves like the real GL.
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            if (method.getName().equals("glDeleteBuffer")) deleting.add(Thread.currentThread());
            return method.invoke(gpu, args);
        });
        home.get().findViewById(R.id.radio_btn_top_model_s2).performClick();
        loaded();
        // Waits up to 100 × 50 ms = 5 s for the first buffer delete to be recorded.
        for (int i = 0; i < 100 && deleting.isEmpty(); i++) Thread.sleep(50);
        // GpuStandIn plays the GL thread on the main looper, the test's own thread.
        assertEquals(Collections.singleton(Thread.currentThread()), new HashSet<>(deleting));
    }

    @Test
    public void zoomStaysWithinItsLimits() {
        PerspectiveCamera camera = controller.getCamera();
        InputProcessor input = Gdx.input.getInputProcessor();
        // Fifty positive scroll steps must bring the camera's z below 45 but leave it above 45 -
        // 38.
        for (int i = 0; i < 50; i++) input.scrolled(0, 1);
        assertTrue(camera.position.z < 45 && camera.position.z > 45 - 38);
        // A hundred negative steps then push z above 45 but keep it below 45 + 70.
        for (int i = 0; i < 100; i++) input.scrolled(0, -1);
        assertTrue(camera.position.z > 45 && camera.position.z < 45 + 70);
    }
}
