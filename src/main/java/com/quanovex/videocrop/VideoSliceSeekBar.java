/*
 * Shows a strip of eight frames sampled evenly across a video, as a background to the range
 * selector. setVideoPath starts a worker thread that extracts the frames and adds them to a shared
 * list, redrawing after each one. onDraw paints whatever frames are loaded so far, and onDestroy
 * recycles and clears them.
 */
package com.quanovex.videocrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoSliceSeekBar extends View {

    private int widthPixels;
    /**
     * The list is synchronized because the loader thread adds to it while the UI thread reads it
     * in onDraw and clears it in onDestroy.
     */
    private final List<Bitmap> listBitmap = Collections.synchronizedList(new ArrayList<>());


    public VideoSliceSeekBar(Context context) {
        super(context);
        init();
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSliceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init(){
        widthPixels = getResources().getDisplayMetrics().widthPixels;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint mPaint = new Paint();
        for (int i = 0; i < listBitmap.size(); i++) {
            // A frame that could not be extracted is null; it is skipped but still takes up slot
            // i.
            if(listBitmap.get(i) == null) continue;
            Bitmap frame = listBitmap.get(i);
            Bitmap thumbnail;
            float scale = (float) frame.getWidth()/frame.getHeight();
            // Frames that are wide or square are scaled to the view height, and narrower ones to
            // one eighth of the view width.
            if(scale>=1){
                thumbnail = DensityUtil.setBitmapHeightSize(frame, getHeight());
            }else{
                thumbnail = DensityUtil.setBitmapWidthSize(frame, getWidth()/8);
            }

            if(thumbnail != null){
                // A positive difference is split in half so the thumbnail is centred vertically
                // and overflows equally above and below.
                float offsetY =  thumbnail.getHeight()-getHeight();
                offsetY = offsetY/2;
                if(scale > 1){
                    canvas.drawBitmap(thumbnail, getWidth()/8 * i, -offsetY , mPaint);
                }else{
                    canvas.drawBitmap(thumbnail, thumbnail.getWidth() * i, -offsetY , mPaint);
                }
            }

        }
    }


    public void  setVideoPath(String videoPath, TextureView textureView ){
        ViewParent parent = textureView.getParent();
        if (parent != null) {
            ViewGroup viewGroup = (ViewGroup) parent;
            // The given TextureView is removed from its parent before loading starts.
            viewGroup.removeView(textureView);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadThumbnails(videoPath, null);
            }
        }).start();
    }



    /**
     * 视频缩略图生成器
     */
    private void loadThumbnails(String videoPath, TextureView textureView) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
                // 获取视频时长
                media.setDataSource(videoPath);
                // parseLong throws NumberFormatException if the duration metadata is missing,
                // which ends the loader thread with no frames.
                long duration = Long.parseLong(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int imageCount = 8;

                // 计算每张图片间隔时间（浮点类型）
                float spacing = duration / (float) (imageCount - 1);

                // 依序获取各帧
                for (int i = 0; i < imageCount; i++) {

                    // The time is multiplied by 1000 because getFrameAtTime takes microseconds.
                    long frameTime = (long) (i * spacing * 1000);
                    Bitmap bitmap = media.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    // 将获取到的帧添加到 List 中
                    listBitmap.add(bitmap);
                    // The view is redrawn after each frame so the strip fills in progressively.
                    postInvalidate();
                }
        } finally {
            try {
                media.release();
            } catch (IOException ex) {
                // The checked exception from release is rethrown unchecked.
                throw new RuntimeException(ex);
            }
        }
    }

    public void onDestroy() {
        // Bitmaps are recycled before the list is cleared, which frees their pixel memory.
        for (int i = 0; i < listBitmap.size(); i++) {
            if(listBitmap.get(i) != null){
                listBitmap.get(i).recycle();
            }
        }
        listBitmap.clear();
    }
}
