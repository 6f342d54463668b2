/*
 * Stand-in for the hardware video decoder, under Robolectric. It gives Robolectric's
 * ShadowMediaExtractor the unlock video asset as one track whose samples are the asset's bytes, and
 * ShadowMediaCodec a decoder that passes each sample through and, as a decoder rendering to a
 * SurfaceTexture does, tells the SurfaceTexture behind its output Surface that a frame is available.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    public static final String VIDEO_MIME = "video/avc";
    static final int BUFFER_SIZE = 512;

    private volatile Surface mSurface;
    public volatile int framesDecoded;
    public volatile boolean endOfStream;

    /** Registers the asset named by R.string.unlock_video as one track of the given type. */
    public static VideoDecoder register(Context context, String trackMime) throws IOException {
        String asset = context.getString(R.string.unlock_video);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, trackMime);
        try (AssetFileDescriptor file = context.getAssets().openFd(asset);
             InputStream stream = context.getAssets().open(asset)) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file), format, stream.readAllBytes());
        }
        VideoDecoder decoder = new VideoDecoder();
        ShadowMediaCodec.addDecoder(VIDEO_MIME, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, decoder));
        return decoder;
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mSurface = surface;
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        // The buffer queued with END_OF_STREAM is empty.
        if (!in.hasRemaining()) {
            endOfStream = true;
            return;
        }
        out.put(in);
        framesDecoded++;
        SurfaceTexture texture = ((ShadowSurface) Shadow.extract(mSurface)).getSurfaceTexture();
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }
}
