/*
 * Checks, under Robolectric, three rules the wallpaper's setup depends on: a GL handle is rejected
 * only when negative, loading a missing asset throws, and shader setup throws when its sources
 * lack a name it looks up.
 */
package com.rs83.livewallpapers.oneplus7gold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: handle checks, asset loading and shader setup. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void verifyHandleRejectsOnlyNegativeHandles() throws Exception {
        // A handle of 0 is valid and is returned unchanged; only -1 is rejected.
        assertEquals(0, Utils.verifyHandle(0, "zero"));
        assertThrows(Utils.InvalidHandleException.class, () -> Utils.verifyHandle(-1, "missing"));
    }

    @Test
    public void loadBitmapOfAMissingAssetThrows() {
        assertThrows(Utils.BitmapNotLoadedException.class,
                () -> Utils.loadBitmap(RuntimeEnvironment.getApplication().getAssets(), "missing.jpg"));
    }

    @Test
    public void shaderInitRejectsSourcesWithoutANameItLooksUp() throws Exception {
        ShadowGLES.reset();
        IndexedQuad quad = new IndexedQuad();
        quad.init();
        Shader shader = new Shader("#version 300 es\nin vec3 inPosition;\nuniform mat4 uTransform;\n"
                + "void main() { gl_Position = uTransform * vec4(inPosition, 1.0); }",
                "#version 300 es\nprecision mediump float;\nout vec4 outColor;\nvoid main() { outColor = vec4(1.0); }");
        Utils.InvalidHandleException missing = assertThrows(Utils.InvalidHandleException.class, () -> shader.init(quad));
        // The exception's message is expected to name the input that was not found.
        assertEquals("inUV", missing.getMessage());
    }
}
