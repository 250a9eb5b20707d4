/*
 * Exposes video trimming, scaling, cropping and compression, plus raw FFmpeg and FFprobe commands,
 * to JavaScript as a Weex module. openCrop reads the source size from metadata and works out an
 * output size. It then opens VideoCropActivity with startActivityForResult, and onActivityResult
 * grabs a cover frame and reports the result. videoToZip builds an FFmpeg command itself and
 * streams percentage progress by parsing FFmpeg log lines; on success dealwith grabs a cover frame
 * and sends the final result. Results go to the callback held in _jsCallback, so a new request
 * takes over that receiver. The cropping, deleting and executing flags make videoToZip,
 * deleteCache and the raw-command methods refuse or skip a call while their own earlier job is
 * still marked as running.
 */
package com.quanovex.videocrop;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Size;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.LogCallback;
import com.arthenica.mobileffmpeg.LogMessage;
import com.quanovex.unirecord.SaveUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCropPlug extends WXModule {

    /**
     * Callback of the latest openCrop or videoToZip call. onActivityResult, dealwith and
     * sendProgress all report to it, so a later call redirects any results still pending.
     */
    private JSCallback _jsCallback;
    /**
     * Matched in onActivityResult so only the result of the crop screen opened here is handled.
     */
    private final int CROP_REQUEST_CODE = 10012;
    /**
     * Set just before videoToZip starts its FFmpeg job and cleared in that job's completion
     * callback whatever the outcome. cancel only calls FFmpeg.cancel while it is true.
     */
    private boolean cropping = false; //视频处理中，同一时间只处理一个
    private boolean deleting = false; //删除缓存中
    /**
     * Shared by the FFprobe and FFmpeg methods, so a running raw FFprobe command blocks a raw
     * FFmpeg command and the reverse. ffmpegCancel clears it at once.
     */
    private boolean executing = false; //FFmpeg执行操作中
    /**
     * Taken from the latest request and read later in the completion callbacks, which copy the
     * output into the album when it is true.
     */
    private boolean saveToAlbum;

    /**
     * Validates the source, works out the output size and opens the crop screen; the outcome
     * arrives in onActivityResult. Errors use the string codes "-1" (empty url) and "-2" (file
     * missing) and are sent with invoke, which ends the callback.
     */
    @JSMethod(uiThread = true)
    public void openCrop(JSONObject options, JSCallback callback) {
        _jsCallback = callback;
        String url = options.getString("url");
        JSONObject json = new JSONObject();
        if (TextUtils.isEmpty(url)) {
            json.put("code", "-1");
            json.put("msg", "url视频路径不能为空");
            callback.invoke(json);
            return;
        }
        url = url.replace("file://", "");
        if (!fileIsExists(url)) {
            json.put("code", "-2");
            json.put("msg", "视频文件不存在");
            callback.invoke(json);
            return;
        }
        String resolution = options.getString("resolution");
        if (!TextUtils.isEmpty(resolution)){
            resolution = resolution.toLowerCase();
        }
        String resolutionMax = options.getString("resolutionMax");
        if (!TextUtils.isEmpty(resolutionMax)){
            resolutionMax = resolutionMax.toLowerCase();
        }
        String cropMode = options.getString("mode");
        if (!TextUtils.isEmpty(cropMode)){
            cropMode = cropMode.toLowerCase();
        }
        String quality = options.getString("quality");
        if (!TextUtils.isEmpty(quality)){
            quality = quality.toLowerCase();
        }
        String ratio = options.getString("ratio");
        // getIntValue yields 0 for absent keys, so missing mintime, maxtime, codecs, gop, fps or
        // crf values are passed on to the crop screen as 0.
        int minTime = options.getIntValue("mintime");
        int maxTime = options.getIntValue("maxtime");
        int codecs = options.getIntValue("codecs");
        int gop = options.getIntValue("gop");
        int fps = options.getIntValue("fps");
        int crf = options.getIntValue("crf");
        String maxTimeTip = options.getString("maxTimeTip");
        String saveDirectory = options.getString("saveDirectory");
        saveToAlbum = options.getBooleanValue("saveToAlbum");

        MediaMetadataRetriever mMetadataRetriever = new MediaMetadataRetriever();
        mMetadataRetriever.setDataSource(url);
        int originalHeight = Integer.valueOf(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originalWidth = Integer.valueOf(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        String rotation = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // Turns stored dimensions into displayed ones: a clip stored as 1920x1080 with rotation 90
        // becomes width 1080 and height 1920.
        if ("90".equals(rotation) || "270".equals(rotation)){
            // 需要交换视频高度和宽度
            int h = originalHeight;
            originalHeight = originalWidth;
            originalWidth = h;
        }
        release(mMetadataRetriever);
        Size size;

        // The output size comes from one of three sources: an exact resolution, a resolutionMax
        // cap, or the original size. A height of 0 from getResolutionSize means the ratio is not
        // in its table, so the height is then derived from the source aspect.
        if (TextUtils.isEmpty(resolution)){
            if (!TextUtils.isEmpty(resolutionMax)){
                // The preset number is compared with the source width because getResolutionSize
                // uses it as the output width. With resolutionMax "720p", a source 1080 wide is
                // capped (720 <= 1080), while one 540 wide keeps its own size.
                int maxHeight = Integer.parseInt(resolutionMax.replace("p", ""));
                if (maxHeight <= originalWidth){
                    size = getResolutionSize(resolutionMax, ratio);
                    if (size.getHeight() == 0){
                        // Keeps the source aspect at the chosen width. For example, 1920x1080 at
                        // width 540 gives 1080/1920*540 = 303.75, truncated to 303 and then bumped
                        // to 304.
                        int h = (int) ((float)originalHeight / originalWidth * size.getWidth());
                        if (h % 2 != 0) h += 1;//FFmpeg库判断得是偶数
                        size = new Size(size.getWidth(), h);
                    }
                } else {
                    // 最大尺寸分辨率比视频原尺寸大 不处理直接使用原尺寸
                    size = new Size(originalWidth, originalHeight);
                }
            } else {
                // 使用原尺寸
                size = new Size(originalWidth, originalHeight);
            }
        } else {
            // An exact resolution is applied even when it is larger than the source. An unknown
            // preset gives width 0, so the derived height is 0 too and the size ends up 0x0.
            size = getResolutionSize(resolution, ratio);
            if (size.getHeight() == 0){
                int h = (int) ((float)originalHeight / originalWidth * size.getWidth());
                if (h % 2 != 0) h += 1;//FFmpeg库判断得是偶数
                size = new Size(size.getWidth(), h);
            }
        }
        // Every option, together with the computed outWidth and outHeight, goes to the crop screen
        // as an extra.
        Intent intent = new Intent(mWXSDKInstance.getContext(), VideoCropActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("originalHeight",originalHeight);
        intent.putExtra("originalWidth", originalWidth);
        intent.putExtra("mintime", minTime);
        intent.putExtra("maxtime",maxTime);
        intent.putExtra("maxTimeTip", maxTimeTip);
        intent.putExtra("framerate", fps);
        intent.putExtra("quality", quality);
        intent.putExtra("showModeButton", options.getBoolean("showModeButton"));
        intent.putExtra("mode", cropMode);
        intent.putExtra("resolution",resolution);
        intent.putExtra("ratio", ratio);
        intent.putExtra("outHeight",size.getHeight());
        intent.putExtra("outWidth",size.getWidth());
        intent.putExtra("codecs",codecs);
        intent.putExtra("gop",gop);
        intent.putExtra("crf", crf);
        intent.putExtra("saveDirectory", saveDirectory);
        intent.putExtra("resolutionMax", resolutionMax);

        // The output path is chosen here, so the crop screen writes to a fresh timestamped file
        // under the chosen directory.
        String outPutPath = getOutVideoPath(saveDirectory);
        intent.putExtra("outVideoPath", outPutPath);

        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, CROP_REQUEST_CODE);
    }

    // 接收剪辑结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the crop screen's request with result code 10023 is handled. Any other result code
        // leaves the JS callback uncalled.
        if (requestCode == CROP_REQUEST_CODE && resultCode == 10023){
            String outpath = data.getStringExtra("outpath");
            long duration = data.getLongExtra("duration", 0);
            // A 10023 result with no outpath is reported as a user cancel with code 1.
            if (!TextUtils.isEmpty(outpath)){
                // The cover path is the video path with a trailing mp4 swapped for jpg, for
                // example /x/clip.mp4 becomes /x/clip.jpg.
                String image = outpath.replaceAll("mp4$", "jpg");
                // -ss 0.2 -vframes 1 takes a single frame 0.2 seconds in, and -y overwrites any
                // earlier cover at that path.
                FFmpeg.executeAsync("-i "+outpath+" -ss 0.2 -vframes 1 -y "+image, new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        File videoFile = new File(outpath);
                        JSONObject json = new JSONObject();
                        json.put("code", 0);
                        json.put("msg", "裁剪视频成功");
                        // A failed cover grab does not fail the result: the image key is simply
                        // left out and code stays 0.
                        if (returnCode == Config.RETURN_CODE_SUCCESS) {
                            json.put("image", image);
                        }
                        json.put("mp4", outpath);
                        json.put("size", videoFile.length());
                        // The duration extra is in milliseconds and integer division turns it into
                        // whole seconds, for example 15800 becomes 15.
                        json.put("duration", duration / 1000);
                        _jsCallback.invoke(json);
                        if (saveToAlbum){
                            String cropOutputPath = outpath.replace("file://", "");
                            SaveUtils.saveVideoToAlbum(mWXSDKInstance.getContext(), cropOutputPath);
                        }
                    }
                });
            } else {
                JSONObject json = new JSONObject();
                json.put("code", 1);
                json.put("msg", "用户取消操作");
                _jsCallback.invoke(json);
            }
        }
    }

    // 取消视频转换
    @JSMethod(uiThread = false)
    public void cancel(){
        // Has effect only while a videoToZip job is marked running. That job's completion callback
        // then sees RETURN_CODE_CANCEL and reports code 2.
        if (cropping){
            FFmpeg.cancel();
        }
    }

    /**
     * 视频裁剪/压缩处理，通过回调返回进度和结果
     *    -ss 开始时间（秒）；
     *    -t 时长（秒）；
     *    -i 输入视频文件；
     */
    @JSMethod(uiThread = false)
    public void videoToZip(JSONObject options, JSCallback callback){
        // The busy check comes before _jsCallback is replaced, so progress from the running job
        // still goes to its own caller. The rejection uses invokeAndKeepAlive, so this caller's
        // callback stays open.
        if (cropping){
            JSONObject json = new JSONObject();
            json.put("code", "-4");
            json.put("msg", "视频正在处理中,请稍等或取消后再操作");
            callback.invokeAndKeepAlive(json);
            return;
        }
        _jsCallback = callback;
        String url = options.getString("url");
        JSONObject json = new JSONObject();
        if (TextUtils.isEmpty(url)) {
            json.put("code", "-1");
            json.put("msg", "url视频路径不能为空");
            callback.invoke(json);
            return;
        }
        url = url.replace("file://", "");
        if (!fileIsExists(url)) {
            json.put("code", "-2");
            json.put("msg", "视频文件不存在");
            callback.invoke(json);
            return;
        }
        // FFMPEG命令
        String command;
        final String savePath;
        long totalTime;
        String resolution = options.getString("resolution");
        if (!TextUtils.isEmpty(resolution)){
            resolution = resolution.toLowerCase();
        }
        String resolutionMax = options.getString("resolutionMax");
        if (!TextUtils.isEmpty(resolutionMax)){
            resolutionMax = resolutionMax.toLowerCase();
        }
        String mode = options.getString("mode");
        if (!TextUtils.isEmpty(mode)){
            mode = mode.toLowerCase();
        }
        String quality = options.getString("quality");
        if (!TextUtils.isEmpty(quality)){
            quality = quality.toLowerCase();
        }
        String ratio = options.getString("ratio");
        // Null ratio and resolution become empty strings so the later isEmpty checks and
        // getResolutionSize see a non-null value.
        if (TextUtils.isEmpty(ratio)) ratio = "";
        if (TextUtils.isEmpty(resolution)) resolution = "";
        // startTime and endTime are in milliseconds and are divided by 1000 when the command is
        // built. Absent values are 0, which means the whole clip is processed.
        int startTime = options.getIntValue("startTime");
        int endTime = options.getIntValue("endTime");
        int codecs = options.getIntValue("codecs");
        int gop = options.getIntValue("gop");
        int fps = options.getIntValue("fps");
        int crf = options.getIntValue("crf");
        JSONObject cropRect = options.getJSONObject("cropRect");
        String saveDirectory = options.getString("saveDirectory");
        saveToAlbum = options.getBooleanValue("saveToAlbum");
        Size size;
        MediaMetadataRetriever mMetadataRetriever = new MediaMetadataRetriever();
        mMetadataRetriever.setDataSource(url);
        int originalHeight = Integer.valueOf(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originalWidth = Integer.valueOf(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        // The duration in milliseconds becomes the progress total when the whole clip is
        // processed.
        int originalDuration = Integer.valueOf(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        String rotation = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if ("90".equals(rotation) || "270".equals(rotation)){
            // 需要交换视频高度和宽度
            int h = originalHeight;
            originalHeight = originalWidth;
            originalWidth = h;
        }
        release(mMetadataRetriever);
        // Computed after the rotation swap. Above 1 is treated as landscape, below 1 as portrait,
        // and exactly 1 as square.
        float originalRatio = (float) originalWidth/originalHeight;
        if (TextUtils.isEmpty(resolution)){
            if (!TextUtils.isEmpty(resolutionMax)){
                int maxHeight = Integer.parseInt(resolutionMax.replace("p", ""));
                if (maxHeight <= originalWidth){
                    size = getResolutionSize(resolutionMax, ratio);
                    if (size.getHeight() == 0){
                        int h = (int) ((float)originalHeight / originalWidth * size.getWidth());
                        if (h % 2 != 0) h += 1; //FFmpeg要求为偶数
                        size = new Size(size.getWidth(), h);
                    }
                } else {
                    // 最大尺寸分辨率比视频原尺寸大 不处理直接使用原尺寸
                    size = new Size(originalWidth, originalHeight);
                }
            } else {
                // 使用原尺寸
                size = new Size(originalWidth, originalHeight);
            }
        } else {
            size = getResolutionSize(resolution, ratio);
            if (size.getHeight() == 0){
                int h = (int) ((float)originalHeight / originalWidth * size.getWidth());
                if (h % 2 != 0) h += 1;
                size = new Size(size.getWidth(), h);
            }
        }
        // codecs 1 selects libx264 and 2 selects libx265. Any other value leaves it empty, and the
        // commands then omit both -c:v and -c:a copy.
        String codecString = "";
        if (codecs == 1) codecString = "libx264";
        if (codecs == 2) codecString = "libx265";
        int crfDefault = 0;
        // Maps quality to a default CRF: ssd 15, hd 18, ld 28, anything else 23. In x264 and x265
        // a lower CRF means higher quality and larger files.
        switch (quality == null ? "" : quality) {
            case "hd":
                crfDefault = 18; break;
            case "ld":
                crfDefault = 28; break;
            case "ssd":
                crfDefault = 15; break;
            default:
                crfDefault = 23;
        }
        // A caller's crf is used only if it is between 1 and 99. For example, crf 0 with quality
        // "ld" ends up as 28.
        if (crf <= 0 || crf >= 100 ) {
            crf = crfDefault;
        }
        // When mode is "scale" the else branch below runs, which scales to cover the target and
        // then crops. Any other mode runs the scale-and-pad branch.
        boolean justScale = !TextUtils.isEmpty(mode) && mode.equals("scale");
        savePath = getOutVideoPath(saveDirectory);
        int scaleWidth = 0;
        int scaleHeight = 0;
        int outH = 0;
        int outW = 0;
        // Pad branch: the scale fits the frame inside outW x outH, with -1 letting FFmpeg keep the
        // aspect, and pad centres the result on black. For example, 1920x1080 into 720x1280 scales
        // to 720x405 and adds about 437 black rows above and below.
        if (!justScale){
            outW = size.getWidth();
            outH = size.getHeight();
            if (originalRatio > 1){//横屏
                scaleWidth = outW;
                scaleHeight = -1;
            } else if (originalRatio < 1){//竖屏
                scaleWidth = -1;
                scaleHeight = outH;
            } else {
                //正方形
                scaleWidth = outW;
                scaleHeight = outH;
            }
            // Trims only when endTime is above 0 and startTime is not negative. From 2000 to 7000
            // ms this gives -ss 2.000000 -t 5.000000 and a progress total of 5000 ms.
            if (startTime >= 0 && endTime > 0){
                int trimDuration = endTime - startTime;
                totalTime = trimDuration;
                if (TextUtils.isEmpty(codecString)) {
                    // With no codec set, the encoder is left to FFmpeg's default for an .mp4
                    // output, and audio gets FFmpeg's default handling instead of -c:a copy.
                    command = String.format("-i %s -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -crf %d -y %s", url, (float)startTime / 1000, (float)trimDuration / 1000, scaleWidth, scaleHeight, outW, outH, fps, gop, crf, savePath);
                } else {
                    command = String.format("-i %s -ss %f -t %f -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -c:a copy -y %s", url, (float)startTime / 1000, (float)trimDuration / 1000, scaleWidth, scaleHeight, outW, outH, fps, gop, codecString, crf, savePath);
                }
            } else {
                //全片处理
                totalTime = originalDuration;
                // Same filter without -ss and -t, so progress is measured against the full source
                // duration.
                if (TextUtils.isEmpty(codecString)) {
                    command = String.format("-i %s -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -crf %d -y %s", url, scaleWidth, scaleHeight, outW, outH, fps, gop, crf, savePath);
                } else {
                    command = String.format("-i %s -vf \"scale=%d:%d, pad=%d:%d:(ow-iw)/2:(oh-ih)/2:black\" -r %d -g %d -c:v %s -crf %d -c:a copy -y %s", url, scaleWidth, scaleHeight, outW, outH, fps, gop, codecString, crf, savePath);
                }
            }
        } else {
            // Crop branch: the scale covers the target instead of fitting it. A landscape source
            // gets its height set to outH, a portrait source gets its width set to outW, and crop
            // then cuts outW x outH at the offset.
            outW = size.getWidth();
            outH = size.getHeight();
            if (originalRatio > 1){//横屏
                scaleWidth = -1;
                scaleHeight = outH;
            } else if (originalRatio < 1){//竖屏
                scaleWidth = outW;
                scaleHeight = -1;
            } else {
                //正方形
                scaleWidth = outW;
                // Example without cropRect: 1920x1080 with 720p and 1/1 scales to 1280x720, then
                // crop=720:720:0:0 keeps the leftmost 720 columns.
                scaleHeight = outH;
            }
            int offsetX = 0;
            int offsetY = 0;
            // cropRect replaces the crop size and offset, in pixels of the scaled frame.
            // getInteger returns a boxed value assigned to int, so all four keys must be present
            // as numbers.
            if (cropRect != null) {
                offsetX = cropRect.getInteger("offsetX");
                offsetY = cropRect.getInteger("offsetY");
                outW = cropRect.getInteger("width");
                outH = cropRect.getInteger("height");
            }

            if (startTime >= 0 && endTime > 0){
                int trimDuration = endTime - startTime;
                totalTime = trimDuration;
                if (TextUtils.isEmpty(codecString)) {
                    command = String.format("-i %s -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -crf %d -y %s", url, (float)startTime / 1000, (float)trimDuration / 1000, scaleWidth, scaleHeight, outW, outH, offsetX, offsetY, fps, gop, crf, savePath);
                } else {
                    command = String.format("-i %s -ss %f -t %f -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -c:a copy -y %s", url, (float)startTime / 1000, (float)trimDuration / 1000, scaleWidth, scaleHeight, outW, outH, offsetX, offsetY, fps, gop, codecString, crf, savePath);
                }
            } else {
                //全片处理
                totalTime = originalDuration;
                if (TextUtils.isEmpty(codecString)) {
                    command = String.format("-i %s -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -crf %d -y %s", url, scaleWidth, scaleHeight, outW, outH, offsetX, offsetY, fps, gop, crf, savePath);
                } else {
                    command = String.format("-i %s -vf \"scale=%d:%d,crop=%d:%d:%d:%d\" -r %d -g %d -c:v %s -crf %d -c:a copy -y %s", url, scaleWidth, scaleHeight, outW, outH, offsetX, offsetY, fps, gop, codecString, crf, savePath);
                }
            }
        }
        // Registers the library-wide log callback, replacing any one set by the FFmpeg or FFprobe
        // methods, so every log line during this job is parsed for progress against totalTime.
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                sendProgress(message.getText(), totalTime);
            }
        });

        // Set before the job starts so a second videoToZip during the run is rejected. Cleared
        // first thing in the completion callback.
        cropping = true;
        new Thread(new Runnable(){
            @Override
            public void run() {
                // The thread only launches the asynchronous execution; the outcome arrives in
                // apply below.
                FFmpeg.executeAsync(command, new ExecuteCallback(){
                    @Override
                    public void apply(long executionId, int returnCode) {
                        cropping = false;//解除正在剪辑中标记
                        // On success a final 100 percent progress message (code 1) goes out first.
                        // dealwith then sends the code 0 result after extracting the cover.
                        if (returnCode == Config.RETURN_CODE_SUCCESS) {
                            JSONObject json = new JSONObject();
                            json.put("code", 1);
                            json.put("progress", 100);
                            json.put("msg", "视频处理进度百分比");
                            _jsCallback.invokeAndKeepAlive(json);
                            dealwith(savePath, (int) totalTime);
                        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                            JSONObject json = new JSONObject();
                            json.put("code", 2);
                            json.put("msg", "取消成功");
                            if (_jsCallback != null){
                                _jsCallback.invokeAndKeepAlive(json);
                            }
                        } else {
                            JSONObject json = new JSONObject();
                            json.put("code", -3);
                            json.put("errorCode", returnCode);
                            json.put("msg", "视频处理错误");
                            if (_jsCallback != null){
                                _jsCallback.invokeAndKeepAlive(json);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 视频裁剪后置处理
     */
    private void dealwith(String outpath, int duration){
        // 截取视频封面
        String image = outpath.replaceAll("mp4$", "jpg");
        // Same cover-and-report step as onActivityResult. Here the final result uses invoke, which
        // closes the callback after the keep-alive progress messages.
        FFmpeg.executeAsync("-i "+outpath+" -ss 0.2 -vframes 1 -y "+image, new ExecuteCallback(){
            @Override
            public void apply(long executionId, int returnCode) {
                File videoFile = new File(outpath);
                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("msg", "视频处理完成");
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    json.put("image", image);
                }
                json.put("mp4", outpath);
                json.put("size", videoFile.length());
                // duration is the trim length or the source length in milliseconds, so the result
                // reports whole seconds.
                json.put("duration", duration / 1000);
                _jsCallback.invoke(json);
                if (saveToAlbum){
                    String cropOutputPath = outpath.replace("file://", "");
                    SaveUtils.saveVideoToAlbum(mWXSDKInstance.getContext(), cropOutputPath);
                }
            }
        });
    }

    /**
     * 监听裁剪状态 返回进度百分比
     */
    private void sendProgress(String line, long totalTime) {
        // Uses only FFmpeg status lines that contain frame= and time= and no N/A. Other log lines
        // are ignored.
        if (line.indexOf("frame=") >= 0) {
            if (line.indexOf("time=") > 0) {
                if (line.indexOf("N/A") < 0) {
                    String timeText = extractTime(line);
                    if (timeText == null) return;
                    double timeStamp = convertTimeToSeconds(timeText);
                    // Seconds are converted to milliseconds and compared with totalTime. For
                    // example, time=00:00:02.50 with a total of 5000 gives 2.5*1000/5000*100 = 50.
                    int time = (int)(timeStamp * 1000 / totalTime * 100);
                    // Clamped because encoding can run slightly past the expected length.
                    if (time > 100) time = 100;
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("progress",time);
                    json.put("msg","视频处理进度百分比");
                    if (_jsCallback != null){
                        _jsCallback.invokeAndKeepAlive(json);
                    }
                }
            }
        }
    }

    /**
     * 从日志行中提取 time= 后的时间字符串，如 00:00:33.46
     */
    private static String extractTime(String input) {
        // Captures the run of digits, colons and dots after time=, for example 00:00:33.46.
        Pattern regex = Pattern.compile("time=([0-9:.]+)");
        Matcher matcher = regex.matcher(input);
        if (matcher.find())return matcher.group(1);
        return null;
    }

    //将01:20:30格式时间转换成秒
    private static double convertTimeToSeconds(String input) {
        String[] hms = input.split(":");
        // Expects exactly hours:minutes:seconds. For example, 01:20:30.5 gives 3600 + 1200 + 30.5
        // = 4830.5.
        return Integer.parseInt(hms[0]) * 60 * 60 + Integer.parseInt(hms[1]) * 60 + Double.parseDouble(hms[2]);
    }

    /**
     * Builds <dir>/cropVideo/<current millis>.mp4. An empty directory falls back to the external
     * cache dir, which is the only folder deleteCache clears.
     */
    private String getOutVideoPath(String savePath){
        String path = "";
        if (TextUtils.isEmpty(savePath)){//为空时使用外部缓存目录
            path = mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath()+"/cropVideo/";
        } else {
            // Drops one trailing slash, so "/sdcard/out/" becomes "/sdcard/out" before
            // "/cropVideo/" is appended.
            if (savePath.lastIndexOf("/") == savePath.length() - 1){
                savePath = savePath.substring(0, savePath.lastIndexOf("/"));
            }
            File saveFolder = new File(savePath);
            if (!saveFolder.exists()) {
                // mkdir creates a single level, so the parent of savePath must already exist for
                // the folder to appear.
                saveFolder.mkdir();
            }
            path = savePath + "/cropVideo/";
        }
        File cropFile = new File(path);
        if (!cropFile.exists()) {
            cropFile.mkdir();
        }
        return path + System.currentTimeMillis() + ".mp4";
    }

    /**
     * A failure on release is printed and swallowed, so metadata callers carry on with the values
     * they already read.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 文件是否存在
     */
    public  boolean fileIsExists(String path){
        try{
            // Any exception from building or checking the File, such as one from a null path, is
            // treated as a missing file.
            File f=new File(path);
            if(!f.exists()){
                return false;
            }
        }catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Maps a preset name to an output width and takes the height from a ratio table; for example,
     * 720p with 9/16 gives 720x1280. Ratios read as width/height, so 16/9 at 1080 gives 608. Every
     * height in the table is even.
     */
    private Size getResolutionSize(String resolution, String ratio){
        int w = 0;
        int h = 0;
        // A switch on a null String would throw, so a missing ratio becomes "" and falls to the
        // default height of 0.
        if (ratio == null) ratio = "";
        if (!TextUtils.isEmpty(resolution)){
            switch (resolution){
                case "1080p":
                    w = 1080;
                    switch (ratio) {
                        case "16/9":
                            h = 608;
                            break;
                        case "4/3":
                            h = 810;
                            break;
                        case "1/1":
                            h = 1080;
                            break;
                        case "3/4":
                            h = 1440;
                            break;
                        case "9/16":
                            h = 1920;
                            break;
                        // An unlisted ratio leaves the height at 0, which callers treat as "derive
                        // it from the source aspect".
                        default:
                            h = 0;
                    }
                    break;
                case "720p":
                    w = 720;
                    switch (ratio) {
                        case "16/9":
                            h = 406;
                            break;
                        case "4/3":
                            h = 540;
                            break;
                        case "1/1":
                            h = 720;
                            break;
                        case "3/4":
                            h = 960;
                            break;
                        case "9/16":
                            h = 1280;
                            break;
                        default:
                            h = 0;
                    }
                    break;
                case "540p":
                    w = 540;
                    switch (ratio) {
                        case "16/9":
                            h = 304;
                            break;
                        case "4/3":
                            h = 406;
                            break;
                        case "1/1":
                            h = 540;
                            break;
                        case "3/4":
                            h = 720;
                            break;
                        case "9/16":
                            h = 960;
                            break;
                        default:
                            h = 0;
                    }
                    break;
                case "480p":
                    w = 480;
                    switch (ratio) {
                        case "16/9":
                            h = 270;
                            break;
                        case "4/3":
                            h = 360;
                            break;
                        case "1/1":
                            h = 480;
                            break;
                        case "3/4":
                            h = 640;
                            break;
                        case "9/16":
                            h = 848;
                            break;
                        default:
                            h = 0;
                    }
                    break;
                case "360p":
                    w = 360;
                    switch (ratio) {
                        case "16/9":
                            h = 204;
                            break;
                        case "4/3":
                            h = 270;
                            break;
                        case "1/1":
                            h = 360;
                            break;
                        case "3/4":
                            h =  480;
                            break;
                        case "9/16":
                            h = 640;
                            break;
                        default:
                            h = 0;
                    }
                    break;
                // An unknown preset leaves both width and height at 0.
                default:
                    break;
            }
        }
        return new Size(w, h);
    }

    // 清除缓存中的视频文件
    @JSMethod(uiThread = false)
    public void deleteCache(){
        // Returns silently while an earlier deletion thread is still running.
        if (deleting){
            return;
        }
        deleting = true;
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Clears only the default cache folder; output written under a custom
                // saveDirectory is not touched.
                String path = mWXSDKInstance.getContext().getExternalCacheDir().getAbsolutePath() + "/cropVideo/";
                File file = new File(path);
                if(file.isDirectory()){
                    File[] files = file.listFiles();
                    int l = files.length;
                    for (int i = 0; i < l; i++) {
                        // Deletes top-level files only; any subfolders and their contents stay.
                        if (files[i].isFile())
                            files[i].delete();
                    }
                }
                deleting = false;
            }
        }).start();
    }

    /**
     * 获取视频信息
     * @param options 参数url 视频路径
     */
    @JSMethod(uiThread = false)
    public void getVideoInfo(JSONObject options, JSCallback callback){
        // The url is required here, because there is no empty check before replace is called.
        String url =  options.getString("url");
        url = url.replace("file://", "");
        if (!fileIsExists(url)) {
            JSONObject json = new JSONObject();
            json.put("code", "-2");
            json.put("msg", "视频文件不存在");
            callback.invoke(json);
            return;
        }
        MediaMetadataRetriever mMetadataRetriever = new MediaMetadataRetriever();
        mMetadataRetriever.setDataSource(url);
        // Uses the same rotation-aware read as openCrop. The duration reported here is in
        // milliseconds, while crop results report seconds.
        int originalHeight = Integer.valueOf(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int originalWidth = Integer.valueOf(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int originalDuration = Integer.valueOf(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        String rotation = mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        if ("90".equals(rotation) || "270".equals(rotation)){
            // 需要交换视频高度和宽度
            int h = originalHeight;
            originalHeight = originalWidth;
            originalWidth = h;
        }
        release(mMetadataRetriever);

        JSONObject json = new JSONObject();
        json.put("height",originalHeight);
        json.put("width",originalWidth);
        json.put("duration",originalDuration);
        callback.invoke(json);
    }

    // ffprobe 命令执行
    @JSMethod(uiThread = false)
    public void FFprobe(JSONObject options, final JSCallback msgCallback){
        // An empty command is reported as a plain string through msgCallback, which stays open.
        String ffprobeCommand = options.getString("command");
        if(TextUtils.isEmpty(ffprobeCommand)){
            msgCallback.invokeAndKeepAlive("FFprobe 命令不能为空，请填写FFprobe 相关执行命令");
            return;
        }

        // Removes the tool name so the library receives only arguments; "ffprobe -i a.mp4" becomes
        // "-i a.mp4". Every occurrence of either spelling is removed, not only a leading one.
        String commandText = ffprobeCommand.replace("ffprobe", "").trim().replace("FFprobe", "").trim();

        // A call made while a raw command is running returns without calling either callback.
        if(executing) {
            return;
        }
        executing = true;
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Forwards each log line as plain text, and replaces whatever log callback was
                // registered before.
                Config.enableLogCallback(new LogCallback() {
                    @Override
                    public void apply(LogMessage message) {
                        msgCallback.invokeAndKeepAlive(message.getText());
                    }
                });
                // execute runs synchronously on this worker thread, so the flag is cleared only
                // after the probe finishes.
                FFprobe.execute(commandText);
                executing = false;
            }
        }).start();
    }

    // FFmpeg 执行命令
    @JSMethod(uiThread = false)
    public void FFmpeg(JSONObject options, final JSCallback msgCallback, final JSCallback applyCallback){
        // msgCallback receives the log lines and the empty-command notice. applyCallback receives
        // the final result: 0 for done, 1 for cancelled, -1 for error.
        String ffmpegCommand = options.getString("command");
        if (TextUtils.isEmpty(ffmpegCommand)){
            msgCallback.invokeAndKeepAlive("FFmpeg 命令不能为空，请填写FFmpeg 相关执行命令");
            return;
        }
        // Strips the tool name the same way as FFprobe, but in the order "FFmpeg" first and then
        // "ffmpeg".
        String commandText = ffmpegCommand.replace("FFmpeg", "").trim().replace("ffmpeg", "").trim();
        if (executing){
            return;
        }
        executing = true;

        // Replaces the library-wide log callback, including the progress parser of a videoToZip
        // job if one is running.
        Config.enableLogCallback(new LogCallback() {
            @Override
            public void apply(LogMessage message) {
                msgCallback.invokeAndKeepAlive(message.getText());
            }
        });

        FFmpeg.executeAsync(commandText, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                JSONObject json = new JSONObject();
                if (returnCode == Config.RETURN_CODE_SUCCESS) {
                    json.put("code", 0);
                    json.put("msg", "任务执行完成");
                    applyCallback.invokeAndKeepAlive(json);
                } else if (returnCode == Config.RETURN_CODE_CANCEL) {
                    json.put("code", 1);
                    json.put("msg", "任务取消");
                    applyCallback.invokeAndKeepAlive(json);
                } else {
                    json.put("code", -1);
                    json.put("msg", "任务出错");
                    applyCallback.invokeAndKeepAlive(json);
                }
                // Cleared only after the result has been sent, so the next raw command can start.
                executing = false;
            }
        });
    }

    // 终止FFmpeg命令
    @JSMethod(uiThread = false)
    public void ffmpegCancel(){
        // Clears the flag at once instead of waiting for the cancelled job's callback, so a new
        // raw command is accepted straight away.
        executing = false;
        FFmpeg.cancel();
    }

}
