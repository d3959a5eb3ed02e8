/*
 * Plays back a list of Speex-encoded frames through an AudioTrack on a background thread. Call
 * setEncorderData before start, because the playback thread reads the field once and calls size on
 * it. stop clears the volatile flag that the loop checks between frames, and drops the data
 * reference.
 */
package com.talsalio.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.talsalio.encode.Speex;

import java.util.Vector;

public class SpeexPlayer {
	Vector<byte[]> __encorderData = null;
	private volatile boolean __isPlay = false;

	private final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private final static int audioChannel = AudioFormat.CHANNEL_OUT_MONO;
	/**
	 * At 8 kHz mono 16-bit, one decoded frame of 160 samples lasts 160 / 8000 = 20 ms.
	 */
	private final static int SampleRate = 8000;
	
	public SpeexPlayer() {

	}

	/**
	 * @param encorderData
	 *            使用 Speex.decode 解码，并进行播放
	 */
	public void setEncorderData(Vector<byte[]> encorderData) {
		this.__encorderData = encorderData;
	}

	public void start() {
		RecordPlayThread rpt = new RecordPlayThread();
		Thread th = new Thread(rpt);
		__isPlay = true;
		th.start();
	}

	public void stop() {
		__isPlay = false;
		__encorderData = null;
	}

	class RecordPlayThread extends Thread {
		public void run() {
			try {
				Speex speex = new Speex();
				speex.init();
				//播放
				int bufferSize = AudioTrack.getMinBufferSize(SampleRate,
						audioChannel, audioEncoding);
				AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate,
						audioChannel, audioEncoding, bufferSize, AudioTrack.MODE_STREAM);
				try {
					// buffer for one decoded frame
					short[] decData = new short[160];
					audioTrack.play();
					System.out.println("\u5bee\ufffd\u6fee\u5b2b\u6331\u93c0\ufffd");
					// The field is copied into a local so that stop setting it to null
					// mid-playback cannot break the loop; the cleared flag ends the loop instead.
					Vector<byte[]> encorderData = __encorderData;
					int len = encorderData.size();
					int index = 0;
					while (len > index && __isPlay) {
						byte[] data = encorderData.elementAt(index++);
						// decode returns the number of samples it wrote into decData, and results
						// of zero or less are skipped rather than written.
						int getSize = speex.decode(data, decData, data.length);
						if (getSize > 0) {
							audioTrack.write(decData, 0, getSize);
						}
					}
					audioTrack.stop();
					speex.close();
					__encorderData = null;
					System.out.println("\u7f01\u64b4\u6f6b\u93be\ue15f\u6581");
				} finally {
					// Frees the native track even when decoding throws, and exceptions are only
					// printed, not rethrown.
					audioTrack.release();
				}
			} catch (Exception t) {
				t.printStackTrace();
			}
		}
	}
}
