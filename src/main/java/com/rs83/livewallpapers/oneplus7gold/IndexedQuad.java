/*
 * Builds a single quad on the GPU as a vertex buffer and an index buffer, and draws it as two
 * triangles. init must run with a current GL context before Shader.init reads the two handles to
 * wire its vertex array. render draws with whatever vertex array is bound.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Generates a quad to be used with GL_TRIANGLES.
 */
public class IndexedQuad {
    /** A nice quad going from (-1, -1) to (1, 1) with UV set from (0, 0) to (1, 1) */
    private int mVertexBufferHandle = -1;
    private int mIndexBufferHandle = -1;

    /**
     * Both buffer names come from one call, and verifyHandle throws if either slot is still at its
     * -1 initial value.
     */
    public void init() throws Utils.InvalidHandleException {
        int buffers[] = {-1, -1};
        GLES30.glGenBuffers(buffers.length, buffers, 0);

        mVertexBufferHandle = Utils.verifyHandle(buffers[0], "VertexBuffer");
        mIndexBufferHandle = Utils.verifyHandle(buffers[1], "IndexBuffer");

        // generate the vertex data
        final float VERTEX_DATA[] = new float[]{
                -1, 1, 0, 0, 1,
                 1, 1, 0, 1, 1,
                 1,-1, 0, 1, 0,
                -1,-1, 0, 0, 0,
        };
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, mVertexBufferHandle);
        final int BYTES_PER_FLOAT = 4;
        // Each vertex is five floats (x, y, z, u, v), so four vertices make 20 floats, an 80-byte
        // direct buffer in native byte order.
        FloatBuffer vertexData = ByteBuffer.allocateDirect(VERTEX_DATA.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexData.put(VERTEX_DATA);
        vertexData.position(0);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertexData.capacity() * BYTES_PER_FLOAT, vertexData, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        // Triangles 0-1-2 and 0-2-3 share the diagonal from top-left (-1, 1) to bottom-right (1,
        // -1), which covers the quad with six indices.
        final short INDEX_DATA[] = {
                0, 1, 2,
                0, 2, 3
        };
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferHandle);
        final int BYTES_PER_SHORT = 2;
        ShortBuffer indexData = ByteBuffer.allocateDirect(INDEX_DATA.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
        indexData.put(INDEX_DATA);
        indexData.position(0);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexData.capacity() * BYTES_PER_SHORT, indexData, GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void clean() {
        // Both names were created together, so the vertex handle stands for both.
        if (mVertexBufferHandle > 0) {
            final int[] buffers = {mVertexBufferHandle, mIndexBufferHandle};
            GLES30.glDeleteBuffers(buffers.length, buffers, 0);
        }
    }

    public void render() {
        // Six unsigned-short indices at offset 0 come from the element buffer recorded in the
        // bound vertex array, so a Shader must be bound first.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, 6, GLES30.GL_UNSIGNED_SHORT, 0);
    }

    public int getVertexBufferHandle() {
        return mVertexBufferHandle;
    }

    public int getIndexBufferHandle() {
        return mIndexBufferHandle;
    }
}
