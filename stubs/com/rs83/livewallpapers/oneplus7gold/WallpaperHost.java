/*
 * Stand-in for the Android wallpaper system, run under Robolectric: it binds LiveWallpaperService,
 * creates and attaches its engine, hands it a surface and its size, shows and hides it, sends the
 * screen broadcasts and runs the GL thread stand-in, printing one line per step with what the
 * stand-ins saw. Start: mvn -q test -Dtest=WallpaperHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.rs83.livewallpapers.oneplus7gold;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {
    /** A broken stream restarts on every frame, so a pump stops after this many passes. */
    private static final int MAX_PASSES = 50;

    public ServiceController<LiveWallpaperService> controller;
    public LiveWallpaperService service;
    public WallpaperService.Engine engine;
    public ShadowGLThread glThread;

    @Test
    public void run() throws Exception {
        VideoDecoder decoder = VideoDecoder.register(attach(false), VideoDecoder.VIDEO_MIME);
        engine.onCreate(engine.getSurfaceHolder());
        print("engine created, receivers registered: " + shadowOf(service.getApplication()).getRegisteredReceivers().size());
        createSurface(1080, 1920);
        engine.onVisibilityChanged(true);
        print("portrait surface, visible: " + pump() + " frames drawn, " + decoder.framesDecoded + " frames decoded; " + drawn());
        lock();
        print("locked (screen off): " + pump() + " frames drawn, " + decoder.framesDecoded + " frames decoded; " + drawn());
        unlock();
        print("unlocked (user present): " + pump() + " frames drawn, " + decoder.framesDecoded
                + " frames decoded, end of stream " + decoder.endOfStream + "; " + drawn());
        changeSurface(1920, 1080);
        print("landscape surface: " + pump() + " frames drawn; " + drawn());
        engine.onVisibilityChanged(false);
        print("hidden: paused " + glThread.isPaused() + ", " + pump() + " frames drawn");
        engine.onVisibilityChanged(true);
        print("shown: paused " + glThread.isPaused() + ", " + pump() + " frames drawn");
        destroySurface();
        print("surface destroyed: GL objects left " + ShadowGLES.alive);
        destroy();
        print("engine destroyed: receivers registered: " + shadowOf(service.getApplication()).getRegisteredReceivers().size()
                + ", GL thread ended " + glThread.isDetached());
    }

    private static void print(String line) {
        System.out.println("[wallpaper host] " + line);
    }

    private static String drawn() {
        return "draws " + ShadowGLES.draws + ", uCrossFade " + ShadowGLES.uniforms.get("uCrossFade")
                + ", uTexture " + ShadowGLES.uniforms.get("uTexture")
                + ", uTransform " + Arrays.toString((float[]) ShadowGLES.uniforms.get("uTransform"));
    }

    /**
     * Binds the service and makes its engine, a preview one if asked, without creating it yet.
     * Returns the service.
     */
    public Context attach(boolean preview) {
        ShadowGLES.reset();
        controller = Robolectric.buildService(LiveWallpaperService.class).create();
        service = controller.get();
        engine = service.onCreateEngine();
        ((ShadowWallpaperEngine) Shadow.extract(engine)).setPreview(preview);
        return service;
    }

    private SurfaceHolder.Callback[] callbacks() {
        return ((BaseSurfaceHolder) engine.getSurfaceHolder()).getCallbacks();
    }

    /** Hands the engine a new surface of that size, as the wallpaper system does. */
    public void createSurface(int width, int height) {
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        for (SurfaceHolder.Callback callback : callbacks()) {
            if (callback instanceof GLSurfaceView) {
                glThread = Shadow.extract(callback);
            }
            callback.surfaceCreated(engine.getSurfaceHolder());
        }
        changeSurface(width, height);
    }

    public void changeSurface(int width, int height) {
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        }
    }

    /** The holder's callbacks first, then the engine, as the wallpaper system does. */
    public void destroySurface() {
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceDestroyed(engine.getSurfaceHolder());
        }
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    }

    public void destroy() {
        engine.onDestroy();
        controller.destroy();
    }

    /** Keyguard up and screen off. */
    public void lock() {
        setDevice(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
    }

    /** Screen on and keyguard gone. */
    public void unlock() {
        setDevice(false);
        broadcast(Intent.ACTION_USER_PRESENT);
    }

    public void setDevice(boolean locked) {
        shadowOf((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
        shadowOf((PowerManager) service.getSystemService(Context.POWER_SERVICE)).setIsInteractive(!locked);
    }

    public void broadcast(String action) {
        service.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the video thread finish what it has due, delivers the main looper's messages (frame
     * callbacks, broadcasts) and makes one GL pass, until the video thread is idle and a pass draws
     * nothing. A stream that keeps failing keeps its thread busy and restarts on every frame, so
     * the video thread gets a while to finish and the passes a limit. Returns the frames drawn.
     */
    public int pump() throws InterruptedException {
        int frames = 0;
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            boolean videoIdle = awaitVideoIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (glThread.pass()) {
                frames++;
            } else if (videoIdle) {
                break;
            }
        }
        return frames;
    }

    /** Waits up to 100 ms for the video thread to have nothing due. */
    private static boolean awaitVideoIdle() throws InterruptedException {
        // Only this thread starts or ends the video thread, so it is looked up once.
        Looper videoLooper = videoLooper();
        for (int wait = 0; videoLooper != null && !shadowOf(videoLooper).isIdle(); wait++) {
            if (wait == 100) {
                return false;
            }
            Thread.sleep(1);
        }
        return true;
    }

    /** The looper of the player's video thread, or null when it has none. */
    public static Looper videoLooper() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.isAlive() && thread.getName().equals("VideoHandlerThread")) {
                return ((HandlerThread) thread).getLooper();
            }
        }
        return null;
    }
}
