package com.talsalio.recorder;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Test shadow: counts the samples written to an AudioTrack and its releases, which Robolectric leaves unshadowed. */
@Implements(AudioTrack.class)
public class CountingAudioTrack extends ShadowAudioTrack {
    static volatile int written;
    static volatile Runnable onWrite;
    static volatile int released;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean isBlocking) {
        written += size;
        if (onWrite != null) {
            onWrite.run();
        }
        return size;
    }

    @Implementation
    protected void native_release() {
        released++;
    }
}
