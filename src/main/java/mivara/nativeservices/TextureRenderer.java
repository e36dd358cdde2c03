/*
 * Compiles a fixed pass-through shader pair and creates one texture in the constructor. Each draw
 * then uploads a bitmap into that texture and paints it over a quad that spans clip space,
 * transformed by the caller's matrix. The program, texture and handles belong to the EGL context
 * that was current at construction, so every call must run with that same context current. The
 * constructor throws if a shader fails to compile or the program fails to link.
 */
package mivara.nativeservices;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a bitmap as a full-frame textured quad with GLES 2.0 on the EGL context current on the
 * calling thread. The program and the texture are made once, in the constructor.
 */
class TextureRenderer {

    /**
     * Moves each corner through uMvp and hands its texture coordinate to the fragment stage
     * unchanged.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMvp * aPosition;\n" +
            "    vTexCoord = aTexCoord;\n" +
            "}\n";

    /**
     * A GLES 2.0 fragment shader has no default float precision, so the mediump declaration is
     * required for it to compile.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    // x, y, u, v of each corner, in triangle strip order.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    /**
     * Bytes from one corner to the next: four floats of four bytes each, so position and texture
     * coordinate sit interleaved in one buffer.
     */
    private static final int STRIDE = 4 * 4;

    private final FloatBuffer quad;
    private final int program;
    private final int positionHandle;
    private final int texCoordHandle;
    private final int mvpHandle;
    private final int textureHandle;
    private final int textureId;

    TextureRenderer() {
        // GL reads client vertex arrays through a direct buffer in native byte order.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, 16 floats in, so it is rewound to make the buffer
        // readable from the first corner.
        quad.put(QUAD).position(0);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Throwing here means a renderer with a half-built program is never returned.
        if (linked[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("glLinkProgram(): " + GLES20.glGetProgramInfoLog(program));
        }

        // These locations are looked up once after linking and stay valid for the program's life.
        // A name the linker dropped yields -1.
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        mvpHandle = GLES20.glGetUniformLocation(program, "uMvp");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");

        // Only the texture name and its sampling state are set here. The texture's storage is
        // first allocated by the upload in draw.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Linear filtering with no mipmaps, together with edge clamping, keeps a texture whose
        // sides are not powers of two complete in GLES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Uploads the bitmap and draws it over a width × height viewport, transformed by mvp. */
    void draw(int width, int height, Bitmap bitmap, float[] mvp) {
        // The whole viewport is cleared to opaque black first, so any area the transformed quad
        // leaves uncovered shows black.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Re-uploads the entire bitmap on every call, replacing the texture's size and contents,
        // so frames can differ in size. The last argument is the border, 0.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The sampler reads unit 0, the unit made active above.
        GLES20.glUniform1i(textureHandle, 0);
        // GLES 2.0 accepts only false for transpose, so mvp must be given in column-major order.
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0);

        // Both attributes read this one buffer: x, y from float 0 and u, v from float 2, each
        // stepping STRIDE bytes. Each pointer takes the buffer's position at the time of the call,
        // so the position is set just before each call.
        quad.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, STRIDE, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, quad);
        GLES20.glEnableVertexAttribArray(texCoordHandle);

        // Four corners in strip order make two triangles that share the diagonal between corners 1
        // and 2, together covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disabling the arrays afterwards stops any other draw on this context from reading this
        // client buffer.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    /**
     * Compiles one stage. On failure it reads the info log before deleting the shader, because the
     * log belongs to the shader object, and then throws.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("glCompileShader(): " + log);
        }
        return shader;
    }
}
