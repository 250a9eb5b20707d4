// Part of the stand-ins for the device's media framework (see the shadows beside it):
// runs Debian's ffprobe / ffmpeg and reads what they answer.
package com.weldetia.android.device;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MediaTools {
    private MediaTools() {
    }

    /** Runs the command and gives back what it printed on its standard output. */
    static byte[] run(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            process.getOutputStream().close();
            byte[] output = process.getInputStream().readAllBytes();
            process.waitFor();
            return output;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new byte[0];
        }
    }

    /** width, height, rotation (counter-clockwise, as ffprobe gives it) and duration (s) of a video file. */
    static Map<String, String> probe(String path) {
        String output = new String(run(List.of("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:stream_side_data=rotation:format=duration", "-of", "default=noprint_wrappers=1",
                path)), StandardCharsets.UTF_8);
        Map<String, String> info = new HashMap<>();
        for (String line : output.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) info.putIfAbsent(line.substring(0, eq), line.substring(eq + 1).trim());
        }
        return info;
    }

    static int durationMillis(Map<String, String> info) {
        return (int) Math.round(Double.parseDouble(info.getOrDefault("duration", "0")) * 1000);
    }
}
