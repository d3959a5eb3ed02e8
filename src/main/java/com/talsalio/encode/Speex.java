package com.talsalio.encode;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * Speex codec for 8 kHz mono speech: narrowband at quality 8, so each 160-sample frame
 * encodes to 38 bytes.
 */
public class Speex {

    private static final int MODE = 0;
    private static final int QUALITY = 8;
    private static final int SAMPLE_RATE = 8000;
    private static final int CHANNELS = 1;

    private SpeexEncoder encoder;
    private SpeexDecoder decoder;

    public void init() {
        encoder = new SpeexEncoder();
        encoder.init(MODE, QUALITY, SAMPLE_RATE, CHANNELS);
        decoder = new SpeexDecoder();
        decoder.init(MODE, SAMPLE_RATE, CHANNELS, false);
    }

    public int getFrameSize() {
        return encoder.getFrameSize();
    }

    /** Encodes one frame; a size other than a whole frame encodes nothing and returns 0. */
    public int encode(short[] lin, int offset, byte[] encoded, int size) {
        if (size != encoder.getFrameSize()) {
            return 0;
        }
        encoder.processData(lin, offset, size);
        return encoder.getProcessedData(encoded, 0);
    }

    /** Decodes one frame into lin; a corrupt frame returns 0. */
    public int decode(byte[] encoded, short[] lin, int size) {
        try {
            decoder.processData(encoded, 0, size);
        } catch (StreamCorruptedException e) {
            return 0;
        }
        return decoder.getProcessedData(lin, 0);
    }

    public void close() {
        encoder = null;
        decoder = null;
    }
}
