/*
 * Static helpers for GL setup and resource loading: a check that turns negative GL handles into an
 * exception, a bitmap loader for assets, and a reader that turns a raw resource into a string.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {
    public static int verifyHandle(int handle, String err) throws InvalidHandleException {
        // GL returns -1 for uniform or attribute names it cannot find, so such lookups throw here
        // with err as the message; zero passes.
        if (handle < 0) {
            throw new InvalidHandleException(err);
        }
        return handle;
    }

    public static Bitmap loadBitmap(AssetManager assetManager, String filename) throws BitmapNotLoadedException {
        try (InputStream is = assetManager.open(filename)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            // Only failures to open or read the asset are wrapped, and try-with-resources closes
            // the stream either way.
            throw new BitmapNotLoadedException("Could not load bitmap: " + filename, e);
        }
    }

    public static String loadStringFromRawResource(Context context, int resourceId) throws IOException {
        try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[1024 * 8];

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int length = inputStream.read(buffer); length != -1; length = inputStream.read(buffer)) {
                byteArrayOutputStream.write(buffer, 0, length);
            }

            // All bytes are gathered before decoding as UTF-8, so a multibyte character split
            // across two 8 KiB reads still decodes correctly.
            return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class BitmapNotLoadedException extends Exception {
        public BitmapNotLoadedException(String message, Exception ex) {
            super(message, ex);
        }
    }

    public static class InvalidHandleException extends Exception {
        public InvalidHandleException(String message) {
            super(message);
        }
    }
}
