/*
 * Opens the 3D model tab (position 3) in HomeActivity and drives its libGDX scene through the
 * tab's buttons, waiting after each step until the loading bar hides, because models load off the
 * main thread. Tests read the SceneController behind the fragment: its scene type number and the
 * map of loaded model objects by file name. They also check the info WebView's URL, the checked
 * state of the overlay buttons, and how the side layouts collapse and return. One test reads the
 * launch date the service fetches from the stub data server and checks that the S3 page receives
 * it.
 */
package esa.sentinel.ui.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.badlogic.gdx.math.Vector3;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import esa.sentinel.R;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.scene.SceneController;
import esa.sentinel.scene.SceneObject;
import esa.sentinel.stubs.DataServer;
import esa.sentinel.ui.activities.HomeActivity;
import esa.sentinel.ui.view.ExpandableRelativeLayout;
import esa.sentinel.util.Spacecrafts;

import java.io.File;
import java.time.Duration;
import java.util.Map;

/**
 * The 3D model tab through HomeActivity, with the frames GpuStandIn draws on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null when a test fails before modelTab builds the activity, which is why tearDown
     * checks it.
     */
    private ActivityController<HomeActivity> home;

    @After
    public void tearDown() {
        // Removes the data server address one test sets, so no later test points at a stopped
        // server.
        System.clearProperty("sentinel.dataServer");
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Moves the looper clock forward one second, which also runs delayed posts such as
        // animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs frames until the scene hides its loading bar; libGDX loads the models on a thread of its own. */
    private void loaded() {
        // A 30-second wall-clock cap (30,000,000,000 ns) so a scene that never finishes loading
        // fails the assertion below instead of hanging.
        long end = System.nanoTime() + 30_000_000_000L;
        while (view(R.id.loading_progress).getVisibility() == View.VISIBLE && System.nanoTime() < end) {
            // 16 ms of looper time per pass, about one frame at 60 frames a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals(View.GONE, view(R.id.loading_progress).getVisibility());
    }

    private ModelFragment modelTab() {
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        ((TabLayout) view(R.id.expandable_tabs_bottom)).getTabAt(3).select();
        idle();
        loaded();
        return (ModelFragment) home.get().getSupportFragmentManager().findFragmentById(R.id.container_tracking_overlay);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked: a wrong target type throws ClassCastException where the caller
        // stores the result.
        return (T) home.get().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private WebView page() {
        ViewGroup info = view(R.id.info_layout);
        // The info WebView is added at run time, so it is found by type; null when none exists
        // yet.
        for (int i = 0; i < info.getChildCount(); i++) {
            if (info.getChildAt(i) instanceof WebView) return (WebView) info.getChildAt(i);
        }
        return null;
    }

    @Test
    public void modelTabOpensSurvivesTheLifecycleAndCloses() {
        ModelFragment model = modelTab();
        assertTrue(model.getApplicationListener() instanceof SceneController);
        // The fragment puts its GL surface first in model_container.
        assertTrue(((ViewGroup) view(R.id.model_container)).getChildAt(0) instanceof GLSurfaceView);

        home.pause().stop().start().resume();
        // After a full pause to resume and a recreate, the GL surface is back and the scene loads
        // again.
        home.recreate();
        idle();
        assertTrue(((ViewGroup) view(R.id.model_container)).getChildAt(0) instanceof GLSurfaceView);
        loaded();

        ((TabLayout) view(R.id.expandable_tabs_bottom)).getTabAt(0).select();
        idle();
        // Leaving for the globe tab removes the model fragment.
        assertNull(home.get().getSupportFragmentManager().findFragmentById(R.id.container_tracking_overlay));
    }

    @Test
    public void spacecraftAndInteriorChoicesLoadTheirScenesAndSetTheSelectedSpacecraft() {
        SceneController scene = (SceneController) modelTab().getApplicationListener();
        // The same map instance is read throughout the test, so later containsKey checks see each
        // new scene's contents.
        Map<String, SceneObject> objects = scene.getModelObjects();
        assertEquals(1, scene.getSceneType());
        assertTrue(objects.containsKey("sentinel1_csar.g3db"));

        click(R.id.radio_btn_top_model_s3);
        loaded();
        // Scene types as this test traces them: S1 exterior 1, S3 exterior 3, S3 interior 7, S5
        // interior 8, S5 exterior 4.
        assertEquals(3, scene.getSceneType());
        // Choosing a model also sets the followed spacecraft that other tabs read.
        assertSame(Spacecrafts.sentinel3A, AcquisitionTabFragment.selectedSpacecraft);
        assertTrue(objects.containsKey("sentinel3_main.g3db"));
        assertFalse(objects.containsKey("sentinel1_csar.g3db"));

        click(R.id.model_interior_switch_btn);
        loaded();
        assertEquals(7, scene.getSceneType());
        assertTrue(objects.containsKey("sentinel3_slstr_animation.g3db"));
        // Dimensions are not offered for an interior scene.
        assertFalse(view(R.id.dimensions_btn).isEnabled());
        // The interior switch stays on across the spacecraft change, so S5 opens inside (8) until
        // the switch is clicked again (4).
        click(R.id.radio_btn_top_model_s5);
        loaded();
        assertEquals(8, scene.getSceneType());
        assertTrue(objects.containsKey("i_sentinel5_propulsion_body.g3db"));
        click(R.id.model_interior_switch_btn);
        loaded();
        assertEquals(4, scene.getSceneType());
        assertTrue(objects.containsKey("c_sentinel5_main_gold_body.g3db"));
    }

    @Test
    public void aTapOnAComponentMarkerOpensItsPage() {
        SceneController scene = (SceneController) modelTab().getApplicationListener();
        click(R.id.radio_btn_top_model_s2);
        loaded();
        click(R.id.components_btn);
        assertTrue(((CheckBox) view(R.id.components_btn)).isChecked());

        View glView = ((ViewGroup) view(R.id.model_container)).getChildAt(0);
        SceneObject marker = scene.getModelObjects().get("sentinel2_solar_name_x.g3db");
        // Projects the marker's hit-box centre onto the screen through the scene camera.
        Vector3 at = scene.getCamera().project(marker.hitBox.getCenter(new Vector3()));
        // The camera's y grows upward from the bottom, while touch y grows downward from the top,
        // so y is flipped against the view height.
        glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, glView.getHeight() - at.y, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, glView.getHeight() - at.y, 0));
        idle();
        assertEquals(View.VISIBLE, view(R.id.info_layout).getVisibility());
        // The tap opens the component's own page in the info box.
        assertEquals("file:///android_asset/HTML/Sentinel2SolarArray.html", shadowOf(page()).getLastLoadedUrl());
    }

    @Test
    public void infoBoxTakesTheDimensionsOffAndOpensTheSpacecraftPageAndCloseRestoresTheLayouts() {
        SceneController scene = (SceneController) modelTab().getApplicationListener();
        click(R.id.dimensions_btn);
        // The dimensions button adds a separate size model to the scene.
        assertTrue(scene.getModelObjects().containsKey("sentinel1_csar_size.g3db"));
        ExpandableRelativeLayout top = view(R.id.expandable_layout_top_model);
        View left = view(R.id.expandable_layout_left_model);
        assertTrue(top.isExpanded());

        click(R.id.information_btn);
        // Opening information turns dimensions off and removes the size model, collapses the top
        // layout and hides the left one.
        assertFalse(((CheckBox) view(R.id.dimensions_btn)).isChecked());
        assertFalse(scene.getModelObjects().containsKey("sentinel1_csar_size.g3db"));
        assertEquals(View.VISIBLE, view(R.id.info_layout).getVisibility());
        assertEquals("file:///android_asset/HTML/Sentinel1Info.html", shadowOf(page()).getLastLoadedUrl());
        assertFalse(top.isExpanded());
        assertEquals(View.GONE, left.getVisibility());

        // Closing restores both layouts and unchecks the information button.
        click(R.id.close_info_btn);
        assertEquals(View.GONE, view(R.id.info_layout).getVisibility());
        assertFalse(((CheckBox) view(R.id.information_btn)).isChecked());
        assertTrue(top.isExpanded());
        assertEquals(View.VISIBLE, left.getVisibility());
    }

    @Test
    public void anOverlayTurnedOffStaysOffOnTheNextSpacecraft() {
        Map<String, SceneObject> objects = ((SceneController) modelTab().getApplicationListener()).getModelObjects();
        click(R.id.dimensions_btn);
        // Two clicks leave dimensions off, so the next spacecraft loads no size model.
        click(R.id.dimensions_btn);
        click(R.id.radio_btn_top_model_s2);
        loaded();
        assertFalse(objects.containsKey("sentinel2_main_size.g3db"));

        click(R.id.components_btn);
        click(R.id.components_btn);
        click(R.id.radio_btn_top_model_s3);
        loaded();
        assertFalse(objects.containsKey("sentinel3_olci_name.g3db"));
    }

    @Test
    public void anOverlayTheLoadingSceneRefusesIsUncheckedWithItsMessage() {
        modelTab();
        view(R.id.radio_btn_top_model_s3).performClick();
        // Only 100 ms of looper time pass, so the S3 scene is still loading when the overlay is
        // asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(R.id.components_btn);
        // While loading, the scene refuses the overlay, so the button is unchecked and the loading
        // message is shown.
        assertFalse(((CheckBox) view(R.id.components_btn)).isChecked());
        assertEquals(app.getString(R.string.loading_resources),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void launchDateFromTheServiceReachesTheS3Page() throws Exception {
        DataServer server = new DataServer(new File("stubs/data"), 0);
        System.setProperty("sentinel.dataServer", server.baseUrl());
        try {
            modelTab();
            Intent request;
            do {
                request = shadowOf(app).getNextStartedService();
            } while (!"get_launch_date".equals(request.getStringExtra("type")));
            click(R.id.radio_btn_top_model_s3);
            click(R.id.information_btn);
            // Finished before the date arrives, the page gets an empty text.
            shadowOf(page()).getWebViewClient().onPageFinished(page(), shadowOf(page()).getLastLoadedUrl());
            // The script written before the date arrives sets the element to an empty string.
            assertTrue(shadowOf(page()).getLastLoadedUrl().endsWith(".innerHTML = ''})()"));

            // Running the held request delivers the date; finishing the page again writes it into
            // the S3B launch date element.
            Robolectric.buildIntentService(SentinelService.class, request).create().handleIntent();
            idle();
            shadowOf(page()).getWebViewClient().onPageFinished(page(), shadowOf(page()).getLastLoadedUrl());
            String script = shadowOf(page()).getLastLoadedUrl();
            assertTrue(script, script.startsWith("javascript:") && script.contains("'launchDateS3B'") && script.contains("25 April 2018"));
        } finally {
            server.stop();
        }
    }
}
