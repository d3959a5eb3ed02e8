/*
 * Captures microphone audio at 8 kHz mono 16-bit, encodes it frame by frame with Speex, and
 * collects each encoded frame in a Vector. The caller sets the recording flag true before running
 * this on a thread, because otherwise the loop exits at once. Setting the flag false stops the
 * loop, and it also stops itself once MAX_RECORDER_TIME milliseconds have passed. getEncode
 * returns the frames, each a byte array of getEncodeUnitSize bytes. cleanEncode empties and drops
 * the list, so frames encoded afterwards are not stored.
 */
package com.talsalio.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.talsalio.encode.Speex;

import java.util.Vector;

public class SpeexRecorder implements Runnable {

    private volatile boolean __isRecording;
    /**
     * Measured in milliseconds from startRecording, so 12000 caps a recording at 12 seconds.
     */
    public static int MAX_RECORDER_TIME = 12000;
    public static int MAX_BUF_SIZE = 20480;
    private Vector<byte[]> encode_data = null;
    private final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private final static int audioChannel = AudioFormat.CHANNEL_IN_MONO;
	private final static int SampleRate = 8000;
    /**
     * Every stored frame array has exactly this many bytes, whatever count encode reports.
     */
    private int ENCODE_SIZE =38;


    public SpeexRecorder() {
        encode_data = new Vector<byte[]>();
    }

    public void run() {


        // Raises this thread to urgent audio priority so that reads keep up with the microphone.
        android.os.Process
                .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        Speex speex = new Speex();
        speex.init();

        //录音
        int frameSize = speex.getFrameSize();
        int bufferSize = AudioRecord.getMinBufferSize(SampleRate, audioChannel,
                audioEncoding);

        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SampleRate,
                audioChannel, audioEncoding, bufferSize);


        record.startRecording();
        long beganTime = System.currentTimeMillis();
        System.out.println("\u5bee\ufffd\u6fee\u5b2a\u7d8d\u95ca\ufffd");
        short[] recordBuffer = new short[frameSize];
        byte[] tmpEncode = new byte[ENCODE_SIZE];
        try {
            while (__isRecording) {
                // Reads up to one Speex frame of samples, and readSize is then passed to encode as
                // the sample count.
                int readSize = record.read(recordBuffer, 0, frameSize);
                if (readSize == AudioRecord.ERROR_INVALID_OPERATION)
                    throw new IllegalStateException(
                            "read() returned AudioRecord.ERROR_INVALID_OPERATION");
                else if (readSize == AudioRecord.ERROR_BAD_VALUE)
                    throw new IllegalStateException(
                            "read() returned AudioRecord.ERROR_BAD_VALUE");

                int getSize = speex.encode(recordBuffer, 0, tmpEncode, readSize);
            
                // Elapsed time is checked only when encode produced output, so the frame encoded
                // on the pass that crosses the limit is dropped rather than stored.
                long recorderTime = System.currentTimeMillis() - beganTime;
                if (getSize > 0) {
                    if (recorderTime >= MAX_RECORDER_TIME) {
                        System.out.println("\u8930\u66e2\u7176\u6748\u60e7\u57cc\u93c8\ufffd\u6fb6\u0443\ufffd\ufffd");
                        __isRecording = false;
                        break;
                    }
                    // Taking a local copy makes the null check and the add use the same reference,
                    // even if cleanEncode runs meanwhile.
                    Vector<byte[]> data = encode_data;
                    if (data != null) {
                        data.add(tmpEncode);
                    }
                    // A fresh array is needed because the Vector keeps the stored one by
                    // reference, and reusing it would overwrite frames already collected.
                    tmpEncode = new byte[ENCODE_SIZE];
                }
            }
        } finally {
            // Clears the flag even when read throws, so isRecording reports false after any exit,
            // before the recorder and encoder are freed.
            __isRecording = false;
            record.stop();
            record.release();
            speex.close();
        }
        System.out.println("\u7f01\u64b4\u6f6b\u8930\u66e2\u7176");
    }

    public void setRecording(boolean isRecording) {
        this.__isRecording = isRecording;
    }

    public boolean isRecording() {
        return __isRecording;
    }

    public Vector<byte[]> getEncode() {
        return encode_data;
    }

    public void cleanEncode() {

        encode_data.clear();
        encode_data = null;
    }


    public int getEncodeUnitSize() {
        return ENCODE_SIZE;
    }

}
