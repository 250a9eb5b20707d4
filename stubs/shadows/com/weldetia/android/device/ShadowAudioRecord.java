// Stand-in for the device's audio input: Robolectric's AudioRecord.read returns at once, so a recording loop
// would write hundreds of MB a second; this one answers each read with silence, paced at real time.
package com.weldetia.android.device;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

@Implements(AudioRecord.class)
public class ShadowAudioRecord {
    @RealObject
    private AudioRecord audioRecord;
    private long startedAt;
    private long bytesRead;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        return sampleRateInHz * channelCount * 2 / 50; // 20 ms of 16-bit samples
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startedAt = System.nanoTime();
        bytesRead = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        bytesRead += sizeInBytes;
        long bytesPerSecond = (long) audioRecord.getSampleRate() * audioRecord.getChannelCount() * 2;
        LockSupport.parkNanos(startedAt + bytesRead * 1_000_000_000L / bytesPerSecond - System.nanoTime());
        return sizeInBytes;
    }
}
