/*
 * Drives RecordPlug through HostPage as a page's script would: a test calls module methods and
 * then waits for callback answers by their code, skipping any others. The host grants permissions,
 * screen capture and the overlay setting as they are asked for, so recording starts without
 * prompts. Recorded files are checked with ffprobe, and files saved to the album are checked
 * through Robolectric's content resolver. Most tests wait for a 202 answer before acting, then
 * stop the recording and wait for 200, which carries the result.
 */
package com.quanovex.unirecord;

import android.app.Application;
import android.app.Service;
import android.graphics.Point;
import android.provider.MediaStore;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.HostedTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordPlugTest extends HostedTest {
    /**
     * This is the same Robolectric application the host and plug-in use, so its cache dir, files
     * dir and content resolver are the ones they write to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void getHash256AnswersTheSha256OfAnExistingFileOnly() throws Exception {
        File file = new File(app.getCacheDir(), "hash.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        host.call("RecordPlug.getHash256", "{\"path\":\"file://" + file.getPath() + "\"}");
        JSONObject answer = (JSONObject) next(2);
        assertEquals(0, answer.getIntValue("code"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", answer.getString("sha256"));

        host.call("RecordPlug.getHash256", "{\"path\":\"/no/such/file\"}");
        assertEquals(-2, ((JSONObject) next(2)).getIntValue("code"));
    }

    @Test
    public void startRecordsTheScreenUntilStopThenSavesToTheAlbum() throws Exception {
        host.call("RecordPlug.setOnStateListener", "{\"resolution\":\"540p\"}");
        host.call("RecordPlug.start", "");
        // 201 must arrive within 10 s, then two 202 answers with time 1 and 2 follow within 3 s
        // each.
        until(201, 10);
        assertEquals(1, until(202, 3).getIntValue("time"));
        assertEquals(2, until(202, 3).getIntValue("time"));
        host.call("RecordPlug.stop", "");
        until(208, 5);
        JSONObject done = until(200, 20);

        Point screen = new Point();
        host.page.get().getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The expected height keeps the screen's ratio at width 540, truncated: a 1080x1920 screen
        // gives 1920 / 1080 * 540 = 960.
        int height = (int) ((float) screen.y / screen.x * 540);
        assertEquals(540, done.getIntValue("width"));
        assertEquals(height, done.getIntValue("height"));
        String video = done.getString("videoPath");
        // The file's height is the reported height rounded up to even: a reported 961 is checked
        // as 962, while 960 stays 960.
        assertEquals("540," + (height + height % 2), probe(video, "v:0", "stream=width,height"));
        assertEquals("audio", probe(video, "a", "stream=codec_type"));
        assertEquals(new File(video).length(), done.getLongValue("size"));
        byte[] cover = Files.readAllBytes(new File(done.getString("coverImage")).toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {cover[0], cover[1]});

        // 205 comes after 200. The album copy is then found among the resolver's inserts by the
        // DISPLAY_NAME that SaveUtils sets.
        until(205, 5);
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().stream().anyMatch(insert ->
                new File(video).getName().equals(insert.getContentValues().get(MediaStore.Video.Media.DISPLAY_NAME))));
    }

    @Test
    public void maxTimeStopsTheRecordingByItself() throws Exception {
        recordUntilTheFirstSecond("{\"maxTime\":2,\"saveAlbum\":false}");
        // With maxTime 2, the floating window shows elapsed over maximum, such as 00:01/00:02.
        assertTrue(((TextView) host.find("update_time")).getText().toString().matches("00:0\\d/00:02"));
        // Stop is never called, so the 200 with duration 2 and the later 204 come from the time
        // limit alone.
        assertEquals(2, until(200, 20).getIntValue("duration"));
        until(204, 5);
    }

    @Test
    public void playbackAudioIsMergedAndTheFrameRateConverted() throws Exception {
        recordUntilTheFirstSecond("{\"audioType\":1,\"enableFrameRate\":true,\"frameRate\":15,\"saveAlbum\":false}");
        until(202, 3);
        host.call("RecordPlug.stop", "");
        int progressLines = 0;
        JSONObject answer;
        // Every answer is read here instead of through until, so the 208s before the 200 can be
        // counted; any gap over 30 s fails the test.
        while ((answer = (JSONObject) next(30)).getIntValue("code") != 200) {
            if (answer.getIntValue("code") == 208) progressLines++;
        }
        assertTrue(progressLines > 1);
        assertEquals(2, answer.getIntValue("duration"));
        assertEquals("audio", probe(answer.getString("videoPath"), "a", "stream=codec_type"));
        assertEquals("15/1", probe(answer.getString("videoPath"), "v:0", "stream=r_frame_rate"));
    }

    @Test
    public void muteRecordsNoSoundAndHideFloatShowsNoWindow() throws Exception {
        File folder = new File(app.getCacheDir(), "records"); // named without a trailing slash
        recordUntilTheFirstSecond("{\"mute\":true,\"hideFloat\":true,\"resolution\":\"1080p\",\"saveAlbum\":false,"
                + "\"savaFolderPath\":\"" + folder.getPath() + "\"}");
        // find throws when no window shows a view with that id.
        assertThrows(IllegalArgumentException.class, () -> host.find("update_time"));
        host.call("RecordPlug.stop", "");
        String video = until(200, 20).getString("videoPath");
        // The folder is given without a trailing slash, yet the video must land directly inside
        // it.
        assertEquals(folder, new File(video).getParentFile());
        // ffprobe prints nothing when no audio stream matches, so an empty string means there is
        // no audio track.
        assertEquals("", probe(video, "a", "stream=codec_type"));
        assertEquals("1080", probe(video, "v:0", "stream=width"));
    }

    @Test
    public void theFloatingWindowShowsTheTimeInItsStyleAndAnswers203WhenTapped() throws Exception {
        // Index 0 is the minutes:seconds form of floatStyle 0, index 1 the hours:minutes:seconds
        // form of style 1.
        String[] formats = {"00:0\\d", "00:00:0\\d"};
        for (int style = 0; style < formats.length; style++) {
            // Both rounds use one host, so the second recording starts on the module instance the
            // first one used.
            recordUntilTheFirstSecond("{\"floatStyle\":" + style + ",\"saveAlbum\":false}");
            assertTrue(((TextView) host.find("update_time")).getText().toString().matches(formats[style]));
            // The tap is a down and an up at the view's middle, sent through the floating window's
            // root view.
            host.tap("float_frameLayout");
            until(203, 3);
            host.call("RecordPlug.stop", "");
            until(200, 20);
        }
    }

    // setOnStateListener with that config, start, and wait for the first 202
    private void recordUntilTheFirstSecond(String config) throws Exception {
        host.call("RecordPlug.setOnStateListener", config);
        host.call("RecordPlug.start", "");
        until(202, 10);
    }

    @Test
    public void theServiceRestartedByTheSystemWithoutAnIntentKeepsRunning() {
        RecordService service = Robolectric.buildService(RecordService.class).create().get();
        // A null intent with START_FLAG_RETRY is how the system restarts a sticky service; it must
        // answer START_STICKY again.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
    }

    @Test
    public void startBeforeSetOnStateListenerOnlyToasts() throws Exception {
        host.call("RecordPlug.start", "");
        // The toast shows on the main looper, so the looper must run before the toast is read.
        host.run(300);
        assertEquals("需要设置 setOnStateListener 回调事件才可录屏", ShadowToast.getTextOfLatestToast());
        // No activity was started for a result, so no screen-capture consent was asked for, and no
        // callback answered.
        assertNull(shadowOf(host.page.get()).getNextStartedActivityForResult());
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void screenshotAnswersAPngOfThePage() throws Exception {
        host.call("RecordPlug.screenshot", "");
        JSONObject answer = (JSONObject) next(5);
        assertEquals(0, answer.getIntValue("code"));
        byte[] png = Files.readAllBytes(new File(answer.getString("path")).toPath());
        // Bytes 1 to 3 of the PNG signature spell "PNG".
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void theOverlayPermissionIsGrantedInItsSettingsScreen() throws Exception {
        assertEquals(false, host.call("RecordPlug.isFloatPermission", ""));
        host.call("RecordPlug.openFloatSettings", "");
        // The host answers the overlay settings screen by allowing overlays, so isFloatPermission
        // turns true.
        host.run(100);
        assertEquals(true, host.call("RecordPlug.isFloatPermission", ""));
    }

    @Test
    public void thePagesLifeCycleReachesTheRecorder() throws Exception {
        host.call("RecordPlug.setOnStateListener", "{\"saveAlbum\":false}");
        host.call("RecordPlug.start", "");
        until(201, 10);
        host.pause();
        // The host passes pause and resume on to the module, and the static flag follows them.
        assertTrue(RecordService.isBackground);
        host.resume();
        assertFalse(RecordService.isBackground);
        host.close();
        // close already ran here; host is cleared so the @After step does not close it a second
        // time.
        host = null;
        File[] recorded = app.getExternalFilesDir("ScreenRecord").listFiles((dir, name) -> name.endsWith(".mp4"));
        // The recording ended by the page's destruction leaves exactly one non-empty mp4 in the
        // app's ScreenRecord files folder.
        assertEquals(1, recorded.length);
        assertTrue(recorded[0].length() > 0);
    }
}
