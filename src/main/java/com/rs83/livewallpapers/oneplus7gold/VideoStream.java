package com.rs83.livewallpapers.oneplus7gold;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

// A video stream runs the video playback on a surface.
public class VideoStream {
    private static final boolean DEBUG = false;

    // A listener whose callback is executed when the codec
    // resources used by the stream have been lost.
    public interface OnStreamResourcesLostListener {
        void onStreamResourcesLost();
    }

    // An exception indicating that no video track could be found
    // in the asset.
    public static class IncorrectFileTypeException extends Exception {
        public IncorrectFileTypeException(String reason) {
            super(reason);
        }
    }

    // An exception indicating that the MediaCodec could not be initialized.
    public static class VideoNotInitializedException extends Exception {
        public VideoNotInitializedException(String reason, Exception e) {
            super(reason, e);
        }
    }

    private final String mLogTag;
    // Needed to instanciate the MediaExtractor.
    private final AssetManager mAssetManager;
    // Name of the video asset used for the stream.
    private final String mAssetFile;
    // Surface on which to play the video.
    private final Surface mSurface;

    private MediaExtractor mMediaExtractor;
    private MediaCodec mMediaCodec;
    // Format of the media configured with the mediaCodec.
    private MediaFormat mMediaFormat;
    // The listener on resource loss. Can be null.
    private OnStreamResourcesLostListener mOnStreamResourcesLostListener = null;

    // Whether the codec has been configured.
    private boolean mConfigured = false;
    // Whether the end of video has been reached.
    private boolean mInEos = false;
    private boolean mOutEos = false;
    // Start time of the video stream.
    private long mStartTimeNanos = -1;

    // Creates a new VideoStream.
    public VideoStream(String assetFile, AssetManager assetManager, Surface surface) {
        mLogTag = "VideoStream(" + assetFile + ")";
        mAssetManager = assetManager;
        mAssetFile = assetFile;
        mSurface = surface;
    }

    // Creates a decoder for the streamed video or null if unsuccessful.
    private MediaCodec createMediaCodec() throws IOException {
        final int numTracks = mMediaExtractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            // Overwritten for every track inspected; it is only used once a video track has been
            // selected.
            mMediaFormat = mMediaExtractor.getTrackFormat(i);
            String mime = mMediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                mMediaExtractor.release();
                break;
            }
            // Takes the first video track; audio and other tracks are skipped.
            if (mime.contains("video/")) {
                mMediaExtractor.selectTrack(i);
                return MediaCodec.createDecoderByType(mime);
            }
        }
        return null;
    }

    // Sets a listener on resource loss of the player.
    public void setOnStreamResourcesLostListener(OnStreamResourcesLostListener listener) {
        mOnStreamResourcesLostListener = listener;
    }

    /**
     * Fields are not cleared; stop() clears mConfigured so the next configure() builds a new
     * extractor and codec.
     */
    public void release() {
        if (mMediaCodec != null) {
            mMediaCodec.release();
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
        }
    }

    // Returns whether both input (EOS is fed into the codec) and output (EOS is read from the codec) EOS have been reached.
    public boolean reachedEndOfStream() {
        return mInEos && mOutEos;
    }

    public boolean hasRenderedOneFrame() {
        // Set only when the first output frame of a run is released, so it stays false until
        // advance() has rendered something.
        return mStartTimeNanos > 0;
    }

    // Configures the extractor and the codec to an initialized state.
    private void configure() throws VideoNotInitializedException, IOException, IncorrectFileTypeException {
        // Does nothing once configured, so calling start() or rewind() on a running stream only
        // resets state.
        if (!mConfigured) {
            // Decode the given asset file with the given decoder.
            final AssetFileDescriptor file = mAssetManager.openFd(mAssetFile);
            mMediaExtractor = new MediaExtractor();
            mMediaExtractor.setDataSource(file);
            file.close();
            mMediaCodec = createMediaCodec();
            if (mMediaCodec == null) {
                mMediaExtractor.release();
                throw new IncorrectFileTypeException("File not a video: " + mAssetFile);
            }

            try {
                mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
                mMediaCodec.start();
                mConfigured = true;
            } catch (IllegalArgumentException | IllegalStateException | MediaCodec.CryptoException e) {
                // mConfigured stays false, so the next configure() starts over from the asset.
                mMediaCodec.release();
                mMediaExtractor.release();
                throw new VideoNotInitializedException("Codec could not be configured.", e);
            }
        }
    }

    // Prepares the decoder.
    public void start() throws VideoNotInitializedException, IOException, IncorrectFileTypeException {
        configure();

        // The next rendered frame sets a new start time.
        mStartTimeNanos = -1;
        // This call will feed the codec with input again.
        mInEos = false;
        // This call will try to extract enough data to render a frame.
        mOutEos = false;
    }

    // Stops the decoder.
    public void stop() {
        if (mConfigured) {
            mMediaCodec.stop();
            release();
            mConfigured = false;
            mInEos = false;
            mOutEos = false;
        }
    }

    // Rewinds the decoder to the beginning.
    public void rewind() throws VideoNotInitializedException, IOException, IncorrectFileTypeException {
        // Leaves the EOS flags and start time untouched; start() is what resets those.
        configure();

        // Reset to clear out here.
        mMediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
        // Discards buffers still queued from before the seek, so old frames are not shown after
        // the rewind.
        mMediaCodec.flush();
    }

    // Feed the decoder and render output to the corresponding surface.
    public boolean advance() {
        // Return value that indicates whether a frame was rendered to the surface.
        boolean returnValue = false;

        // Returns false until start() has configured the codec, and again after stop().
        if (!mConfigured) {
            return returnValue;
        }

        try {
            // At most one input sample is queued per call, waiting up to 2 ms for a free buffer.
            if (!mInEos) {
                // Timeout of 2000 us (2 ms).
                final int decoderInputBufferIndex = mMediaCodec.dequeueInputBuffer(2000);
                if (decoderInputBufferIndex >= 0) {
                    final ByteBuffer decoderInputBuffer = mMediaCodec.getInputBuffer(decoderInputBufferIndex);
                    if (decoderInputBuffer != null) {
                        int sampleSize = mMediaExtractor.readSampleData(decoderInputBuffer, 0);
                        // A negative size means there are no samples left; an empty buffer flagged
                        // END_OF_STREAM is queued instead.
                        if (sampleSize < 0) {
                            sampleSize = 0;
                            mInEos = true;
                        }

                        // Microseconds of sample.
                        final long presentationTimeUs = mMediaExtractor.getSampleTime();
                        // Call this method after sending all of the data from a given sample, to prevent the MediaDecoder from stalling.
                        mMediaCodec.queueInputBuffer(decoderInputBufferIndex, 0, sampleSize, presentationTimeUs,
                                mInEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        // Advances to the next sample.
                        mMediaExtractor.advance();
                    }
                }
            }

            if (!mOutEos) {
                final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // A timeout of 0 never blocks; negative indices such as "try again later" or
                // "format changed" are ignored.
                final int decoderOutputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);

                if (decoderOutputBufferIndex >= 0) {
                    // Indicates whether we reached EOS on the output.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        mOutEos = true;
                    }

                    // Value of "mPresentationTimeUs" converted
                    // to nanoseconds from microseconds.
                    final long currentFrameTimeNanos = bufferInfo.presentationTimeUs * 1000;
                    if (mStartTimeNanos < 0) {
                        // Anchors the clock so the first decoded frame is due at once; later
                        // frames are due at their offset from it.
                        mStartTimeNanos = System.nanoTime() - currentFrameTimeNanos;
                    }
                    // E.g. a frame at 40,000 us is due 40,000,000 ns after the start time; with
                    // 27,500,000 ns already elapsed it sleeps 12,500,000 ns.
                    final long sleepTimeNanos = mStartTimeNanos + currentFrameTimeNanos - System.nanoTime();

                    if (sleepTimeNanos > 0) {
                        try {
                            // Splits into whole milliseconds plus the nanosecond rest, e.g.
                            // 12,500,000 ns becomes 12 ms and 500,000 ns. This blocks the calling
                            // thread, which paces playback.
                            Thread.sleep(sleepTimeNanos / 1000000, (int) (sleepTimeNanos % 1000000));
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // The timestamp overload renders the buffer to the surface; pacing has already
                    // happened above.
                    mMediaCodec.releaseOutputBuffer(decoderOutputBufferIndex, 0L);
                    returnValue = true;
                }
            }
        } catch (IllegalStateException exception) {
            // Thrown when the codec has lost its resources; the listener is told before the stream
            // is marked finished.
            if (mOnStreamResourcesLostListener != null) {
                mOnStreamResourcesLostListener.onStreamResourcesLost();
            }
            // Both flags set make reachedEndOfStream() true and stop any further feeding or
            // draining.
            mInEos = true;
            mOutEos = true;
            mStartTimeNanos = -1;
        }
        return returnValue;
    }
}
