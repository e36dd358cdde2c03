/*
 * Turns a list of still image files into an H.264 MP4 video through a MediaCodec encoder that
 * takes its input from a Surface. encode creates a fresh instance and sizes the encoder from the
 * first image. It then binds an EGL window surface to the codec's input surface and, with that
 * context current, hands each decoded bitmap to a TextureRenderer draw call and swaps buffers,
 * which submits one frame. Between frames and after the last one, drainEncoder pulls encoded
 * output into a MediaMuxer, whose track is added when the codec reports its output format. The
 * fields hold the codec, muxer, EGL handles and timestamp counter these steps share, and
 * releaseEncoder frees them in the finally block.
 */
package mivara.nativeservices;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TimeLapseEncoder {

    private MediaCodec encoder = null;
    private MediaMuxer muxer = null;
    private String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Frames per second, which sets the spacing of both the EGL and the muxer timestamps:
     * 1,000,000 / 10 = 100,000 µs per frame.
     */
    private int frameRate = 10;
    /**
     * How long dequeueOutputBuffer waits for output before returning INFO_TRY_AGAIN_LATER, here 10
     * ms.
     */
    private final long timeoutUs = 10000;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Stays -1 until drainEncoder adds the muxer track on the output format change.
     */
    private int trackIndex = -1;
    /**
     * Timestamp given to each written sample, advanced by one frame interval per sample.
     */
    private long presentationTimeUs = 0;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface = null;

    /**
     * Returns null on success, or the exception's message on failure, which may itself be null.
     * The first path sizes the video, so an empty or null array throws inside the try and is
     * reported the same way.
     */
    public static String encode(String savePath, String[] imagePaths){
        TimeLapseEncoder timeLapseEncoder = new TimeLapseEncoder();
        String error = null;
        try {
            timeLapseEncoder.initEncoder(savePath, imagePaths[0]);
            timeLapseEncoder.encodeImages(imagePaths);
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
        } finally {
            // Runs on both paths, so whatever the codec, EGL and muxer setup reached before a
            // failure is released.
            timeLapseEncoder.releaseEncoder();
        }

        return error;
    }

    /**
     * The order of steps matters: the codec must be configured before initEgl calls
     * createInputSurface, and started after it. Width and height come from the first image only.
     */
    private void initEncoder(String savePath, String imagePath) throws IOException, RuntimeException{
        this.encoder = MediaCodec.createEncoderByType(this.mime);

        // decodeFile returns null for a missing or undecodable file, so the next line throws a
        // NullPointerException, which encode then reports.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        MediaFormat format = MediaFormat.createVideoFormat(this.mime, bitmap.getWidth(), bitmap.getHeight());
        // Declares that input arrives through a Surface rather than through byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
        // The interval is in seconds, so there is one key frame every 10 frames at the default
        // rate.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        bitmap.recycle();

        this.initEgl();
        this.encoder.start();

        // Created last; drainEncoder starts it once the output format is known.
        this.muxer = new MediaMuxer(savePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Makes an OpenGL ES 2 context current on this thread, drawing into the codec's input surface.
     * A failed step throws a RuntimeException carrying the EGL error string, and releaseEncoder
     * frees whatever was already created.
     */
    private void initEgl() throws RuntimeException{
        this.surface = this.encoder.createInputSurface();

        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY){
            throw new RuntimeException("eglDisplay == EGL14.EGL_NO_DISPLAY: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }

        int[] version = new int[2];
        // The major and minor version are written into the same array, at offsets 0 and 1.
        if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)){
            throw new RuntimeException("eglInitialize(): " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }

        // RGBA 8888 with ES 2 rendering; EGL_RECORDABLE_ANDROID requests a config whose surfaces
        // can feed a video encoder.
        int[] configAttrs = new int[]{
                EGL14.EGL_RED_SIZE,8,
                EGL14.EGL_GREEN_SIZE,8,
                EGL14.EGL_BLUE_SIZE,8,
                EGL14.EGL_ALPHA_SIZE,8,
                EGL14.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID,1,
                EGL14.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        // Only one config is requested, and the outcome is checked through eglGetError.
        EGL14.eglChooseConfig(this.eglDisplay, configAttrs, 0, configs, 0, configs.length, numConfig, 0);
        int status = EGL14.eglGetError();
        if (status != EGL14.EGL_SUCCESS){
            throw new RuntimeException(GLUtils.getEGLErrorString(status));
        }

        int[] contextAttrs = new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttrs, 0);
        status = EGL14.eglGetError();
        if (status != EGL14.EGL_SUCCESS){
            throw new RuntimeException(GLUtils.getEGLErrorString(status));
        }

        int[] surfaceAttrs = new int[]{EGL14.EGL_NONE};
        // Wraps the codec's input surface, so each eglSwapBuffers on it delivers one frame to the
        // encoder.
        this.eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, configs[0], this.surface, surfaceAttrs, 0);
        status = EGL14.eglGetError();
        if (status != EGL14.EGL_SUCCESS){
            throw new RuntimeException(GLUtils.getEGLErrorString(status));
        }

        // The context is current only on the calling thread, so the GL work in encodeImages has to
        // run on this same thread.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)){
            throw new RuntimeException("eglMakeCurrent(): " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
    }

    /**
     * Output is drained before each new frame so encoded data keeps moving out of the codec, and
     * drained once more with end-of-stream after the last image.
     */
    private void encodeImages(String[] imagePaths){
        TextureRenderer textureRenderer = new TextureRenderer();
        long frameTimeUs = 0;
        for (String imagePath : imagePaths){
            this.drainEncoder(false);
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            textureRenderer.draw(bitmap.getWidth(), bitmap.getHeight(), bitmap, this.getMvp());
            // eglPresentationTimeANDROID takes nanoseconds, so the frame's microsecond time is
            // multiplied by 1000. Each input frame comes 1,000,000 / frameRate µs after the last.
            EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.eglSurface, frameTimeUs * 1000);
            EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
            // At 10 fps the first three frames get 0, 100,000 and 200,000 µs.
            frameTimeUs = frameTimeUs + (1000000 / this.frameRate);
        }

        drainEncoder(true);
    }

    /**
     * Without endOfStream it returns as soon as no output arrives within timeoutUs. With
     * endOfStream it first signals the end of input, then keeps waiting until a buffer flagged
     * END_OF_STREAM has been written.
     */
    private void drainEncoder(boolean endOfStream){
        if (endOfStream){
            encoder.signalEndOfInputStream();
        }

        while (true){
            int outputBufferIndex = this.encoder.dequeueOutputBuffer(this.bufferInfo, this.timeoutUs);
            ByteBuffer outputBuffer;
            if (outputBufferIndex >= 0){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                } else {
                    outputBuffer = encoder.getOutputBuffers()[outputBufferIndex];
                }

                // The codec's own timestamp is replaced by the counter, so every written buffer
                // moves the clock by one interval; at 10 fps the third sample gets 200,000 µs.
                this.bufferInfo.presentationTimeUs = this.presentationTimeUs;
                muxer.writeSampleData(this.trackIndex, outputBuffer, this.bufferInfo);
                this.presentationTimeUs = this.presentationTimeUs + (1000000 / this.frameRate);
                encoder.releaseOutputBuffer(outputBufferIndex, false);

                if ((this.bufferInfo.flags& MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                    break;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
                if (!endOfStream){
                    break;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                // writeSampleData needs the track index and a started muxer, so this case has to
                // arrive before any data buffer.
                this.trackIndex = muxer.addTrack(this.encoder.getOutputFormat());
                muxer.start();
            } else if (outputBufferIndex < 0){
                // Any other negative code, such as the older output-buffers-changed notice, is
                // logged and the loop continues.
                Log.v("UNITY", "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
            }
        }
    }

    /**
     * Identity matrix with Y scaled by -1, which flips the image vertically: y = 0.5 maps to -0.5.
     */
    private float[] getMvp(){
        float[] mvpMatrix = new float[16];
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, 1, -1, 1);
        return mvpMatrix;
    }

    /**
     * The encoder is stopped first, then EGL is torn down, and finally the muxer is stopped, which
     * completes the MP4 file; each only if setup got that far. Counters are reset at the end.
     */
    private void releaseEncoder(){
        if (this.encoder != null){
            this.encoder.stop();
            this.encoder.release();
            this.encoder = null;
        }

        this.releaseEgl();

        if (this.muxer != null){
            // The muxer is started only once its track is added.
            if (this.trackIndex >= 0){
                this.muxer.stop();
            }
            this.muxer.release();
            this.muxer = null;
        }
        this.trackIndex = -1;
        this.presentationTimeUs = 0;
    }

    /**
     * The surface and context are destroyed, the thread released and the display terminated only
     * if a display was obtained. The handles are then reset, so a second call does nothing.
     */
    private void releaseEgl(){
        if (this.eglDisplay != EGL14.EGL_NO_DISPLAY){
            EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
            EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(this.eglDisplay);
        }

        if (this.surface != null){
            this.surface.release();
            this.surface = null;
        }

        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private RenderSize getSupportRenderSize(MediaCodec codec, String mimeType, RenderSize renderSize){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            MediaCodecInfo info = codec.getCodecInfo();
            if (info.getCapabilitiesForType(mimeType).getVideoCapabilities().isSizeSupported(renderSize.width, renderSize.height)){
                return renderSize;
            }
        }

        return renderSize;
    }
}
