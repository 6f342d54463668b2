/*
 * Stand-in for GLSurfaceView's GL thread and its EGL context, under Robolectric, where EGL cannot
 * run. GLSurfaceView's own constructor runs, so the view adds itself to its holder's callbacks; this
 * keeps what GLThread keeps (renderer, render mode, render requests, pause, surface, size) and the
 * host makes one pass of GLThread's loop at a time on its own thread with pass().
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLThread extends ShadowSurfaceView {
    private GLSurfaceView.Renderer mRenderer;
    private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private boolean mRequestRender = true;
    private boolean mPaused;
    private boolean mHasSurface;
    private boolean mHasContext;
    private boolean mSizeChanged;
    private boolean mDetached;
    private int mWidth;
    private int mHeight;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        mRenderMode = renderMode;
    }

    @Implementation
    protected void requestRender() {
        mRequestRender = true;
    }

    @Implementation
    protected void onPause() {
        mPaused = true;
    }

    @Implementation
    protected void onResume() {
        mPaused = false;
        mRequestRender = true;
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mWidth = width;
        mHeight = height;
        mSizeChanged = true;
        mRequestRender = true;
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /** Ends the GL thread. */
    @Implementation
    protected void onDetachedFromWindow() {
        mDetached = true;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public boolean isDetached() {
        return mDetached;
    }

    /**
     * One pass of GLThread's loop: nothing while ended, paused or without a surface and its size.
     * The context is made once and kept across pauses (setPreserveEGLContextOnPause), so
     * onSurfaceCreated runs the first time only. Returns whether a frame was drawn.
     */
    public boolean pass() {
        if (mDetached || mPaused || !mHasSurface || mWidth == 0 || mHeight == 0) {
            return false;
        }
        if (!mHasContext) {
            mHasContext = true;
            mRenderer.onSurfaceCreated(null, null);
        }
        if (mSizeChanged) {
            mSizeChanged = false;
            mRenderer.onSurfaceChanged(null, mWidth, mHeight);
        }
        if (mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || mRequestRender) {
            mRequestRender = false;
            mRenderer.onDrawFrame(null);
            return true;
        }
        return false;
    }
}
