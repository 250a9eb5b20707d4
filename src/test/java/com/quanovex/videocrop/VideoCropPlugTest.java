package com.quanovex.videocrop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.HostedTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoCropPlugTest extends HostedTest {

    @Test
    public void getVideoInfoGivesTheSizeWithRotationAppliedAndTheDuration() throws Exception {
        host.call("VideoCropPlug.getVideoInfo", "{\"url\":\"" + video(320, 240, 2, 0) + "\"}");
        JSONObject info = (JSONObject) next(5);
        assertEquals(320, info.getIntValue("width"));
        assertEquals(240, info.getIntValue("height"));
        // The duration is in milliseconds, allowed 100 ms either way.
        assertEquals(2000, info.getIntValue("duration"), 100);
        host.call("VideoCropPlug.getVideoInfo", "{\"url\":\"file://" + new File(video(320, 240, 2, 90)).getAbsolutePath() + "\"}");
        info = (JSONObject) next(5);
        // A 90-degree rotation swaps width and height.
        assertEquals(240, info.getIntValue("width"));
        assertEquals(320, info.getIntValue("height"));
        host.call("VideoCropPlug.getVideoInfo", "{\"url\":\"target/no-such.mp4\"}");
        assertEquals("-2", ((JSONObject) next(5)).getString("code"));
    }

    @Test
    public void videoToZipScalesAndPadsToTheAskedSize() throws Exception {
        host.call("VideoCropPlug.videoToZip",
                "{\"url\":\"" + video(320, 240, 2, 0) + "\",\"resolution\":\"360p\",\"ratio\":\"1/1\",\"fps\":25,\"crf\":30}");
        // The first answer, code 1, comes before the final answer with code 0.
        assertEquals(1, ((JSONObject) next(5)).getIntValue("code"));
        JSONObject done = until(0, 30);
        String mp4 = done.getString("mp4");
        assertEquals("360,360", probe(mp4, "v:0", "stream=width,height"));
        // libx264 writes its settings as text into the file. ISO-8859-1 maps each byte to one
        // char, so the search cannot fail on invalid UTF-8.
        assertTrue(new String(Files.readAllBytes(new File(mp4).toPath()), StandardCharsets.ISO_8859_1).contains("crf=30.0"));
        assertEquals(new File(mp4).length(), done.getLongValue("size"));
        assertEquals(2, done.getIntValue("duration"));
        Bitmap image = BitmapFactory.decodeFile(done.getString("image"));
        // Fitting 320x240 into 360x360 gives 360x270, with 45 black rows above and below. Row 10
        // is padding; row 180 is picture.
        assertTrue(Color.red(image.getPixel(180, 10)) < 30); // the padding is black
        assertTrue(Color.red(image.getPixel(180, 180)) + Color.green(image.getPixel(180, 180)) > 60);

        host.call("VideoCropPlug.videoToZip",
                "{\"url\":\"" + video(320, 240, 2, 0) + "\",\"startTime\":0,\"endTime\":1000,\"fps\":25}");
        done = until(0, 30);
        assertEquals(1, done.getIntValue("duration"));
        // endTime 1000 ms keeps the first second.
        assertEquals(1.0, Double.parseDouble(probe(done.getString("mp4"), "v:0", "format=duration")), 0.1);
    }

    @Test
    public void videoToZipInScaleModeCropsTheRectangleOfTheTrimmedPart() throws Exception {
        host.call("VideoCropPlug.videoToZip", "{\"url\":\"" + video(640, 360, 4, 0) + "\",\"mode\":\"scale\","
                + "\"resolution\":\"360p\",\"ratio\":\"1/1\",\"cropRect\":{\"offsetX\":100,\"offsetY\":0,\"width\":200,"
                + "\"height\":300},\"startTime\":1000,\"endTime\":3000,\"codecs\":1,\"quality\":\"hd\",\"fps\":25,"
                + "\"saveToAlbum\":true}");
        JSONObject done = until(0, 30);
        String mp4 = done.getString("mp4");
        // In scale mode, the output takes the crop rectangle's 200x300 rather than the asked 360p
        // 1/1.
        assertEquals("h264,200,300", probe(mp4, "v:0", "stream=codec_name,width,height"));
        assertEquals(2.0, Double.parseDouble(probe(mp4, "v:0", "format=duration")), 0.1);
        // quality "hd" gives crf 18.
        assertTrue(new String(Files.readAllBytes(new File(mp4).toPath()), StandardCharsets.ISO_8859_1).contains("crf=18.0"));
        assertEquals(2, done.getIntValue("duration"));
        // Lets the album save finish before its insert is checked.
        host.run(500);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().stream()
                .anyMatch(insert -> new File(mp4).getName()
                        .equals(insert.getContentValues().get(MediaStore.Video.Media.DISPLAY_NAME))));
    }

    @Test
    public void videoToZipRefusesWhatItCannotDo() throws Exception {
        String[] options = {"{}", "{\"url\":\"target/no-such.mp4\"}", "{\"url\":\"" + video(320, 240, 2, 0) + "\",\"fps\":0}"};
        // No url gives -1, a missing file gives -2, and fps 0 gives -3.
        String[] codes = {"-1", "-2", "-3"};
        for (int i = 0; i < options.length; i++) {
            host.call("VideoCropPlug.videoToZip", options[i]);
            assertEquals(codes[i], until(codes[i], 10).getString("code"));
        }
    }

    @Test
    public void aRunningVideoToZipRefusesAnotherAndEndsWhenCancelled() throws Exception {
        // Ten seconds at 1280x720 keeps the job running while it is refused and cancelled.
        String options = "{\"url\":\"" + video(1280, 720, 10, 0) + "\",\"fps\":25}";
        host.call("VideoCropPlug.videoToZip", options);
        until(1, 10);
        host.call("VideoCropPlug.videoToZip", options);
        until(-4, 5);
        host.call("VideoCropPlug.cancel", "");
        until(2, 5);
        host.run(1500);
        // After a cancel (code 2), no completion (code 0) may follow.
        assertFalse(host.answers.stream().anyMatch(a -> ((JSONObject) a).getIntValue("code") == 0));
    }

    @Test
    public void openCropTrimsAndCropsWhatTheScreenShows() throws Exception {
        host.call("VideoCropPlug.openCrop", "{\"url\":\"" + video(240, 320, 4, 0) + "\",\"maxtime\":30,\"fps\":25}");
        host.run(500);
        VideoCropActivity screen = host.crop.get();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(screen, "mediaPlayer")).isPlaying());
        List<Bitmap> thumbnails = ReflectionHelpers.getField(host.find("videoSliceSeekBar"), "listBitmap");
        // Thumbnails load in the background; this waits up to 100 × 50 ms for all 8.
        for (int i = 0; i < 100 && thumbnails.size() < 8; i++) host.run(50);
        assertEquals(8, thumbnails.stream().filter(b -> b != null).count());
        TextView durationText = (TextView) host.find("durationText");
        assertEquals("4s", durationText.getText().toString());

        // Dragging the left handle from x=5 to 80 shortens the trimmed part.
        host.drag("progress_horizontal", 5, 80);
        HorizontalListView handles = (HorizontalListView) host.find("progress_horizontal");
        long trimmed = handles.getEndTime() - handles.getStartTime();
        assertTrue(trimmed < 4000);
        assertNotEquals("4s", durationText.getText().toString());
        host.tap("tabMode");
        assertEquals(R.drawable.cut_ratio,
                shadowOf(((ImageView) host.find("tabMode")).getDrawable()).getCreatedFromResId());
        host.tap("check");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progressView).getVisibility());

        JSONObject done = until(0, 30);
        // The duration answered is in whole seconds, truncated. For example, 3400 ms gives 3.
        assertEquals(trimmed / 1000, done.getLongValue("duration"));
        assertEquals(trimmed / 1000.0, Double.parseDouble(probe(done.getString("mp4"), "v:0", "format=duration")), 0.15);
        assertEquals(new File(done.getString("mp4")).length(), done.getLongValue("size"));
        assertTrue(new File(done.getString("image")).isFile());
    }

    @Test
    public void openCropKeepsTheTrimTheHandlesShowAndCropsWhereThePictureIsScrolled() throws Exception {
        String url = "target/test-videos/white-right-edge.mp4"; // blue, with a white strip along its right edge
        sh("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:size=640x360:rate=25", "-t", "4",
                "-vf", "drawbox=x=620:y=0:w=20:h=360:color=white:t=fill", "-pix_fmt", "yuv420p", url);
        host.call("VideoCropPlug.openCrop", "{\"url\":\"" + url + "\",\"mode\":\"scale\",\"resolution\":\"360p\","
                + "\"ratio\":\"1/1\",\"maxtime\":30,\"fps\":25}");
        host.run(500);
        HorizontalListView handles = (HorizontalListView) host.find("progress_horizontal");
        int width = handles.getWidth();
        host.drag("progress_horizontal", width - 10, width / 2f); // the right handle to the middle
        host.drag("progress_horizontal", 5, width * 0.75f); // the left handle past it goes back
        assertEquals(0, handles.getStartTime());
        long trimmed = handles.getEndTime();
        // A scroll far past the end stops at the right edge, so the crop must include the white
        // strip.
        host.find("horizontalscrollView").scrollTo(10 * width, 0); // the picture scrolled to its right end
        host.tap("check");

        JSONObject done = until(0, 30);
        assertEquals(trimmed / 1000.0, Double.parseDouble(probe(done.getString("mp4"), "v:0", "format=duration")), 0.15);
        Bitmap image = BitmapFactory.decodeFile(done.getString("image"));
        int edge = image.getPixel(image.getWidth() - 5, image.getHeight() / 2);
        // White has high red and blue, while the blue background has little red.
        assertTrue(Color.red(edge) > 200 && Color.blue(edge) > 200);
    }

    @Test
    public void openCropIsCancelledOrRefused() throws Exception {
        host.call("VideoCropPlug.openCrop", "{}");
        assertEquals("-1", ((JSONObject) next(2)).getString("code"));
        host.call("VideoCropPlug.openCrop", "{\"url\":\"target/no-such.mp4\"}");
        assertEquals("-2", ((JSONObject) next(2)).getString("code"));

        host.call("VideoCropPlug.openCrop", "{\"url\":\"" + video(320, 240, 2, 0) + "\",\"maxtime\":1,\"fps\":25}");
        host.run(500);
        // maxtime 1 against a 2 s clip: check only toasts, and the screen stays open.
        host.tap("check");
        assertEquals("裁剪视频时间最大不能超过1秒", ShadowToast.getTextOfLatestToast());
        assertFalse(host.crop.get().isFinishing());
        host.tap("cancel");
        // Cancelling the screen answers code 1.
        assertEquals(1, ((JSONObject) next(2)).getIntValue("code"));
    }

    @Test
    public void deleteCacheEmptiesTheCropVideoFolder() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "cropVideo/old.mp4");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1});
        host.call("VideoCropPlug.deleteCache", "");
        // Deletion is asynchronous; this polls up to 100 × 20 ms.
        for (int i = 0; i < 100 && cached.exists(); i++) host.run(20);
        assertFalse(cached.exists());
    }

    @Test
    public void ffmpegLogsEachLineThenAnswersItsOutcome() throws Exception {
        String out = new File("target/test-videos/command.mp4").getAbsolutePath();
        // The command may begin with "ffmpeg" or not; both forms are run.
        host.call("VideoCropPlug.FFmpeg", "{\"command\":\"ffmpeg -f lavfi -i testsrc=size=160x120 -t 1 -y " + out + "\"}");
        Object answer = next(10);
        // Log lines arrive as Strings before the JSONObject with the outcome.
        assertTrue(answer instanceof String);
        while (answer instanceof String) answer = next(10);
        assertEquals(0, ((JSONObject) answer).getIntValue("code"));
        assertTrue(new File(out).isFile());

        host.call("VideoCropPlug.FFmpeg", "{\"command\":\"-i target/no-such.mp4 " + out + "\"}");
        assertEquals(-1, until(-1, 10).getIntValue("code"));
        host.call("VideoCropPlug.FFmpeg", "{}");
        assertEquals("FFmpeg 命令不能为空，请填写FFmpeg 相关执行命令", next(2));
    }

    @Test
    public void ffmpegCancelEndsTheRunningCommand() throws Exception {
        // -re reads the input at its own speed, so the 30 s run is still going when it is
        // cancelled.
        host.call("VideoCropPlug.FFmpeg", "{\"command\":\"-re -f lavfi -i testsrc -t 30 -f null -\"}");
        host.run(500);
        host.call("VideoCropPlug.ffmpegCancel", "");
        assertEquals(1, until(1, 5).getIntValue("code"));
    }

    @Test
    public void ffprobeLogsTheCommandsOutput() throws Exception {
        host.call("VideoCropPlug.FFprobe",
                "{\"command\":\"ffprobe -v error -show_entries format=duration " + video(320, 240, 2, 0) + "\"}");
        // [/FORMAT] closes ffprobe's format section, so this reads every line of the section.
        while (!"[/FORMAT]".equals(next(5))) {
            // the lines of the format section
        }
        host.call("VideoCropPlug.FFprobe", "{}");
        assertEquals("FFprobe 命令不能为空，请填写FFprobe 相关执行命令", next(2));
    }
}
