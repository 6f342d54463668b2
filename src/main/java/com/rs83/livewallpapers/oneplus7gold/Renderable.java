/*
 * Pairs a shader with a quad. render binds the shader with the transform, draws, then unbinds, and
 * subclasses override bind to add their own state.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.support.annotation.NonNull;

public abstract class Renderable {
    protected final Shader mShader;
    private final IndexedQuad mQuad;

    public Renderable(@NonNull Shader shader, @NonNull IndexedQuad quad) {
        mShader = shader;
        mQuad = quad;
    }

    protected void bind(float[] transform) {
        mShader.bind(transform);
    }

    public void render(float[] transform) {
        bind(transform);
        mQuad.render();
        mShader.unbind();
    }
}
