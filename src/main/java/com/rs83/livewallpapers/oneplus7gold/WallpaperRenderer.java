package com.rs83.livewallpapers.oneplus7gold;

import android.content.Context;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.support.annotation.MainThread;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The main render orchestrator.
// This class sets up the GL resources, instantiates all the necessary objects and issues the render calls to the various GL objects.
public class WallpaperRenderer implements GLSurfaceView.Renderer {
    private final GLSurfaceView mSurfaceView;
    private int mWidth = 0;
    private int mHeight = 0;
    private boolean mPortrait = true;
    private boolean mRotationChanged = true;
    private final float[] mTransform = new float[16];

    private final IndexedQuad mQuad;

    private final VideoShader mVideoShader;
    private final VideoPlayer mUnlockVideo;

    @MainThread
    public WallpaperRenderer(Context context, GLSurfaceView surfaceView) throws IOException {
        mSurfaceView = surfaceView;

        mQuad = new IndexedQuad();
        mVideoShader = new VideoShader(context);
        mUnlockVideo = new VideoPlayer(context.getAssets(), context.getString(R.string.unlock_video), mSurfaceView,
                mVideoShader, mQuad);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // Checked setup failures are rethrown unchecked, which ends the GL thread.
        try {
            setupResources();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;

        final boolean portrait = width < height;
        // Only an orientation flip recomputes the transform; width equal to height counts as
        // landscape.
        if (mPortrait ^ portrait) {
            mPortrait = portrait;
            // Starts true, so the first frame always computes the transform.
            mRotationChanged = true;

            // Make sure we render after changing the rotation.
            mSurfaceView.requestRender();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        mUnlockVideo.update();

        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);

        // Make everything appear double-sided.
        GLES30.glDisable(GLES30.GL_CULL_FACE);

        // No need for depth-test.
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);

        // No need to blend.
        GLES30.glDisable(GLES30.GL_BLEND);

        GLES30.glViewport(0, 0, mWidth, mHeight);
        if (mRotationChanged) {
            mRotationChanged = false;
            if (mPortrait) {
                Matrix.setIdentityM(mTransform, 0);
            } else {
                // Rotates -90 degrees about the z axis to show the portrait video in landscape.
                Matrix.setRotateEulerM(mTransform, 0, 0, 0, -90);
            }
        }
        mUnlockVideo.render(mTransform);
    }

    @MainThread
    public void onLocked(boolean locked) {
        if (locked) {
            // Keyguard has returned. Replay the unlocking animation next time.
            mUnlockVideo.stop();
            // Prepare the video for the next unlock.
            mUnlockVideo.prepare();
        } else {
            // The keyguard is being unlocked. Play the unlocking animation.
            mUnlockVideo.play();
        }
    }

    public void clean() {
        mQuad.clean();
        mVideoShader.clean();
        if (mUnlockVideo != null) {
            mUnlockVideo.reset();
            int[] handles = {mUnlockVideo.getTextureHandle()};
            GLES30.glDeleteTextures(handles.length, handles, 0);
        }
    }

    private void setupResources() throws Exception {
        // Runs first so that a repeated surface creation deletes what the previous setup made.
        clean();

        mQuad.init();
        // The shader takes the quad, so the quad has to be initialized before it.
        mVideoShader.init(mQuad);

        int[] handles = {-1};
        GLES30.glGenTextures(handles.length, handles, 0);

        // Unit 1 must be active when the video texture is created, matching uTexture = 1 in
        // VideoShader.bind.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        mUnlockVideo.init(handles[0]);

        // From here on frames are drawn only on requestRender calls.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
