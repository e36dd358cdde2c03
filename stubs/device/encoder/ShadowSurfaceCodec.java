/*
 * Stand-in for the phone's video encoder, a device that is not rebuilt here. Robolectric's own
 * MediaCodec gives no input surface, takes no frames from one and never ends the stream. This shadow
 * hands out an input Surface, turns each frame that EGL swaps onto it into one sample holding the
 * frame's number (not real video), and answers signalEndOfInputStream with an end-of-stream buffer.
 */
package encoder;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    private static final Map<Surface, ShadowSurfaceCodec> CODECS = new ConcurrentHashMap<>();

    @RealObject private MediaCodec codec;
    private int frames;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        CODECS.put(surface, this);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame was swapped onto this input surface. */
    static void frameSwapped(Surface surface) {
        ShadowSurfaceCodec shadow = CODECS.get(surface);
        if (shadow != null) {
            shadow.queue(ByteBuffer.allocate(4).putInt(shadow.frames++).array(), 0);
        }
    }

    /**
     * Samples go through the codec's input buffers with presentation time 0, whereas the real
     * MediaCodec throws IllegalStateException from dequeueInputBuffer once an input surface is in
     * use.
     */
    private void queue(byte[] sample, int flags) {
        int index = codec.dequeueInputBuffer(-1);
        codec.getInputBuffer(index).put(sample);
        codec.queueInputBuffer(index, 0, sample.length, 0, flags);
    }
}
