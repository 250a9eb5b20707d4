/*
 * Bridges a Weex JavaScript page to screen recording on Android. setOnStateListener stores the
 * recording options and the callback, and start walks through the guards: not already running,
 * listener set, microphone permission, then overlay permission unless the floating window is
 * hidden. It then asks the system for screen capture. When capture is granted, onActivityResult
 * works out the output size, registers RecordStateReceiver and starts RecordService with every
 * option as an extra. The receiver turns the service's broadcasts into callback events, and on
 * completion it writes a cover image and can save the video to the album. Screenshot, file-size
 * and SHA-256 helpers sit alongside and do not touch the recording state.
 */
package com.quanovex.unirecord;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RecordPlug extends WXModule {
  private MediaProjectionManager projectionManager;
  /**
   * Request code matched in onActivityResult to recognise the reply to the screen-capture consent
   * dialog.
   */
  private final int REQUEST_CODE_SCREEN = 0x2725;
  private final int AUDIO_REQUEST_CODE = 0x2727;
  /**
   * Output width and height in pixels, set by setConfig just before the service starts and
   * reported again in the code-200 result.
   */
  private int width = 0;
  private int height = 0;
  /**
   * Target short-side size: 720 by default, changed to 540 or 1080 by the "resolution" option.
   */
  private int resolution = 720;

  private int maxTime;
  private int bitRate = 0;
  private int frameRate = 0;
  /**
   * Placeholder density; setConfig overwrites it with the screen's densityDpi before it is sent to
   * the service.
   */
  private int dpi = 480;
  private boolean mute = false;
  private String savePath;
  private boolean hideFloat;
  /**
   * Set once setOnStateListener has stored a callback; start refuses to record until then, so
   * mCallback is non-null whenever the receiver fires.
   */
  private boolean isBound = false;
  /**
   * Guards against double start and pointless stop; set when the service is launched, cleared by
   * stop or by the code-200 broadcast.
   */
  private boolean running = false;
  private boolean saveAlbum = true;
  /**
   * Set by the code-204 broadcast and reported only after the final 200 result, then cleared so
   * the next recording starts fresh.
   */
  private boolean maxTimeReached = false;
  private boolean enableFrameRate;
  private String timeTextColor = "";
  private int floatStyle;
  private int audioBitRate;
  private int audioSamplingRate;
  private int audioChannels;
  private int audioType;

  private JSCallback mCallback;

  /**
   * Maps the "code" extra of each service broadcast to a JavaScript event, keeping the callback
   * alive so it can fire many times. The codes handled are 200 finished, 201 started, 202 progress
   * tick with time, 203 floating window tapped, 208 muxing progress and 209 muxing failed. Code
   * 204 only records that the time limit was hit. The two if-chains test disjoint codes, so at
   * most one branch runs per broadcast.
   */
  public class RecordStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      int code = intent.getIntExtra("code", 0);
      if (code == 202) {
        int time = intent.getIntExtra("time", 0);
        JSONObject mData = new JSONObject();
        mData.put("code", 202);
        mData.put("msg", "录制中");
        mData.put("time", time);
        mCallback.invokeAndKeepAlive(mData);
      } else if (code == 201) {
        JSONObject mData = new JSONObject();
        mData.put("code", 201);
        mData.put("msg", "开始录制");
        mCallback.invokeAndKeepAlive(mData);
      } else if (code == 203) {
        JSONObject mData = new JSONObject();
        mData.put("code", 203);
        mData.put("msg", "点击悬浮窗");

        mCallback.invokeAndKeepAlive(mData);
      } else if (code == 204) {
        maxTimeReached = true;
        // 如果创后台按钮打开,录制到时
      } else if (code == 208) {
        JSONObject mData = new JSONObject();
        mData.put("code", 208);
        mData.put("progress", intent.getIntExtra("progress", 0));
        mData.put("msg", "录制完成,音视频合成中...");

        mCallback.invokeAndKeepAlive(mData);
      }
      if (code == 209) {
        JSONObject mData = new JSONObject();
        mData.put("code", 209);
        mData.put("msg", "录制完成,音视频合成失败,请重新录制");
        mCallback.invokeAndKeepAlive(mData);
      } else if (code == 200) {
        // Recording is over, so the receiver unregisters itself; a new one is registered on the
        // next successful capture consent.
        if (recordStateReceiver != null) {
          mWXSDKInstance.getContext().unregisterReceiver(recordStateReceiver);
        }
        running = false;
        String path = intent.getStringExtra("path");
        int time = intent.getIntExtra("time", 0);
        // 保存缩略图
        new Thread(new Runnable() {
          @Override
          public void run() {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
              // If the file cannot be opened as media, the thread returns without sending any
              // callback for this recording.
              media.setDataSource(path);
            } catch (RuntimeException e) {
              return;
            }

            // Time is given in microseconds, so 1 * 1000000 asks for the frame closest to the
            // one-second mark.
            Bitmap cover = media.getFrameAtTime(1 * 1000000, MediaMetadataRetriever.OPTION_CLOSEST);
            try {
              media.release();
            } catch (IOException e) {
              e.printStackTrace();
            }
            // The cover gets a millisecond-timestamp name in the same folder as the video; for
            // "/a/b/v.mp4" the folder is "/a/b".
            String imageName = System.currentTimeMillis() + ".jpg";
            String videoFolder = path.substring(0, path.lastIndexOf("/"));
            File coverFile = new File(videoFolder, imageName);
            // 转换为本地文件
            if (cover != null) {
              try (FileOutputStream out = new FileOutputStream(coverFile)) {
                cover.compress(Bitmap.CompressFormat.JPEG, 98, out);
                out.flush();
              } catch (FileNotFoundException e) {
                e.printStackTrace();
              } catch (IOException e) {
                e.printStackTrace();
              }
              long size = getFileSize(path);
              JSONObject mData = new JSONObject();
              mData.put("code", 200);
              mData.put("msg", "停止录制");
              mData.put("width", width);
              mData.put("height", height);
              mData.put("videoPath", path);
              mData.put("duration", time);
              mData.put("coverImage", coverFile.getAbsolutePath());
              mData.put("size", size);
              mCallback.invokeAndKeepAlive(mData);
              // The album outcome (205 or 206) is sent after the 200 result, and 204 after that,
              // so JavaScript always sees the file details first.
              if (saveAlbum) {
                if (SaveUtils.saveVideoToAlbum(mWXSDKInstance.getContext(), path)) {
                  JSONObject mData1 = new JSONObject();
                  mData1.put("code", 205);
                  mData1.put("msg", "视频已保存到相册");
                  mCallback.invokeAndKeepAlive(mData1);
                } else {
                  JSONObject mData2 = new JSONObject();
                  mData2.put("code", 206);
                  mData2.put("msg", "视频保存到相册失败");
                  mData2.put("time", time);
                  mCallback.invokeAndKeepAlive(mData2);
                }
              }
              if (maxTimeReached) {
                maxTimeReached = false;
                JSONObject mData1 = new JSONObject();
                mData1.put("code", 204);
                mData1.put("msg", "录制到时结束");
                mCallback.invokeAndKeepAlive(mData1);
              }
              return;
            }
            JSONObject mData = new JSONObject();
            mData.put("code", 207);
            mData.put("msg", "视频录制处理失败,请重新录制");
            mCallback.invokeAndKeepAlive(mData);
          }
        }).start();

      }
    }
  }

  private RecordStateReceiver recordStateReceiver;

  @JSMethod(uiThread = false)
  public void setOnStateListener(JSONObject config, JSCallback callback) {
    mCallback = callback;
    // The config key is read as "savaFolderPath"; an absent or empty value becomes "", which is
    // passed to the service unchanged.
    savePath = config.getString("savaFolderPath");
    if (TextUtils.isEmpty(savePath)) {
      savePath = "";
    }
    // saveAlbum keeps its previous value, true by default, unless the key is present.
    if (config.getBoolean("saveAlbum") != null) {
      saveAlbum = config.getBoolean("saveAlbum");
    }
    String resolutionStr = config.getString("resolution");
    bitRate = config.getIntValue("bitRate");
    frameRate = config.getIntValue("frameRate");
    mute = config.getBooleanValue("mute");
    hideFloat = config.getBooleanValue("hideFloat");
    maxTime = config.getIntValue("maxTime");
    timeTextColor = config.getString("timeTextColor");
    audioBitRate = config.getIntValue("audioBitRate");
    audioSamplingRate = config.getIntValue("audioSamplingRate");
    audioChannels = config.getIntValue("audioChannels");
    audioType = config.getIntValue("audioType");
    floatStyle = config.getIntValue("floatStyle");
    enableFrameRate = config.getBooleanValue("enableFrameRate");
    // Below API 29, an audioType of 1 falls back to 0; other values pass through unchanged.
    if (Build.VERSION.SDK_INT < 29) {
      if (audioType == 1) {
        audioType = 0;
      }
    }
    if (TextUtils.isEmpty(timeTextColor)) {
      timeTextColor = "#000000";
    }
    // The match ignores case, so "1080P" gives 1080. Any other string, or a missing key, leaves
    // resolution at its previous value.
    if (!TextUtils.isEmpty(resolutionStr)) {
      if (resolutionStr.toLowerCase().equals("540p"))
        resolution = 540;
      else if (resolutionStr.toLowerCase().equals("1080p"))
        resolution = 1080;
    }
    isBound = true;
  }

  @JSMethod(uiThread = false)
  public void screenshot(final JSCallback callback) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        Activity mContext = (Activity) mWXSDKInstance.getContext();
        View view = mContext.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap cache = view.getDrawingCache();
        // The cache bitmap is copied so the saved image does not share the view's cache.
        Bitmap bitmap = cache == null ? null : Bitmap.createBitmap(cache);
        if (bitmap != null) {
          try {
            String cacheFolderPath = mWXSDKInstance.getContext().getExternalCacheDir().getPath();
            String fileName = System.currentTimeMillis() + ".png";
            String shotFolderName = "screenshot";
            File shotFolder = new File(cacheFolderPath + File.separator + shotFolderName);
            if (!shotFolder.exists()) {
              shotFolder.mkdir();
            }
            String fpath = cacheFolderPath + File.separator + shotFolderName + File.separator + fileName;
            File file = new File(fpath);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();
            JSONObject code = new JSONObject();
            code.put("code", 0);
            code.put("msg", "截图成功");
            code.put("path", fpath);
            Log.e("screenshot", "存储完成=" + fpath);
            callback.invoke(code);
            return;
          } catch (Exception e) {
          }
        }
        JSONObject code = new JSONObject();
        code.put("code", -1);
        code.put("msg", "截图失败");
        callback.invoke(code);
      }
    }).start();
  }

  @JSMethod(uiThread = true)
  public void start() {
    // 服务中已经运行中
    if (running) {
      return;
    }

    // 未设置状态监听前不可录制
    if (!isBound) {
      Toast.makeText(mWXSDKInstance.getContext(), "需要设置 setOnStateListener 回调事件才可录屏", Toast.LENGTH_SHORT).show();
      return;
    }

    Log.e("permission", "========开始===vvv====");

    if (permission()) {
      Log.e("permission", "========开始===fff====");

      if (!hideFloat) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          if (!Settings.canDrawOverlays(mWXSDKInstance.getContext())) {
            ((Activity) mWXSDKInstance.getContext())
                .startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName())), 10025);
            return;
          }
        }

      }
      requestScreenCapture();

    }
  }

  /**
   * Shows the system consent dialog; the answer arrives in onActivityResult under
   * REQUEST_CODE_SCREEN.
   */
  private void requestScreenCapture() {
    projectionManager = (MediaProjectionManager) ((Activity) mWXSDKInstance.getContext())
        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    Intent permissionIntent = projectionManager.createScreenCaptureIntent();
    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(permissionIntent, REQUEST_CODE_SCREEN);
  }

  @JSMethod(uiThread = false)
  public void stop() {
    if (!running) {
      return;
    }
    running = false;
    Intent startIntent = new Intent(mWXSDKInstance.getContext(), RecordService.class);
    startIntent.putExtra("type", "stop");
    // From API 26 the service start uses startForegroundService, as in onActivityResult.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mWXSDKInstance.getContext().startForegroundService(startIntent);
    } else {
      mWXSDKInstance.getContext().startService(startIntent);
    }
  }

  @JSMethod(uiThread = false)
  public boolean isFloatPermission() {
    return Settings.canDrawOverlays(mWXSDKInstance.getContext());
  }

  @JSMethod(uiThread = false)
  public void openFloatSettings() {
    ((Activity) mWXSDKInstance.getContext()).startActivityForResult(
        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName())),
        10024);
  }

  /**
   * Returns true only when RECORD_AUDIO is already held, or always below API 23. Otherwise it
   * starts the permission request and returns false, and onRequestPermissionsResult resumes start.
   */
  private boolean permission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(),
            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(
          ((Activity) mWXSDKInstance.getContext()), new String[] { Manifest.permission.RECORD_AUDIO },
          AUDIO_REQUEST_CODE);
      return false;
    }
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_SCREEN) {
      if (resultCode == Activity.RESULT_OK) {
        // setConfig must run first so width, height and dpi hold the current screen values before
        // they are copied into the intent.
        setConfig();
        Intent startIntent = new Intent(mWXSDKInstance.getContext(), RecordService.class);
        startIntent.putExtra("type", "statr");
        startIntent.putExtra("resultCode", resultCode);
        startIntent.putExtra("data", data);
        startIntent.putExtra("width", width);
        startIntent.putExtra("height", height);
        startIntent.putExtra("dpi", dpi);
        startIntent.putExtra("bitRate", bitRate);
        startIntent.putExtra("frameRate", frameRate);
        startIntent.putExtra("mute", mute);
        startIntent.putExtra("hideFloat", hideFloat);
        startIntent.putExtra("maxTime", maxTime);
        startIntent.putExtra("savePath", savePath);
        startIntent.putExtra("timeTextColor", timeTextColor);
        startIntent.putExtra("audioBitRate", audioBitRate);
        startIntent.putExtra("audioChannels", audioChannels);
        startIntent.putExtra("audioSamplingRate", audioSamplingRate);
        startIntent.putExtra("audioType", audioType);
        startIntent.putExtra("floatStyle", floatStyle);
        startIntent.putExtra("enableFrameRate", enableFrameRate);

        // The receiver is registered before the service starts so the first broadcasts are not
        // missed. Its action string is "RecordSatat-" plus the package name, and it is not
        // exported.
        running = true;
        recordStateReceiver = new RecordStateReceiver();
        IntentFilter filter = new IntentFilter("RecordSatat-" + mWXSDKInstance.getContext().getPackageName());
        ContextCompat.registerReceiver(mWXSDKInstance.getContext(), recordStateReceiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          mWXSDKInstance.getContext().startForegroundService(startIntent);
        } else {
          mWXSDKInstance.getContext().startService(startIntent);
        }
      }
    } else if (requestCode == 10025) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // After a 500 ms delay the overlay permission is checked again; start runs only if it was
        // granted, so declining simply ends the flow.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (Settings.canDrawOverlays(mWXSDKInstance.getContext())) {
              start();
            }
          }
        }, 500);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == AUDIO_REQUEST_CODE) {
      int permissionCheck = 0;
      for (int i = 0; i < grantResults.length; i++) {
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
          permissionCheck++;
        }
      }
      // Any single grant among the results is enough to retry start.
      if (permissionCheck >= 1) {
        start();
      }
    }
  }

  @Override
  public void onActivityPause() {
    // Tells RecordService through a static flag whether the host activity is in the background.
    RecordService.isBackground = true;
  }

  @Override
  public void onActivityResume() {
    RecordService.isBackground = false;
  }

  /**
   * Keeps the screen's aspect ratio with the short side fixed at resolution. For example, a
   * 1080x2400 real size at 720 gives width 720 and height (2400/1080)*720 = 1600. In landscape the
   * two values are swapped, so width takes the computed value and height becomes resolution.
   */
  private void setConfig() {
    DisplayMetrics metrics = mWXSDKInstance.getContext().getResources().getDisplayMetrics();
    Display display = ((WindowManager) mWXSDKInstance.getContext().getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    Point point = new Point();
    // getRealSize includes system bars; getSize is used below API 19, where getRealSize is not
    // available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      display.getRealSize(point);
    else
      display.getSize(point);
    width = resolution;
    height = (int) ((float) point.y / point.x * width);
    int ori = mWXSDKInstance.getContext().getResources().getConfiguration().orientation;
    if (ori == Configuration.ORIENTATION_LANDSCAPE) {
      width = height;
      height = resolution;
    }
    dpi = metrics.densityDpi;
  }

  @Override
  public void onActivityDestroy() {
    stop();
  }

  /**
   * Returns the file length in bytes through its FileChannel, or 0 when the path is missing, is
   * not a regular file, or cannot be read.
   */
  public static long getFileSize(String filepath) {
    FileChannel fc = null;
    long size = 0;
    try {
      File f = new File(filepath);
      if (f.exists() && f.isFile()) {
        FileInputStream fis = new FileInputStream(f);
        fc = fis.getChannel();
        size = fc.size();
      }
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    } finally {
      if (null != fc) {
        try {
          fc.close();
        } catch (IOException e) {
        }
      }
    }
    return size;
  }

  @JSMethod(uiThread = false)
  public void getHash256(JSONObject data, final JSCallback callback) {
    String localPath = data.getString("path");

    if (TextUtils.isEmpty(localPath)) {
      JSONObject json = new JSONObject();
      json.put("code", -1);
      json.put("msg", "path文件路径不能为空");
      callback.invoke(json);
      return;
    }
    localPath = localPath.replace("file://", "");
    File file = new File(localPath);
    if (!file.exists()) {
      JSONObject json = new JSONObject();
      json.put("code", -2);
      json.put("msg", "文件不存在");
      callback.invoke(json);
      return;
    }
    String sha_256 = getHash(file, "SHA-256");
    if (sha_256 == null) {
      JSONObject json = new JSONObject();
      json.put("code", -3);
      json.put("msg", "文件读取失败");
      callback.invoke(json);
      return;
    }
    JSONObject sha256 = new JSONObject();
    sha256.put("code", 0);
    sha256.put("sha256", sha_256);
    callback.invoke(sha256);
  }

  /**
   * Streams the file through the named digest in 1 KB chunks. Returns null if the algorithm is
   * unknown or a read fails.
   */
  private String getHash(File file, String type) {
    try {
      InputStream in = new FileInputStream(file);

      byte[] buffer = new byte[1024];
      int len;
      MessageDigest digest = MessageDigest.getInstance(type);
      while ((len = in.read(buffer)) > 0) {
        digest.update(buffer, 0, len);
      }
      in.close();
      return toHexString(digest.digest());
    } catch (NoSuchAlgorithmException | IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Integer.toHexString widens each byte with sign extension. Byte 5 gives "5", which gets a
   * leading "0" to become "05". Byte -102 gives "ffffff9a", and keeping the characters from index
   * 6 leaves "9a". Every byte therefore yields exactly two hex digits.
   */
  private String toHexString(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++) {
      String plainText = Integer.toHexString(b[i]);
      if (plainText.length() == 1) {
        sb.append("0");
      } else if (plainText.length() == 8) {
        plainText = plainText.substring(6);
      }
      sb.append(plainText);
    }
    return sb.toString();
  }
}
