package com.quanovex;

import com.alibaba.fastjson.JSONObject;
import com.weldetia.android.HostPage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The plug-ins on a page, joined as the uni-app host joins them (HostPage), with Debian's ffmpeg for media. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    protected HostPage host;

    @Before
    public void openPage() {
        host = new HostPage().open();
    }

    @After
    public void closePage() {
        if (host != null) host.close();
    }

    /** The next answer of any callback, keeping Android going until it comes. */
    protected Object next(long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        // The deadline is checked before each run, so a missing answer fails the test instead of
        // hanging it.
        while (host.answers.isEmpty()) {
            assertTrue("no answer within " + seconds + " s", System.currentTimeMillis() < end);
            host.run(20);
        }
        return host.answers.poll();
    }

    /** Skips answers until one with that code comes. */
    protected JSONObject until(Object code, long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (true) {
            // The wait is the time left rounded down to whole seconds, but at least 1. For
            // example, 2.7 s left gives next(2).
            Object answer = next(Math.max(1, (end - System.currentTimeMillis()) / 1000));
            // Codes are compared as strings, so callers may pass 201 or "-2". Answers that are not
            // JSONObjects, such as log lines, are skipped.
            if (answer instanceof JSONObject && String.valueOf(code).equals(((JSONObject) answer).getString("code"))) {
                return (JSONObject) answer;
            }
        }
    }

    protected static String sh(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // All output is read before waitFor, so a full pipe cannot block the process.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // A nonzero exit fails the test, with what the command printed (errors included) as
            // the message.
            assertEquals(output, 0, process.waitFor());
            return output;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** ffprobe's answer for those entries of a file's first stream of that type, as "a,b,c". */
    protected static String probe(String path, String streams, String entries) {
        // csv=p=0 prints only the values, comma-separated. A file with no stream of that type
        // gives "".
        return sh("ffprobe", "-v", "error", "-select_streams", streams, "-show_entries", entries,
                "-of", "csv=p=0", path);
    }

    /** A test video made once with ffmpeg: WxH, seconds long, with a tone, rotated by its display matrix. */
    protected static String video(int width, int height, int seconds, int rotate) {
        // The name leaves out seconds, so whichever length is made first is reused for that size
        // and rotation.
        File file = new File("target/test-videos/" + width + "x" + height + "r" + rotate + ".mp4");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            if (rotate != 0) {
                // The rotated file copies the unrotated one's streams and only adds rotate
                // metadata, so its frames are still WxH.
                sh("ffmpeg", "-v", "error", "-y", "-i", video(width, height, seconds, 0), "-c", "copy",
                        "-metadata:s:v:0", "rotate=" + rotate, file.getPath());
            } else {
                sh("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25",
                        "-f", "lavfi", "-i", "sine=frequency=440", "-t", String.valueOf(seconds),
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", file.getPath());
            }
        }
        return file.getPath();
    }
}
