/*
 * Stand-in for the phone's GPU, a device that is not rebuilt here: Robolectric's EGL14 shadow, with
 * each eglSwapBuffers handed to the encoder whose input surface the window surface was made on.
 */
package encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(EGL14.class)
public class ShadowSurfaceEgl extends ShadowEGL14 {
    private static final Map<EGLSurface, Surface> WINDOWS = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        WINDOWS.put(surface, (Surface) window);
        return surface;
    }

    /**
     * This always returns true, even for a surface never made here, whereas real EGL returns false
     * with EGL_BAD_SURFACE.
     */
    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        ShadowSurfaceCodec.frameSwapped(WINDOWS.get(surface));
        return true;
    }
}
