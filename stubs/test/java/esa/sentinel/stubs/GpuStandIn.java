package esa.sentinel.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplicationBase;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.surfaceview.GLSurfaceView20;
import com.badlogic.gdx.backends.android.surfaceview.ResolutionStrategy;
import com.badlogic.gdx.graphics.GL20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the GPU and the GL thread that drives it, which this machine lacks, for the tests
 * and the start. As a Robolectric shadow of libGDX's AndroidGraphics (registered with
 * instrumentedPackages com.badlogic.gdx.backends.android) it lets ModelFragment build its GL view
 * (checkGL20() reports OpenGL ES 2.0) and then plays the GL thread on the main looper: once the
 * view is laid out in its window, AndroidGraphics' onSurfaceCreated and onSurfaceChanged (again on
 * a new size) run, then its own onDrawFrame every 16 ms of looper time, until the view leaves its
 * window or destroy() is called. So the listener gets create(), resize() and render(), with the
 * posted runnables and the input queue before each frame. pause() and destroy() draw at once the
 * frame that AndroidGraphics' own would wait for, which takes the listener's pause() or dispose();
 * resume() is AndroidGraphics' own. The GL draws nothing but answers as a working GPU: new ids for
 * shaders, programs, buffers and textures, shaders compiled and programs linked (with no active
 * attributes or uniforms), OpenGL ES 2.0 and its minimum of 8 texture units.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class GpuStandIn {
    private static int ids;
    private static final Object gl = Proxy.newProxyInstance(GL20.class.getClassLoader(),
            new Class<?>[]{GL20.class, GL10.class}, (proxy, method, args) -> answer(method, args));

    @RealObject
    private AndroidGraphics graphics;
    private final Handler looper = new Handler(Looper.getMainLooper());
    private boolean surface;
    private boolean ended;
    private int width;
    private int height;

    @ForType(AndroidGraphics.class)
    interface GraphicsReflector {
        @Direct
        GLSurfaceView20 createGLSurfaceView(AndroidApplicationBase application, ResolutionStrategy resolutionStrategy);

        void setupGL(GL10 gl);

        @Accessor("running")
        boolean getRunning();

        @Accessor("running")
        void setRunning(boolean running);

        @Accessor("pause")
        void setPause(boolean pause);

        @Accessor("destroy")
        void setDestroy(boolean destroy);
    }

    private static Object answer(Method method, Object[] args) {
        switch (method.getName()) {
            case "glCreateShader":
            case "glCreateProgram":
            case "glGenBuffer":
            case "glGenTexture":
                return ++ids;
            case "glGetShaderiv":
            case "glGetProgramiv":
                // Only compile and link status read 1; every other parameter queried here, such as
                // an info log length, reads 0.
                int name = (int) args[1];
                ((IntBuffer) args[2]).put(0, name == GL20.GL_COMPILE_STATUS || name == GL20.GL_LINK_STATUS ? 1 : 0);
                return null;
            case "glGetIntegerv":
                if ((int) args[0] == GL20.GL_MAX_TEXTURE_IMAGE_UNITS) ((IntBuffer) args[1]).put(0, 8);
                return null;
            case "glGetString":
                return (int) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
            case "glGetUniformLocation":
            case "glGetAttribLocation":
                return -1;
        }
        // Any other GL call does nothing and returns false, 0, 0f or null, where a real driver
        // would act and report; glGetString gives an empty string for anything but GL_VERSION.
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }

    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @Implementation
    protected GLSurfaceView20 createGLSurfaceView(AndroidApplicationBase application, ResolutionStrategy resolutionStrategy) {
        GLSurfaceView20 view = reflector(GraphicsReflector.class, graphics).createGLSurfaceView(application, resolutionStrategy);
        looper.post(this::frame);
        return view;
    }

    /**
     * AndroidGraphics' own asks the framework's EGL for its context and config, native code that
     * can't load here. Given this GL first (setupGL would make the framework's), setupGL takes its
     * version; the size comes with onSurfaceChanged.
     */
    @Implementation
    protected void onSurfaceCreated(GL10 unused, EGLConfig config) {
        graphics.setGL20((GL20) gl);
        reflector(GraphicsReflector.class, graphics).setupGL((GL10) gl);
    }

    /** One turn of the GL thread: a surface while the view is laid out in its window, then a frame. */
    private void frame() {
        View view = graphics.getView();
        if (ended || surface && !view.isAttachedToWindow()) {
            return;
        }
        if (view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0) {
            if (!surface) {
                graphics.onSurfaceCreated((GL10) gl, null);
                surface = true;
            }
            if (view.getWidth() != width || view.getHeight() != height) {
                width = view.getWidth();
                height = view.getHeight();
                graphics.onSurfaceChanged((GL10) gl, width, height);
            }
            graphics.onDrawFrame((GL10) gl);
        }
        looper.postDelayed(this::frame, 16);
    }

    @Implementation
    protected void pause() {
        GraphicsReflector real = reflector(GraphicsReflector.class, graphics);
        if (real.getRunning()) {
            real.setRunning(false);
            real.setPause(true);
            graphics.onDrawFrame((GL10) gl);
        }
    }

    @Implementation
    protected void destroy() {
        GraphicsReflector real = reflector(GraphicsReflector.class, graphics);
        real.setRunning(false);
        if (surface) {
            real.setDestroy(true);
            graphics.onDrawFrame((GL10) gl);
        }
        ended = true;
    }

}
