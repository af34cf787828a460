package esa.sentinel.stubs;

import com.badlogic.gdx.graphics.GL20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/**
 * Stands in for the GPU, which this machine lacks, for the tests and the start. As a Robolectric
 * shadow of libGDX's AndroidGraphics (registered with instrumentedPackages
 * com.badlogic.gdx.backends.android) it lets ModelFragment build its GL view: checkGL20() reports
 * OpenGL ES 2.0, and destroy() returns at once, since no GL thread ever gets a surface here and so
 * none is left to tear down (the listener was never created). {@link #gl()} is a GL20 that draws
 * nothing: every call does nothing and answers 0, false or null, for driving the scene logic
 * without render(); asked for its texture units it reports OpenGL ES 2.0's minimum of 8.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class GpuStandIn {

    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @Implementation
    protected void destroy() {
    }

    public static GL20 gl() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glGetIntegerv") && (int) args[0] == GL20.GL_MAX_TEXTURE_IMAGE_UNITS) {
                        ((IntBuffer) args[1]).put(0, 8);
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == float.class) return 0f;
                    return null;
                });
    }
}
