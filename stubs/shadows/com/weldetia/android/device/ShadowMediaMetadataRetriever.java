// Stand-in for the device's MediaMetadataRetriever (Robolectric's answers only what a test registered):
// width, height, rotation and duration come from Debian's ffprobe, frames from ffmpeg decoded with BitmapFactory.
package com.weldetia.android.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String path;
    private Map<String, String> info;

    @Implementation
    protected void setDataSource(String path) {
        if (!new File(path).isFile()) throw new IllegalArgumentException("no such file: " + path);
        this.path = path;
        info = MediaTools.probe(path);
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return info.get("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return info.get("height");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                // Android counts clockwise, ffprobe counter-clockwise
                int rotation = (int) Math.round(Double.parseDouble(info.getOrDefault("rotation", "0")));
                return String.valueOf(((-rotation) % 360 + 360) % 360);
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(MediaTools.durationMillis(info));
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // a time at or past the end gives the last frame, as on a device
        long lastUs = Math.max(0, MediaTools.durationMillis(info) * 1000L - 100_000);
        String seconds = String.format(Locale.ROOT, "%.3f", Math.min(Math.max(0, timeUs), lastUs) / 1e6);
        byte[] png = MediaTools.run(List.of("ffmpeg", "-v", "error", "-ss", seconds, "-i", path,
                "-frames:v", "1", "-f", "image2pipe", "-c:v", "png", "-"));
        return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
