/*
 * Stand-in for the GPU's GL ES 3 driver under Robolectric: vertex array objects, named and deleted
 * like the other GL objects of ShadowGLES.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class ShadowGLES30 {
    @Implementation
    protected static void glGenVertexArrays(int n, int[] arrays, int offset) {
        ShadowGLES.generate("vertex array", n, arrays, offset);
    }

    @Implementation
    protected static void glDeleteVertexArrays(int n, int[] arrays, int offset) {
        ShadowGLES.delete("vertex array", n, arrays, offset);
    }
}
