/*
 * Compiles and links a vertex and fragment shader into a program, and records a vertex array that
 * maps an IndexedQuad's buffers to inPosition and inUV. init needs a current GL context and an
 * initialised quad. It calls clean first, so it can run again. Each draw goes bind, draw, unbind.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.opengl.GLES30;
import android.support.annotation.MainThread;

/**
 * Handles the shader of our rendered objects.
 */
public class Shader {
    protected int mProgram = -1;
    private int mVao = -1;
    private int mTransformLocation = -1;

    private final String mVertexShaderCode;
    private final String mFragmentShaderCode;

    @MainThread
    public Shader(String vertexShaderCode, String fragmentShaderCode) {
        mVertexShaderCode = vertexShaderCode;
        mFragmentShaderCode = fragmentShaderCode;
    }

    public void init(IndexedQuad quad) throws Utils.InvalidHandleException, ShaderCompilationException {
        clean();

        // compile the shaders
        final int vertexShader = compileShader(GLES30.GL_VERTEX_SHADER, mVertexShaderCode);
        final int fragmentShader = compileShader(GLES30.GL_FRAGMENT_SHADER, mFragmentShaderCode);

        // generate the shader program
        mProgram = Utils.verifyHandle(GLES30.glCreateProgram(), "Program");
        GLES30.glAttachShader(mProgram, vertexShader);
        GLES30.glAttachShader(mProgram, fragmentShader);
        GLES30.glLinkProgram(mProgram);

        // Once linked, the program keeps its compiled code, so the shader objects can be detached
        // and deleted at once.
        GLES30.glDetachShader(mProgram, vertexShader);
        GLES30.glDetachShader(mProgram, fragmentShader);
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(fragmentShader);

        // get locations of shader attributes...
        GLES30.glUseProgram(mProgram);

        // get transform uniform location
        mTransformLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uTransform"), "uTransform");

        // generate a VAO and load it with attributes
        int VAOs[] = {-1};
        GLES30.glGenVertexArrays(VAOs.length, VAOs, 0);
        mVao = Utils.verifyHandle(VAOs[0], "VAO");

        // The element buffer binding is stored in the vertex array, so it is bound while the array
        // is bound and stays with it.
        GLES30.glBindVertexArray(mVao);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, quad.getVertexBufferHandle());
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, quad.getIndexBufferHandle());

        // associate each position
        int posHandle = Utils.verifyHandle(GLES30.glGetAttribLocation(mProgram, "inPosition"), "inPosition");
        GLES30.glEnableVertexAttribArray(posHandle);
        // Stride is 5 floats of 4 bytes, 20 bytes, and position is the first 3 floats at byte
        // offset 0.
        GLES30.glVertexAttribPointer(posHandle, 3, GLES30.GL_FLOAT, false, 5 * 4, 0);

        // process UV position
        int uvPosHandle = Utils.verifyHandle(GLES30.glGetAttribLocation(mProgram, "inUV"), "inUV");
        GLES30.glEnableVertexAttribArray(uvPosHandle);
        // UV is 2 floats that follow the 3 position floats, at byte offset 12.
        GLES30.glVertexAttribPointer(uvPosHandle, 2, GLES30.GL_FLOAT, false, 5 * 4, 3 * 4);

        // glVertexAttribPointer has already captured the array buffer for each attribute, so
        // unbinding it here leaves the vertex array intact.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindVertexArray(0);
    }

    public void clean() {
        // Zero or negative handles mean nothing was created, so a fresh object or a second clean
        // deletes nothing.
        if (mProgram > 0) {
            GLES30.glDeleteProgram(mProgram);
            mProgram = -1;
        }

        if (mVao > 0) {
            int[] VAOs = {mVao};
            GLES30.glDeleteVertexArrays(VAOs.length, VAOs, 0);
            mVao = -1;
        }

        mTransformLocation = -1;
    }

    public void bind(float[] transform) {
        GLES30.glUseProgram(mProgram);
        GLES30.glBindVertexArray(mVao);
        // Uploads one 4x4 matrix in column-major order, so transform needs at least 16 floats.
        GLES30.glUniformMatrix4fv(mTransformLocation, 1, false, transform, 0);
    }

    public void unbind() {
        GLES30.glBindVertexArray(0);
    }

    private int compileShader(int type, String shaderCode) throws Utils.InvalidHandleException, ShaderCompilationException {
        final int shader = Utils.verifyHandle(GLES30.glCreateShader(type), shaderCode);

        GLES30.glShaderSource(shader, shaderCode);
        GLES30.glCompileShader(shader);

        // Check compilation status.
        final int[] compileStatus = new int[]{-1};
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compileStatus, 0);
        // A status of 0 means failure. The log is read before the shader is deleted and becomes
        // the exception message.
        if (compileStatus[0] == 0) {
            final String log = GLES30.glGetShaderInfoLog(shader);
            GLES30.glDeleteShader(shader);
            throw new ShaderCompilationException(log);
        }

        return shader;
    }

    public static class ShaderCompilationException extends Exception {
        public ShaderCompilationException(String message) {
            super(message);
        }
    }
}
