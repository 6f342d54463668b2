package com.rs83.livewallpapers.oneplus7gold;

import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.view.Surface;

import java.io.IOException;

/**
 * Plays a video file into an external texture.
 * The class also uses a backup image in case the device has issues allocating resources for playing
 * the video.
 */
class VideoPlayer extends Renderable implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Stream condition dictating the state of this object when not playing
     */
    private enum StreamCondition {
        /**
         * The stream is behaving correctly
         */
        FINE,

        /**
         * The stream resources were lost and the stream is restarted on the next update
         */
        NEEDS_RESTART,

        /**
         * The resources were lost and the stream is restarted on the next play request
         */
        NEEDS_LAZY_RESTART
    }

    /**
     * Current stream playing state, tracked on the handler thread.
     */
    private enum StreamState {
        /**
         * The stream is playing
         */
        PLAYING,

        /**
         * The stream was created but is stopped.
         */
        STOPPED,

        /**
         * The stream is in the process of being rewound
         */
        REWINDING
    }

    private static final boolean DEBUG = false;

    /** Log tag for this class */
    private final String mLogTag;

    /** Used to retrieve the asset video file */
    private final AssetManager mAssetManager;
    private final String mAssetFile;

    /** GLSurfaceView wrapping the GLThread rendering the wallpaper */
    private final GLSurfaceView mView;

    /** Playback state, shared with the video handler thread */
    private volatile StreamCondition mStreamCondition = StreamCondition.FINE;
    /**
     * A new handler is created on every init. It is null before the first init and after reset.
     */
    private VideoHandler mHandler = null;
    /**
     * Desired playing state. It survives restarts, so init can resume playback.
     */
    private volatile boolean mIsPlaying = false;
    /**
     * Set on the frame callback's thread and cleared on the GL thread when update latches the
     * frame.
     */
    private volatile boolean mNewFrameAvailable = false;
    private int mTextureHandle;

    private final float[] mUvTransform = new float[16];
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private VideoStream mVideoStream = null;

    public VideoPlayer(AssetManager assetManager, String assetFile, @NonNull GLSurfaceView view, VideoShader videoShader, IndexedQuad quad) {
        super(videoShader, quad);

        mLogTag = "VideoPlayer(" + assetFile + ")";
        mAssetManager = assetManager;
        mAssetFile = assetFile;
        mView = view;
    }

    /**
     * Tears down any previous stream first. The Surface wraps the SurfaceTexture and the stream
     * writes into the Surface. The handler constructor rewinds synchronously; after that a rewind
     * is queued, then a play if playback was wanted. Messages run in order, so the rewind is
     * processed before the play.
     */
    public synchronized void init(int textureHandle) {
        reset();

        mTextureHandle = textureHandle;
        mSurfaceTexture = new SurfaceTexture(textureHandle);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);

        mVideoStream = new VideoStream(mAssetFile, mAssetManager, mSurface);

        mStreamCondition = StreamCondition.FINE;
        mHandler = new VideoHandler();
        mHandler.rewind();
        if (mIsPlaying) {
            mHandler.play();
        }
    }

    /**
     * The handler is disposed and its thread joined first, so no message touches the stream while
     * the texture, surface and stream are released.
     */
    public synchronized void reset() {
        if (mHandler != null) {
            mHandler.dispose();
            mHandler = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mVideoStream != null) {
            mVideoStream.release();
            mVideoStream = null;
        }
    }

    public int getTextureHandle() {
        return mTextureHandle;
    }

    public synchronized void update() {
        // Must run on the GL thread with the context current, because updateTexImage latches the
        // newest frame into the external texture.
        if (mSurfaceTexture != null && mNewFrameAvailable) {
            mNewFrameAvailable = false;

            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mUvTransform);
            mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        // A pending restart runs here on the GL thread. A lazy restart waits for the next play
        // instead.
        if (mStreamCondition == StreamCondition.NEEDS_RESTART) {
            resetStream();
        }
    }

    @Override
    public synchronized void bind(float[] transform) {
        // set the shader uniforms, bind the shader, then bind the texture
        ((VideoShader) mShader).setUvTransform(mUvTransform);
        ((VideoShader) mShader).useBackup(mStreamCondition != StreamCondition.FINE);

        super.bind(transform);

        // External video frames are bound to the OES target, not GL_TEXTURE_2D, on texture unit 1.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureHandle);
    }

    /**
     * Rebuilds every stream object on the same texture and always returns true. Whether init
     * queues a play depends on mIsPlaying at the time of the call. init sets the condition, so a
     * stream that fails again while rebuilt keeps showing the backup image.
     */
    private boolean resetStream() {
        init(mTextureHandle);
        mView.requestRender();

        return true;
    }

    /**
     * Prepares the video for playback. Like stop, only when the stream is usable: a lost stream is
     * rebuilt on its restart, and rewinding it would never reach a frame.
     */
    @AnyThread
    public synchronized void prepare() {
        if (mHandler != null && mStreamCondition == StreamCondition.FINE) {
            mHandler.rewind();
        }
    }

    /** Starts playing the video */
    @AnyThread
    public synchronized void play() {
        mIsPlaying = true;

        // if a reset is necessary, perform the reset
        if ((mStreamCondition == StreamCondition.FINE || resetStream()) && mHandler != null) {
            mHandler.play();
        }
    }

    /** Stops the playing of the video */
    @AnyThread
    public synchronized void stop() {
        // only send a stop when the stream is usable
        if (mHandler != null && mStreamCondition == StreamCondition.FINE) {
            mHandler.stop();
        }
        // Cleared even when no stop was sent, so a restart in update will not queue a play.
        mIsPlaying = false;
    }

    /**
     * Called on the handler thread. The lazy path treats playback as stopped and waits for the
     * next play. The other path lets the GL thread restart the stream on the update that
     * requestRender triggers. Neither this nor onPlayingComplete takes this object's lock: reset
     * holds it while it joins the handler thread. The fields they write are volatile.
     */
    private void onResourcesLost(boolean canRestartLazily) {
        if (canRestartLazily) {
            mStreamCondition = StreamCondition.NEEDS_LAZY_RESTART;
            mIsPlaying = false;
        } else {
            mStreamCondition = StreamCondition.NEEDS_RESTART;
        }
        mView.requestRender();
    }

    private void onPlayingComplete() {
        mIsPlaying = false;
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mNewFrameAvailable = true;
        if (mView != null) {
            mView.requestRender();
        }
    }

    /**
     * Private thread handler used with the class to display video
     */
    private class VideoHandler implements Handler.Callback, VideoStream.OnStreamResourcesLostListener {
        /**
         * All messages run in order on one thread, so mStreamState and mResourcesLost need no
         * locking.
         */
        private static final int PLAY_MESSAGE = 0;
        private static final int STOP_MESSAGE = 1;
        private static final int ADVANCE_MESSAGE = 2;
        private static final int REWIND_MESSAGE = 3;
        private static final int REWINDING_MESSAGE = 4;

        /** Handler used to perform all the operations on video */
        private final Handler mHandler;

        private StreamState mStreamState = StreamState.STOPPED;

        /** Indicates that resources were lost */
        private boolean mResourcesLost = false;

        /**
         * The listener is registered before the synchronous rewind, so a failure there is still
         * reported. That rewind runs on the caller's thread, not the handler thread.
         */
        public VideoHandler() {
            HandlerThread thread = new HandlerThread("VideoHandlerThread");
            thread.start();
            mHandler = new Handler(thread.getLooper(), this);
            mVideoStream.setOnStreamResourcesLostListener(this);

            // rewind the video on handler creation
            rewindStream();
        }

        /** Plays the video if it is not already playing */
        public void play() {
            mHandler.sendEmptyMessage(PLAY_MESSAGE);
        }

        /** Stops the video from playing */
        public void stop() {
            mHandler.sendEmptyMessage(STOP_MESSAGE);
        }

        /** Seek back to the beginning of the video */
        public void rewind() {
            mHandler.sendEmptyMessage(REWIND_MESSAGE);
        }

        /** Disposes of the handler */
        public void dispose() {
            try {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.getLooper().quit();
                // Joins the thread so no message is still running when the caller goes on to
                // release the stream.
                mHandler.getLooper().getThread().join();
            } catch (InterruptedException ex) {
                // ignored
            }
        }

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case PLAY_MESSAGE:
                    // A play request while already playing is ignored.
                    if (mStreamState != StreamState.PLAYING) {
                        try {
                            // if there are resources, then start the player on the stream and
                            // set the playing flag.
                            mVideoStream.start();
                        } catch (VideoStream.VideoNotInitializedException | IOException | VideoStream.IncorrectFileTypeException ex) {
                            onStreamResourcesLost();
                            break;
                        }

                        changeState(StreamState.PLAYING);
                        // Starts the frame loop: each ADVANCE posts the next one until the end of
                        // the stream.
                        mHandler.sendEmptyMessage(ADVANCE_MESSAGE);
                    }
                    break;
                case STOP_MESSAGE:
                    mVideoStream.stop();
                    changeState(StreamState.STOPPED);
                    break;
                case ADVANCE_MESSAGE:
                    // If not playing the stream, don't do anything...
                    if (mStreamState != StreamState.PLAYING) {
                        break;
                    }

                    // advance the stream a frame
                    mVideoStream.advance();

                    if (!mVideoStream.reachedEndOfStream()) {
                        // if not at the end of the stream yet, schedule the message for advancing
                        mHandler.sendEmptyMessage(ADVANCE_MESSAGE);
                    }
                    // only complete playback if the stream still has its resources
                    else if (!mResourcesLost) {
                        // the end of the track was reached: clear the playing flag and stop the stream
                        onPlayingComplete();
                        // The state is STOPPED before stop() is called, so any ADVANCE already
                        // queued does nothing.
                        changeState(StreamState.STOPPED);
                        mVideoStream.stop();
                    }
                    break;
                case REWIND_MESSAGE:
                    rewindStream();
                    // After the rewind, frames are advanced until advance returns true. A play
                    // arriving in between changes the state and ends this loop.
                    changeState(StreamState.REWINDING);
                    mHandler.sendEmptyMessage(REWINDING_MESSAGE);
                    break;
                case REWINDING_MESSAGE:
                    // If not rewinding the stream, don't do anything...
                    if (mStreamState != StreamState.REWINDING) {
                        break;
                    }

                    // advance the stream frame until the video is back at the start.
                    if (!mVideoStream.advance()) {
                        mHandler.sendEmptyMessage(REWINDING_MESSAGE);
                    } else {
                        rewindStream();
                        changeState(StreamState.STOPPED);
                    }
                    break;
            }

            return true;
        }

        private void rewindStream() {
            try {
                mVideoStream.rewind();
            } catch (VideoStream.VideoNotInitializedException | IOException | VideoStream.IncorrectFileTypeException ex) {
                onStreamResourcesLost();
            }
        }

        private void changeState(StreamState state) {
            mStreamState = state;
        }

        @Override
        public void onStreamResourcesLost() {
            // Stays true for the life of this handler; each init creates a new handler.
            mResourcesLost = true;
            // The restart is lazy when a frame has already been shown or a rewind was in progress.
            // Otherwise the player is flagged for a restart on the next update.
            VideoPlayer.this.onResourcesLost(mVideoStream.hasRenderedOneFrame() || mStreamState == StreamState.REWINDING);
            // Drops pending advance and rewind messages so nothing more runs against the failed
            // stream.
            mHandler.removeCallbacksAndMessages(null);
            changeState(StreamState.STOPPED);
        }
    }
}
