/*
 * Draws video frames sampled from texture unit 1 and, in backup mode, crossfades to a bitmap from
 * the assets held in a texture on unit 0. init must run after the base program is built and before
 * bind, since it resolves the four uniform locations that bind and setUvTransform use. useBackup
 * switches modes by creating or deleting the backup texture, and bind pushes the crossfade value
 * and backup bindings on each draw.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.annotation.MainThread;

import java.io.IOException;

// A Shader for playing video clips. The video itself is played on a surface.
// The shader optionally allows crossfading to a backup image and defining a UV transform matrix.
public class VideoShader extends Shader {

    // Bitmap to use for the backup image.
    private static final String BACKUP_BITMAP_NAME = "backup.jpg";
    // Precomputed matrix to flip the backup image prior display.
    private static final float[] sBackupTransform = new float[16];
    static {
        // Composed as translate(-0.5)·scale(-1)·translate(0.5), so a v coordinate maps to -v-1,
        // e.g. 0 to -1 and 0.25 to -1.25; under the default repeat wrap that samples like 1-v, a
        // vertical flip.
        Matrix.setIdentityM(sBackupTransform, 0);
        Matrix.translateM(sBackupTransform, 0, 0, -0.5f, 0);
        Matrix.scaleM(sBackupTransform, 0, 1, -1f, 1f);
        Matrix.translateM(sBackupTransform, 0, 0, 0.5f, 0);
    }

    private int mTextureLocation;
    private int mUvTransformLocation;
    private int mCrossFadeLocation;
    private int mBackupTextureLocation;

    private boolean mUseBackup;
    /**
     * -1 marks that no backup texture exists; cleanBackup and initBackup both test it.
     */
    private int mBackupTextureHandle = -1;

    // Needed to load the backup bitmap.
    private final Context mContext;

    @MainThread
    public VideoShader(Context context) throws IOException {
        super(Utils.loadStringFromRawResource(context, R.raw.video_vs),
              Utils.loadStringFromRawResource(context, R.raw.video_fs));

        mContext = context;
    }

    @Override
    public void init(IndexedQuad quad) throws Utils.InvalidHandleException, ShaderCompilationException {
        super.init(quad);

        mTextureLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uTexture"), "inTexture");
        mUvTransformLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uUvTransform"), "uUvTransform");
        mCrossFadeLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uCrossFade"), "uCrossFade");
        mBackupTextureLocation = Utils.verifyHandle(GLES30.glGetUniformLocation(mProgram, "uBackupTexture"), "uBackupTexture");
    }

    @Override
    public synchronized void clean() {
        super.clean();
        // The backup texture is deleted too, so a later activation must reload the bitmap.
        cleanBackup();
    }

    private void cleanBackup() {
        if (mBackupTextureHandle > -1) {
            GLES30.glDeleteTextures(1, new int[]{mBackupTextureHandle}, 0);
            mBackupTextureHandle = -1;
        }
    }

    @Override
    public synchronized void bind(float[] transform) {
        super.bind(transform);

        GLES30.glUniform1i(mTextureLocation, 1);
        GLES30.glUniform1f(mCrossFadeLocation, mUseBackup ? 1f : 0f);
        // Outside backup mode the UV matrix set through setUvTransform is left as is; in backup
        // mode it is replaced with the flip matrix.
        if (mUseBackup) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBackupTextureHandle);
            GLES30.glUniform1i(mBackupTextureLocation, 0);
            GLES30.glUniformMatrix4fv(mUvTransformLocation, 1, false, sBackupTransform, 0);
        }
    }

    public void setUvTransform(float[] uvTransform) {
        GLES30.glUniformMatrix4fv(mUvTransformLocation, 1, false, uvTransform, 0);
    }

    public void useBackup(boolean useBackup) {
        // Acting only on a change keeps repeated calls from reloading the bitmap or deleting the
        // texture again.
        if (useBackup != mUseBackup) {
            if (useBackup) {
                activateBackup();
            } else {
                deactivateBackup();
            }
            mUseBackup = useBackup;
        }
    }

    private void activateBackup() {
        initBackup();

        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        setUvTransform(identity);
    }

    private void deactivateBackup() {
        cleanBackup();
    }

    private void initBackup() {
        // Reuses an existing texture, so the bitmap is decoded and uploaded at most once per
        // activation.
        if (mBackupTextureHandle <= -1) {
            Bitmap bitmap;
            try {
                bitmap = Utils.loadBitmap(mContext.getAssets(), BACKUP_BITMAP_NAME);
            } catch (Utils.BitmapNotLoadedException e) {
                // A missing bitmap leaves the handle at -1 and no texture is generated.
                return;
            }

            int[] textureHandle = {-1};
            GLES30.glGenTextures(textureHandle.length, textureHandle, 0);
            mBackupTextureHandle = textureHandle[0];

            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mBackupTextureHandle);
            // Non-mipmap filters are needed because only level 0 is uploaded; the default
            // minification filter expects mipmaps and would leave the texture incomplete.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0);
            // texImage2D has already copied the pixels into GL, so the bitmap memory can be freed.
            bitmap.recycle();
        }
    }
}
