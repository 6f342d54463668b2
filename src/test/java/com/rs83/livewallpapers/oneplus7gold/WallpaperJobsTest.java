package com.rs83.livewallpapers.oneplus7gold;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

/** One test a job of the wallpaper, run through the host and stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest {
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final WallpaperHost host = new WallpaperHost();
    private VideoDecoder decoder;

    @After
    public void tearDown() {
        if (host.glThread != null && !host.glThread.isDetached()) {
            host.destroySurface();
            host.destroy();
        }
    }

    /** Starts a wallpaper engine with its surface, shown, the device locked or not. */
    private void start(boolean locked) throws Exception {
        decoder = VideoDecoder.register(host.attach(false), VideoDecoder.VIDEO_MIME);
        show(locked);
        host.pump();
    }

    /** Creates the attached engine and shows it on a portrait surface. */
    private void show(boolean locked) {
        host.setDevice(locked);
        host.engine.onCreate(host.engine.getSurfaceHolder());
        host.createSurface(1080, 1920);
        host.engine.onVisibilityChanged(true);
    }

    /** The unlock video's samples, as the decoder stand-in cuts them. */
    private int videoFrames() throws Exception {
        String asset = host.service.getString(R.string.unlock_video);
        try (AssetFileDescriptor file = host.service.getAssets().openFd(asset)) {
            return (int) ((file.getLength() + VideoDecoder.BUFFER_SIZE - 1) / VideoDecoder.BUFFER_SIZE);
        }
    }

    private static float[] uniform(String name) {
        return (float[]) ShadowGLES.uniforms.get(name);
    }

    private static List<ShadowApplication.Wrapper> receivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
    }

    @Test
    public void pickerFindsTheWallpaperService() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = packageManager.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ServiceInfo service = found.get(0).serviceInfo;
        assertEquals(LiveWallpaperService.class.getName(), service.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, service.permission);

        XmlResourceParser wallpaper = RuntimeEnvironment.getApplication().getResources()
                .getXml(service.metaData.getInt(WallpaperService.SERVICE_META_DATA));
        while (wallpaper.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals("wallpaper", wallpaper.getName());
        assertEquals(R.drawable.preview, wallpaper.getAttributeResourceValue(
                "http://schemas.android.com/apk/res/android", "thumbnail", 0));
    }

    @Test
    public void engineRegistersForScreenChangesUnlessPreview() {
        host.attach(true);
        host.engine.onCreate(host.engine.getSurfaceHolder());
        assertTrue(receivers().isEmpty());
        host.engine.onDestroy();

        host.attach(false);
        host.engine.onCreate(host.engine.getSurfaceHolder());
        assertEquals(1, receivers().size());
        IntentFilter filter = receivers().get(0).intentFilter;
        assertTrue(filter.hasAction(Intent.ACTION_USER_PRESENT));
        assertTrue(filter.hasAction(Intent.ACTION_SCREEN_OFF));
        assertTrue(filter.hasAction(Intent.ACTION_SCREEN_ON));
        host.engine.onDestroy();
    }

    @Test
    public void lockStateAtStartReachesTheRenderer() throws Exception {
        // Locked: the video is rewound to its first frame and waits.
        start(true);
        assertTrue(decoder.framesDecoded > 0);
        assertFalse(decoder.endOfStream);
        tearDown();

        // Unlocked: it plays once the surface exists (after the rewind, if that comes first).
        start(false);
        assertTrue(decoder.framesDecoded >= videoFrames());
        assertTrue(decoder.endOfStream);
    }

    @Test
    public void drawsTheVideoQuadUprightInPortraitAndRotatedInLandscape() throws Exception {
        start(true);
        assertTrue(ShadowGLES.draws > 0);
        assertEquals(1, ShadowGLES.uniforms.get("uTexture"));
        assertEquals(0f, ShadowGLES.uniforms.get("uCrossFade"));
        assertArrayEquals(IDENTITY, uniform("uTransform"), 0);

        int draws = ShadowGLES.draws;
        host.changeSurface(1920, 1080);
        host.pump();
        assertTrue(ShadowGLES.draws > draws);
        assertArrayEquals(new float[]{0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, uniform("uTransform"), 1e-6f);
    }

    @Test
    public void unlockingPlaysTheVideoToItsEnd() throws Exception {
        start(true);
        int decoded = decoder.framesDecoded;
        int draws = ShadowGLES.draws;

        host.unlock();
        assertTrue(host.pump() > 0);
        assertEquals(decoded + videoFrames(), decoder.framesDecoded);
        assertTrue(decoder.endOfStream);
        assertTrue(ShadowGLES.draws > draws);

        // Playback has stopped: nothing more is decoded or drawn.
        assertEquals(0, host.pump());
        assertEquals(decoded + videoFrames(), decoder.framesDecoded);
    }

    @Test
    public void lockingRewindsForTheNextUnlock() throws Exception {
        start(false);
        int decoded = decoder.framesDecoded;

        host.lock();
        host.pump();
        // Rewound: the first frame is shown again, the video is not played.
        int rewound = decoder.framesDecoded - decoded;
        assertTrue(rewound > 0 && rewound < videoFrames());

        host.unlock();
        host.pump();
        assertEquals(decoded + rewound + videoFrames(), decoder.framesDecoded);
    }

    @Test
    public void hiddenDrawsNothingAndShowingPicksUpTheLockState() throws Exception {
        start(false);
        int decoded = decoder.framesDecoded;
        int draws = ShadowGLES.draws;

        host.engine.onVisibilityChanged(false);
        host.setDevice(true);
        assertEquals(0, host.pump());
        assertEquals(draws, ShadowGLES.draws);

        host.engine.onVisibilityChanged(true);
        assertTrue(host.pump() > 0);
        // The lock made while hidden rewound the video.
        assertTrue(decoder.framesDecoded > decoded);
    }

    @Test
    public void aStreamWithoutVideoShowsTheBackupAndRestartsOnTheNextUpdate() throws Exception {
        VideoDecoder.register(host.attach(false), "audio/mp4a-latm");
        show(true);

        // The stream fails while set up, and again while the first frame's update restarts it.
        assertTrue(host.glThread.pass());
        assertEquals(1f, ShadowGLES.uniforms.get("uCrossFade"));
        // Each restart asks for a frame: without them only the one that the failure asks for
        // would be drawn.
        assertTrue(host.pump() > 1);
        assertEquals(1f, ShadowGLES.uniforms.get("uCrossFade"));
    }

    @Test
    public void aCodecLostWhilePlayingShowsTheBackupAndRestartsOnTheNextPlay() throws Exception {
        decoder = VideoDecoder.register(host.attach(false), VideoDecoder.VIDEO_MIME);
        ShadowMediaCodec.addDecoder(VideoDecoder.VIDEO_MIME, new ShadowMediaCodec.CodecConfig(
                VideoDecoder.BUFFER_SIZE, VideoDecoder.BUFFER_SIZE, new ShadowMediaCodec.CodecConfig.Codec() {
                    private boolean mFailed;

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        decoder.onConfigured(format, surface, crypto, flags);
                    }

                    /** The first rewind shows two frames; the codec is lost on the second frame played. */
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        if (decoder.framesDecoded == 3 && !mFailed) {
                            mFailed = true;
                            throw new IllegalStateException("codec resources lost");
                        }
                        decoder.process(in, out);
                    }
                }));
        show(true);
        host.pump();

        // The GL thread holds the player while it restarts a stream and joins the video thread,
        // so the video thread must not wait for the player when it loses the codec.
        synchronized (ReflectionHelpers.getField(ReflectionHelpers.getField(host.glThread, "mRenderer"), "mUnlockVideo")) {
            host.unlock();
            host.pump();
        }
        assertEquals(1f, ShadowGLES.uniforms.get("uCrossFade"));
        // The backup image is flipped: v becomes -v - 1.
        assertEquals(-1f, uniform("uUvTransform")[5], 0);
        assertEquals(-1f, uniform("uUvTransform")[13], 0);
        int decoded = decoder.framesDecoded;

        // Not restarted, nor rewound, before the next play: the video thread waits.
        host.lock();
        host.pump();
        assertEquals(decoded, decoder.framesDecoded);
        assertTrue(shadowOf(WallpaperHost.videoLooper()).isIdle());
        assertEquals(1f, ShadowGLES.uniforms.get("uCrossFade"));

        host.unlock();
        host.pump();
        assertEquals(0f, ShadowGLES.uniforms.get("uCrossFade"));
        assertTrue(decoder.endOfStream);
        assertTrue(decoder.framesDecoded >= decoded + videoFrames());
    }

    @Test
    public void tearDownFreesTheGlObjectsAndUnregisters() throws Exception {
        start(false);
        assertFalse(ShadowGLES.alive.isEmpty());

        host.destroySurface();
        assertTrue(ShadowGLES.alive.isEmpty());
        assertNull(WallpaperHost.videoLooper());

        host.destroy();
        assertTrue(receivers().isEmpty());
        assertTrue(host.glThread.isDetached());
    }
}
