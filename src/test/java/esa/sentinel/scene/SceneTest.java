package esa.sentinel.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import esa.sentinel.stubs.GpuStandIn;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.fragments.tabs.ModelFragment.DisplayMode;
import esa.sentinel.util.Spacecrafts;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The scene logic with libGDX's own classes, the placeholder models and a GL that draws nothing;
 * render() is not driven, so each step render() would take is taken here.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private final List<String> calls = new ArrayList<>();
    private DisplayMode mode = DisplayMode.NONE;
    private InputProcessor input;
    private SceneController controller;

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object zero(Class<?> type) {
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }

    @Before
    public void setUp() {
        GdxNativesLoader.load();
        Gdx.gl = Gdx.gl20 = GpuStandIn.gl();
        Gdx.files = new DefaultAndroidFiles(RuntimeEnvironment.getApplication().getAssets(), RuntimeEnvironment.getApplication(), false);
        Gdx.app = stub(Application.class, (p, m, a) -> {
            if (m.getName().equals("postRunnable")) ((Runnable) a[0]).run();
            return m.getName().equals("getType") ? Application.ApplicationType.Android : zero(m.getReturnType());
        });
        Gdx.graphics = stub(Graphics.class, (p, m, a) ->
                m.getName().equals("getWidth") ? 800 : m.getName().equals("getHeight") ? 480 : zero(m.getReturnType()));
        Gdx.input = stub(Input.class, (p, m, a) -> {
            if (m.getName().equals("setInputProcessor")) input = (InputProcessor) a[0];
            return zero(m.getReturnType());
        });
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel5P;
        controller = new SceneController(RuntimeEnvironment.getApplication());
        controller.setListener(stub(SceneController.SceneListener.class, (p, m, a) -> {
            calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
            return m.getName().equals("getDisplayMode") ? mode : null;
        }));
        controller.create();
    }

    @After
    public void tearDown() {
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = SceneController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(controller);
    }

    /** The two loading passes render() runs once the state's assets are in. */
    private void finishLoading() throws Exception {
        SceneState state = field("state");
        for (int pass = 0; pass < 2; pass++) {
            state.getAssets().finishLoading();
            state.update();
        }
    }

    private void tap(String model) {
        Vector3 at = controller.selectSolar().project(controller.onStarTrackersSelected().get(model).hitBox.getCenter(new Vector3()));
        input.touchDown((int) at.x, 480 - (int) at.y, 0, 0);
        input.touchUp((int) at.x, 480 - (int) at.y, 0, 0);
    }

    @Test
    public void eachSceneLoadsItsModelsAndTheInteriorsPlayTheirAnimation() throws Exception {
        for (int type = 1; type <= 8; type++) {
            controller.setSceneType(type);
            calls.clear();
            finishLoading();
            assertTrue(calls.contains("setLoading[false]"));
            assertFalse(controller.onStarTrackersSelected().isEmpty());
            List<AnimationController> animations = field("animations");
            assertEquals(type > 4, !animations.isEmpty());
            for (AnimationController animation : animations) {
                animation.update(0.5f);
                assertEquals(45f, animation.target.nodes.first().localTransform.getRotation(new Quaternion()).getAngle(), 1f);
            }
        }
    }

    @Test
    public void overlaysAreRefusedWhileLoadingThenToggleTheirModels() throws Exception {
        controller.setSceneType(1);
        assertFalse(controller.setCirclesVisible(true));
        assertFalse(controller.allowsCircleToggle(true));
        finishLoading();
        Map<String, SceneObject> objects = controller.onStarTrackersSelected();
        assertTrue(controller.setCirclesVisible(true));
        assertTrue(objects.containsKey("sentinel1_csar_name.g3db"));
        assertTrue(controller.setCirclesVisible(false));
        assertFalse(objects.containsKey("sentinel1_csar_name.g3db"));
        assertTrue(controller.allowsCircleToggle(true));
        assertTrue(objects.containsKey("sentinel1_csar_size.g3db"));

        controller.setSceneType(4);
        finishLoading();
        assertTrue(controller.allowsCircleToggle(true));
        assertTrue(objects.containsKey("e_diameter_arrow.g3db"));
    }

    @Test
    public void aTapOnAComponentMarkerOpensItsPage() throws Exception {
        mode = DisplayMode.COMPONENTS;
        controller.setSceneType(2);
        finishLoading();
        tap("sentinel2_solar_name_x.g3db");
        assertTrue(calls.contains("selectSolarArray2"));
    }

    @Test
    public void aTapTakesTheNearestHit() throws Exception {
        mode = DisplayMode.COMPONENTS;
        controller.setSceneType(1);
        finishLoading();
        // Seen from behind, the solar panel stands between the camera and its marker
        PerspectiveCamera camera = controller.selectSolar();
        camera.position.set(0, 0, -45);
        camera.lookAt(0, 0, 0);
        camera.update();
        tap("sentinel1_solar_panel_name_x.g3db");
        assertFalse(calls.contains("selectSolar"));
        assertTrue(controller.onStarTrackersSelected().containsKey("sentinel1_solar_panel_size.g3db"));
    }

    @Test
    public void zoomStaysWithinItsLimits() {
        PerspectiveCamera camera = controller.selectSolar();
        for (int i = 0; i < 50; i++) input.scrolled(0, 1);
        assertTrue(camera.position.z < 45 && camera.position.z > 45 - 38);
        for (int i = 0; i < 100; i++) input.scrolled(0, -1);
        assertTrue(camera.position.z > 45 && camera.position.z < 45 + 70);
    }
}
