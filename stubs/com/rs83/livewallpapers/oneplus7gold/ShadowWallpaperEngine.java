/*
 * Stand-in for the wallpaper system's attachment of an engine, under Robolectric: isPreview()
 * answers what the host set, where the real one reads an attachment that only the system makes.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    private boolean mPreview;

    public void setPreview(boolean preview) {
        mPreview = preview;
    }

    @Implementation
    protected boolean isPreview() {
        return mPreview;
    }
}
