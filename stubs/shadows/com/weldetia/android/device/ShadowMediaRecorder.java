// Stand-in for the device's video encoder: Robolectric's MediaRecorder keeps its settings only; this one,
// when stopped, writes an MP4 at the output file with the configured size and frame rate, as long as the
// recording lasted: ffmpeg's test pattern, and a tone when an audio source was set.
package com.weldetia.android.device;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {
    private boolean withAudio;
    private long startedAt;

    @Implementation
    @Override
    protected void setAudioSource(int audioSource) {
        withAudio = true;
        super.setAudioSource(audioSource);
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.nanoTime();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        String seconds = String.format(Locale.ROOT, "%.3f", (System.nanoTime() - startedAt) / 1e9);
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + getVideoWidth() + "x" + getVideoHeight() + ":rate=" + getVideoFrameRate()));
        if (withAudio) {
            command.addAll(List.of("-f", "lavfi", "-i", "sine=sample_rate=" + getAudioSamplingRate(),
                    "-ac", String.valueOf(getAudioChannels()), "-c:a", "aac"));
        }
        command.addAll(List.of("-t", seconds, "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
                getOutputPath()));
        MediaTools.run(command);
    }
}
