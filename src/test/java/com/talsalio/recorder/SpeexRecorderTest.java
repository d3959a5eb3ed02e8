/*
 * Robolectric tests run SpeexRecorder on its own thread against a shadow microphone that feeds a
 * sine tone, then check the encoded frames, microphone release, stop conditions and SpeexPlayer
 * playback counted through CountingAudioTrack. The record helper installs the source, runs the
 * recorder to the end and asserts it stopped; tests set errorAt or MAX_RECORDER_TIME before
 * calling it. Static state in the shadow and recorder outlives a test, so setUp and tearDown reset
 * it.
 */
package com.talsalio.recorder;

import static org.junit.Assert.*;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountingAudioTrack.class)
public class SpeexRecorderTest {
    private final SpeexRecorder recorder = new SpeexRecorder();
    /**
     * Counts microphone reads over the whole recording and also advances the tone phase, so
     * successive frames differ.
     */
    private int reads;
    /**
     * -1 never matches a read count, so no error is injected unless a test sets it.
     */
    private int errorAt = -1;
    private AudioRecord mic;

    @Before
    public void setUp() {
        // These counters are static, so without a reset one test's writes and releases would add
        // to the next.
        CountingAudioTrack.written = 0;
        CountingAudioTrack.onWrite = null;
        CountingAudioTrack.released = 0;
    }

    @After
    public void tearDown() {
        // MAX_RECORDER_TIME is static, so the 50 set by stopsItselfAtMaxRecorderTime would
        // otherwise carry into later tests.
        SpeexRecorder.MAX_RECORDER_TIME = 12000;
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Feeds the microphone a tone; cleanEncode() after read cleanAt, setRecording(false) after read stopAt,
     * ERROR_BAD_VALUE at read errorAt.
     */
    private void record(int cleanAt, int stopAt) throws InterruptedException {
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            mic = audioRecord;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                    for (int i = 0; i < size; i++) {
                        // The index reads * size + i keeps the sine continuous across reads, e.g.
                        // with size 160 the second read starts at sample 160.
                        buffer[offset + i] = (short) (8000 * Math.sin((reads * size + i) * 0.3));
                    }
                    if (++reads == cleanAt) {
                        recorder.cleanEncode();
                    }
                    if (reads == stopAt) {
                        recorder.setRecording(false);
                    }
                    return reads == errorAt ? AudioRecord.ERROR_BAD_VALUE : size;
                }
            };
        });
        recorder.setRecording(true);
        Thread thread = new Thread(recorder);
        thread.start();
        // The 10 s timeout makes a recorder that never stops fail the assertion below instead of
        // hanging the test.
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertFalse(recorder.isRecording());
    }

    private static void waitFor(int samples) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about 5 s; the later 200 ms sleep lets extra writes or
        // the release land so overshoot shows up.
        for (int i = 0; i < 500 && CountingAudioTrack.written < samples; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
    }

    @Test
    public void recordsDistinctFramesOfEncodeUnitSize() throws Exception {
        record(-1, 20);
        Vector<byte[]> frames = recorder.getEncode();
        assertEquals(20, frames.size());
        for (byte[] frame : frames) {
            assertEquals(recorder.getEncodeUnitSize(), frame.length);
        }
        // The first and last frames differ only because the tone's phase keeps moving.
        assertFalse(Arrays.equals(frames.get(0), frames.get(19)));
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
    }

    @Test
    public void readErrorStopsAndReleasesMicrophone() throws Exception {
        errorAt = 3;
        record(-1, -1);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
    }

    @Test
    public void stopsItselfAtMaxRecorderTime() throws Exception {
        SpeexRecorder.MAX_RECORDER_TIME = 50;
        record(-1, -1);
        assertTrue(reads > 0);
    }

    @Test
    public void cleanEncodeDropsFramesDuringRecording() throws Exception {
        record(5, 10);
        assertNull(recorder.getEncode());
    }

    @Test
    public void recorderNotSetRecordingStoresNothing() throws Exception {
        Thread thread = new Thread(recorder);
        thread.start();
        thread.join(10000);
        assertFalse(thread.isAlive());
        assertEquals(0, recorder.getEncode().size());
    }

    @Test
    public void playsEveryFrameAndStopEndsEarly() throws Exception {
        record(-1, 20);
        SpeexPlayer player = new SpeexPlayer();
        player.setEncorderData(recorder.getEncode());
        player.start();
        waitFor(20 * 160);
        // 20 frames of 160 samples each give 3200 written samples.
        assertEquals(20 * 160, CountingAudioTrack.written);
        assertEquals(1, CountingAudioTrack.released);

        CountingAudioTrack.written = 0;
        // Stopping on the first write should leave exactly one 160-sample frame written.
        CountingAudioTrack.onWrite = player::stop;
        player.setEncorderData(recorder.getEncode());
        player.start();
        waitFor(160);
        assertEquals(160, CountingAudioTrack.written);
    }

    @Test
    public void startWithoutDataWritesNothing() throws Exception {
        Throwable[] uncaught = new Throwable[1];
        // Catches any exception thrown on the player's thread, which would otherwise go unseen by
        // the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        new SpeexPlayer().start();
        waitFor(1);
        assertNull(uncaught[0]);
        assertEquals(0, CountingAudioTrack.written);
        assertEquals(1, CountingAudioTrack.released);
    }
}
