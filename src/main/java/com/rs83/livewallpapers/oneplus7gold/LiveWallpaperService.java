package com.rs83.livewallpapers.oneplus7gold;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;

public class LiveWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    /**
     * One engine per wallpaper instance, previews included. It owns the GL view and the renderer
     * and forwards lock changes to the renderer.
     */
    private class WallpaperEngine extends Engine {
        private WallpaperGLSurfaceView mGlView = null;

        private KeyguardManager         mKeyGuardManager = null;
        private PowerManager            mPowerManager = null;
        private DeviceLockedReceiver    mDeviceLockedReceiver = null;

        private WallpaperRenderer mRenderer = null; /** Pointer to the renderer **/
        private boolean mLocked = true;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // onCreate cannot throw checked exceptions, so an IOException from building the
            // renderer is rethrown unchecked.
            try {
                mGlView = new WallpaperGLSurfaceView(LiveWallpaperService.this);
                mRenderer = new WallpaperRenderer(LiveWallpaperService.this, mGlView);
                mGlView.setRenderer(mRenderer);
                mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // control whether the GL thread should render or not depending on the device being locked
            syncLockedState(true); // force renderer to set locked state as this is the first time.

            // Previews register no receiver, so their lock state is only rechecked on pause and
            // resume.
            if (!isPreview()) {
                // register a broadcast receiver to receive notifications about screen locks/unlocks
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.setPriority(999);
                mDeviceLockedReceiver = new DeviceLockedReceiver();
                registerReceiver(mDeviceLockedReceiver, intentFilter);
            }
        }

        /**
         * Counts as locked when the keyguard is up or the screen is not interactive, so screen-off
         * alone is enough.
         */
        private boolean isDeviceLocked() {
            return mKeyGuardManager.isKeyguardLocked() || !mPowerManager.isInteractive();
        }

        /**
         * Only real changes reach the renderer unless force is set. mLocked starts true, so
         * without force an initial locked state would never be sent.
         */
        private void syncLockedState(boolean force) {
            boolean locked = isDeviceLocked();
            if (mLocked != locked || force) {
                mRenderer.onLocked(locked);
                mLocked = locked;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Null for previews, which never registered a receiver.
            if (mDeviceLockedReceiver != null) {
                unregisterReceiver(mDeviceLockedReceiver);
            }

            mGlView.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Visibility pauses or resumes the GL thread, and each of these first resyncs the lock
            // state.
            if (visible) {
                mGlView.onResume();
            } else {
                mGlView.onPause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Renderer resources are freed while the surface still exists, before the base class
            // handles its destruction.
            mRenderer.clean();

            super.onSurfaceDestroyed(holder);
        }

        /**
         * Custom broadcast receiver listening to notifications about screen state changes
         */
        private class DeviceLockedReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent is not inspected; any of the three actions just triggers a recheck.
                syncLockedState(false);
            }
        }

        /**
         * Custom GLSurfaceView for our wallpaper that syncs the locked state on pause and
         * resume, returns the right holder and cleans up upon destruction.
         */
        private class WallpaperGLSurfaceView extends GLSurfaceView {
            public WallpaperGLSurfaceView(Context context) {
                super(context);
                // The GLES30 calls need an OpenGL ES 3.0 context.
                setEGLContextClientVersion(3);
                // The context survives pauses, so GL objects stay valid while hidden. They are
                // freed in onSurfaceDestroyed instead.
                setPreserveEGLContextOnPause(true);
            }

            @Override
            public void onPause() {
                syncLockedState(false);

                super.onPause();
            }

            @Override
            public void onResume() {
                syncLockedState(false);

                super.onResume();
            }

            @Override
            public SurfaceHolder getHolder() {
                // Use the WallpaperService surfaceholder instead of the regular GLSurfaceView one
                return WallpaperEngine.this.getSurfaceHolder();
            }

            /**
             * Called from the engine's onDestroy.
             */
            public void onDestroy() {
                // onDetachedFromWindow() releases the GLThread and all related resources.
                super.onDetachedFromWindow();
            }
        }
    }
}
