/*
 * Builds two shader programs that share one vertex shader, one sampling a 2D texture and one an
 * external OES texture. onDraw picks the program and its cached locations by the texture target,
 * points the two attributes at the caller's buffers, draws a four-vertex strip, then disables the
 * attributes and unbinds the texture. onInit must run with a current GL context before any onDraw,
 * because it fills every location onDraw reads.
 */
package com.pelvevan.gpuimage;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Base of the GL filters (written from GPUImageStitchFilter's use): a shader program and its texture
 * uniform, built in onInit; onDraw draws the given texture of the given target (GL_TEXTURE_2D or an
 * external OES texture) unchanged, the quad's corners and texture coordinates two floats each.
 */
public class GPUImageFilter {
    /**
     * Passes the position through unchanged and hands the xy of the texture coordinate to the
     * fragment shader. The attribute names must match the ones looked up in onInit.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_Position = position;\n" +
            "  textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";
    /**
     * Same as FRAGMENT_SHADER but with samplerExternalOES, which needs the extension directive on
     * the first line. External OES textures cannot be sampled through sampler2D.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    /**
     * The 2D program and its sampler location are protected; the attribute locations and the whole
     * OES set are private.
     */
    protected int mGLProgId;
    protected int mGLUniformTexture;
    private int mGLAttribPosition;
    private int mGLAttribTextureCoordinate;
    private int mGLProgIdOes;
    private int mGLUniformTextureOes;
    private int mGLAttribPositionOes;
    private int mGLAttribTextureCoordinateOes;

    public void onInit() {
        mGLProgId = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLProgIdOes = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
        mGLAttribPositionOes = GLES20.glGetAttribLocation(mGLProgIdOes, "position");
        mGLUniformTextureOes = GLES20.glGetUniformLocation(mGLProgIdOes, "inputImageTexture");
        mGLAttribTextureCoordinateOes = GLES20.glGetAttribLocation(mGLProgIdOes, "inputTextureCoordinate");
    }

    /**
     * cubeBuffer holds four x,y pairs in clip space and textureBuffer four u,v pairs, both tightly
     * packed (stride 0) and in triangle-strip order.
     */
    public void onDraw(int textureTarget, int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        boolean oes = textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        int attribPosition = oes ? mGLAttribPositionOes : mGLAttribPosition;
        int attribTextureCoordinate = oes ? mGLAttribTextureCoordinateOes : mGLAttribTextureCoordinate;
        GLES20.glUseProgram(oes ? mGLProgIdOes : mGLProgId);
        // glVertexAttribPointer reads from the buffer's current position, so a buffer left
        // advanced by earlier puts would shift the vertices.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        // With NO_TEXTURE nothing is bound, so the draw samples whatever unit 0 already holds for
        // this target, and the sampler uniform keeps its earlier value.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(textureTarget, textureId);
            // Unit 0 here matches the glActiveTexture call above.
            GLES20.glUniform1i(oes ? mGLUniformTextureOes : mGLUniformTexture, 0);
        }
        // Four vertices as a strip make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attributes are disabled and the texture unbound so later GL code does not inherit this
        // draw's state.
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(textureTarget, 0);
    }
}
