/*
 * Stand-in for the media extractor's seek, under Robolectric, whose ShadowMediaExtractor reads
 * samples but ignores seekTo. Its samples all carry time 0, so a seek to any time at or before it
 * goes back to the first sample of the track.
 */
package com.rs83.livewallpapers.oneplus7gold;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@Implements(MediaExtractor.class)
public class ShadowVideoExtractor extends ShadowMediaExtractor {
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (timeUs <= 0) {
            Arrays.fill((int[]) ReflectionHelpers.getField(this, "trackSampleReadPositions"), 0);
            Arrays.fill((int[]) ReflectionHelpers.getField(this, "trackLastReadSize"), 0);
        }
    }
}
