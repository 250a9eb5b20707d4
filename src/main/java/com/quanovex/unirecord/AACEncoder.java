/*
 * Encodes 16-bit PCM audio to AAC-LC with Android's MediaCodec and writes each encoded frame as a
 * raw AAC stream, with a 7-byte ADTS header in front of each frame. It has two modes. The
 * six-argument init configures the codec, opens the destination and starts the codec, so write can
 * push live chunks as they arrive. The callback init only configures the codec; startEncoding then
 * runs encodeFile on a pool thread, which reads a whole PCM file, drains the codec through end of
 * stream and reports onSuccess or onFail. Both modes share mEncoder, the sample rate and the
 * channel count, which addADTStoPacket reads to build each header.
 */
package com.quanovex.unirecord;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AACEncoder {
    /**
     * Every init replaces these defaults, and addADTStoPacket reads mSampleRate and mChannelCount,
     * so they must match what the codec was configured with.
     */
    private int mSampleRate = 44100;
    /**
     * This stereo mask is fixed and is used only to size the PCM buffer, whatever channelCount
     * init receives.
     */
    private int mInChannel = AudioFormat.CHANNEL_IN_STEREO;
    private int mSampleFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int mChannelCount = 2;

    /**
     * Holds the minimum AudioRecord buffer for the rate, mask and format; it is also the codec's
     * maximum input size, and encodeFile reads half of it per chunk.
     */
    private int bufferSize;
    /**
     * The six-argument init sets this to the wall-clock start in microseconds, and write subtracts
     * it to get each frame's timestamp.
     */
    private long presentationTimeUs;

    // - 文件输出流
    FileOutputStream fileStream;
    // 重点：编码器
    MediaCodec mEncoder;
    // 多线程
    ExecutorService mExecutorService;

    // 重点：缓存响应
    MediaCodec.BufferInfo bufferInfo;

    private String mDstFilePath = null;
    private String mSrcFilePath = null;

    /**
     * Set while encodeFile runs and cleared in its finally block or by release.
     */
    private boolean isEncoding = false;
    private encoderCallback callback;

    /**
     * Configures the codec at 100 kbit/s but does not start it, because encodeFile starts it. No
     * output stream or bufferInfo is created here, so write needs the six-argument init instead.
     */
    public void init(Context ctx, int sampleRate, int channelCount, int sampleFormat, String mSrcFilePath, String mDstFilePath, encoderCallback callback) {
        this.mSampleRate = sampleRate;
        this.mChannelCount = channelCount;
        this.mSampleFormat = sampleFormat;
        this.mSrcFilePath = mSrcFilePath;
        this.mDstFilePath = mDstFilePath;
        // 2、实例化多线程
        mExecutorService = Executors.newCachedThreadPool();
        this.callback = callback;
        // 3、计算缓冲区大小
        bufferSize = AudioRecord.getMinBufferSize(mSampleRate, mInChannel, mSampleFormat);
        // 4、实例化编码器，并且进行设置
        try {
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 5、设置
        // Audio格式
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mSampleRate, mChannelCount);
        // 设置MIME类型
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        // 人声, 还有两个参数：HE-AACv1(AACPlus), HE-AACv2(Enhanced AACPlus)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 设置比特率
        format.setInteger(MediaFormat.KEY_BIT_RATE, 100000);
        // 设置缓存大小（作用：不会内存溢出）
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        // 6、配置
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    /**
     * Configures the codec at 128 kbit/s with an explicit stereo mask, opens the destination,
     * fixes the time base and starts the codec, so write can be called as soon as this returns.
     */
    public void init(Context ctx, int sampleRate, int channelCount, int sampleFormat, String mSrcFilePath, String mDstFilePath) {
        this.mSampleRate = sampleRate;
        this.mChannelCount = channelCount;
        this.mSampleFormat = sampleFormat;
        this.mSrcFilePath = mSrcFilePath;
        this.mDstFilePath = mDstFilePath;
        // 2、实例化多线程
        mExecutorService = Executors.newCachedThreadPool();
        // 3、计算缓冲区大小
        bufferSize = AudioRecord.getMinBufferSize(mSampleRate, mInChannel, mSampleFormat);
        // 4、实例化编码器，并且进行设置
        try {
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 5、设置
        // Audio格式
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, mSampleRate, mChannelCount);
        // 设置MIME类型
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        // 人声, 还有两个参数：HE-AACv1(AACPlus), HE-AACv2(Enhanced AACPlus)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 设置比特率
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        // 设置缓存大小（作用：不会内存溢出）
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        // 设置通道
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_STEREO);
        // These repeat values that createAudioFormat already set from the same arguments.
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannelCount);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        // 6、配置
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // 7、初始化文件输出流
        try {
            // FileOutputStream(String) overwrites any existing file at that path, and bufferInfo
            // is created only when the open succeeds.
            fileStream = new FileOutputStream(mDstFilePath);
            bufferInfo = new MediaCodec.BufferInfo();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 8、初始化相对时间
        presentationTimeUs = System.currentTimeMillis() * 1000;
        // 9、启动编码器
        mEncoder.start();
    }

    /**
     * Queues one PCM chunk, then drains every encoded frame that is already ready without waiting.
     * The input dequeue blocks until a slot frees, so the caller's thread can stall while the
     * codec is busy. Only the first size bytes are queued. The timestamp is the wall-clock time
     * since init: a chunk written 20 ms later gets 20000 us.
     */
    public void write(byte[] input, int size, boolean lastFrame) {
        ByteBuffer data = ByteBuffer.wrap(input);
        //  dequeueInputBuffer（time）需要传入一个时间值
        //  -1表示一直等待；0表示不需要等待，立即返回；等到有空闲的buffer，传入的数据才不会丢
        int index = mEncoder.dequeueInputBuffer(-1);
        if (index >= 0) {
            // a.根据返回的index拿到可以用的buffer
            ByteBuffer inputBuffer = mEncoder.getInputBuffer(index);
            // b.清空buffer（复用）
            inputBuffer.clear();
            // c.开始为buffer填充数据
            inputBuffer.put(data);
            // d.将填充好的buffer给指定位置

            long time = (new Date().getTime() * 1000) - presentationTimeUs;

            mEncoder.queueInputBuffer(index, 0, size, time, 0);
        }

        // 3、从输出队列当中拿到以编码好的buffer
        int outputIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);
        // Any negative index ends the drain; that covers both "no output yet" and format or buffer
        // changes. Each frame becomes header plus payload, so a 371-byte AAC frame is written as
        // 378 bytes. Codec-config buffers are skipped because the ADTS header already carries
        // profile, rate and channels. Every buffer must be released, or the codec runs out of
        // output slots.
        while (outputIndex >= 0) {
            ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputIndex);

            // 给adts头字段空出7的字节
            int length = bufferInfo.size + 7;
            // 申请一个 byte 字节数组
            byte[] chunkArray = new byte[length];
            // 添加ADTS头
            addADTStoPacket(chunkArray, length);
            // 将编码后的aac帧数据写入字节数据
            outputBuffer.get(chunkArray, 7, bufferInfo.size);
            try {
                // 利用流，把chunkArray写入文件
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) fileStream.write(chunkArray);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 释放
            mEncoder.releaseOutputBuffer(outputIndex, false);
            // 进入下一次循环
            outputIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);
        }
    }


    /**
     * Runs encodeFile on the pool that init creates, so init must come first; each call submits
     * another encoding task.
     */
    public void startEncoding() {
        // 10、开启线程任务
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                encodeFile();
            }
        });

    }

    /**
     * Encodes the whole source file on the calling thread. Each pass reads up to bufferSize/2
     * bytes, queues them with a System.nanoTime timestamp and drains ready output; a read that
     * returns -1 sends end of stream instead. It starts the codec itself, which matches the
     * callback init. Its streams and bufferInfo are locals that shadow the fields write uses.
     */
    public void encodeFile() {
        // With no codec, the job fails at once through the callback instead of throwing.
        if (mEncoder == null) {
            isEncoding = false;
            if (callback != null) {
                callback.onFail();
            }
            return;
        }
        isEncoding = true;
        mEncoder.start();
        FileInputStream fis = null;
        FileOutputStream fileStream = null;
        MediaCodec.BufferInfo bufferInfo;
        // - 临时缓冲
        byte[] buffer;
        // - 读取长度
        int readLength;
        // - 已经编码完毕的帧
        int outputFrameIndex;
        try {
            fis = new FileInputStream(mSrcFilePath);
            fileStream = new FileOutputStream(mDstFilePath);
            bufferInfo = new MediaCodec.BufferInfo();
            // 5、开始进行编码
            while (true) {
                long start = System.currentTimeMillis();

                // Half the minimum buffer keeps each chunk within KEY_MAX_INPUT_SIZE: if
                // bufferSize were 8192, each read would take up to 4096 bytes. A new array is
                // allocated on every pass.
                buffer = new byte[bufferSize / 2];
                readLength = fis.read(buffer);


                // read returns -1 at end of file, which takes the else branch. A short final read
                // queues only readLength bytes, so the unused tail of the array is never encoded.
                if (readLength > 0) {
                    ByteBuffer data = ByteBuffer.wrap(buffer);

                    //  dequeueInputBuffer（time）需要传入一个时间值
                    //  -1表示一直等待；0表示不需要等待，立即返回；等到有空闲的buffer，读出的数据才不会丢
                    int index = mEncoder.dequeueInputBuffer(-1);
                    if (index >= 0) {
                        // a.根据返回的index拿到可以用的buffer
                        ByteBuffer inputBuffer = mEncoder.getInputBuffer(index);
                        // b.清空buffer（复用）
                        inputBuffer.clear();
                        // c.开始为buffer填充数据
                        inputBuffer.put(data);
                        // d.将填充好的buffer给指定位置
                        mEncoder.queueInputBuffer(index, 0, readLength, System.nanoTime() / 1000, 0);
                    }
                    // 3、从输出队列当中拿到以编码好的buffer
                    outputFrameIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);
                    while (outputFrameIndex >= 0) {
                        ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputFrameIndex);

                        // 给adts头字段空出7的字节
                        int length = bufferInfo.size + 7;
                        // 申请一个 byte 字节数组
                        byte[] chunkArray = new byte[length];
                        // 添加ADTS头
                        addADTStoPacket(chunkArray, length);
                        // 将编码后的aac帧数据写入字节数据
                        outputBuffer.get(chunkArray, 7, bufferInfo.size);
                        // 利用流，把chunkArray写入文件
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) fileStream.write(chunkArray);
                        // 释放
                       mEncoder.releaseOutputBuffer(outputFrameIndex, false);
                        // 进入下一次循环
                        outputFrameIndex = mEncoder.dequeueOutputBuffer(bufferInfo, 0);

                    }

                    long end = System.currentTimeMillis();
                    Log.i("AudioEncode", "编码耗时-毫秒=="+(end-start));
                }
                else {
                    // 6、结束：送入结束标记，取出编码器中剩余的帧，再释放
                    mEncoder.queueInputBuffer(mEncoder.dequeueInputBuffer(-1), 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // The blocking dequeue (timeout -1) waits for each remaining frame until the
                    // buffer flagged END_OF_STREAM arrives. Negative indices such as a format
                    // change are skipped, and empty or config buffers are released without being
                    // written.
                    while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                        outputFrameIndex = mEncoder.dequeueOutputBuffer(bufferInfo, -1);
                        if (outputFrameIndex < 0) continue;
                        ByteBuffer outputBuffer = mEncoder.getOutputBuffer(outputFrameIndex);
                        byte[] chunkArray = new byte[bufferInfo.size + 7];
                        addADTStoPacket(chunkArray, chunkArray.length);
                        outputBuffer.get(chunkArray, 7, bufferInfo.size);
                        if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) fileStream.write(chunkArray);
                        mEncoder.releaseOutputBuffer(outputFrameIndex, false);
                    }
                    // The stream is also closed after the loop and in finally; closing an already
                    // closed FileOutputStream has no further effect.
                    try {
                        fileStream.flush();
                        fileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

            try {
                fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Stopping returns the codec to the uninitialized state without freeing it; release
            // does that.
            if (mEncoder != null) {
                mEncoder.stop();
            }
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (FileNotFoundException e) {
            // A missing source or an unwritable destination lands here and reports onFail;
            // onSuccess is reached only after the end-of-stream drain completes.
            if (callback != null) {
                callback.onFail();
            }
            e.printStackTrace();
        } catch (IOException e) {
            if (callback != null) {
                callback.onFail();
            }
            e.printStackTrace();
        } finally {
            // Cleared on every exit path, failures included.
            isEncoding = false;
            try {
                if (fis != null) fis.close();
                if (fileStream != null) fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the codec and closes the stream the six-argument init opened. It also clears
     * bufferInfo, so write needs another init before it runs again. The codec is not released
     * here.
     */
    public void stop() {
        if (mEncoder != null) {
            mEncoder.stop();
        }


        try {
            if (fileStream != null) {
                fileStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        bufferInfo = null;
    }

    /*  ADTS头（7字节，无CRC），packetLen 为含头在内的整帧长度

       采样率索引:
            0: 96000Hz
            1: 88200Hz
            2: 64000Hz
            3: 48000Hz
            4: 44100Hz
            5: 32000Hz
            6: 24000Hz
            7: 22050Hz
            8: 16000Hz
            9: 12000Hz
            10: 11025Hz
            11: 8000Hz
            12: 7350Hz

       声道配置:
           0：配置在AOT专属定义开启
           1: 1/0 通道中心前置
           2: 2/0 通道左,右前置
           3: 3/0 通道中心,左,右前置
           4: 3/1 通道中心,左,右前置,单后通道置中
           5: 3/2 通道中心,左,右前置,后左,后右置
           6: 3/2.1 通道中心,左右前置,后左右,LFE
           7: 3/4.1 通道中心,左右前置,侧左右后置LFE
           8-15: 保留
    */
    private void addADTStoPacket(byte[] packet, int packetLen) {
        // Profile 2 is AAC LC, matching AACObjectLC in init; the header stores profile minus 1 in
        // two bits.
        int profile = 2; // AAC LC
        // A rate's position in this list is its ADTS index from the table above, so 44100 gives 4.
        int freqIdx = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(mSampleRate); // 见上方采样率索引
        int chanCfg = mChannelCount; // 见上方声道配置



        // Bytes 0 and 1 hold the ADTS syncword of twelve one bits and the MPEG-4, no-CRC bits.
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF1;        // 0xF1 -> MPEG-4，无CRC
        // For stereo at 44100 Hz this byte is (1<<6) + (4<<2) + (2>>2) = 64 + 16 + 0 = 80. The
        // channel config's top bit is the last bit here, and its low two bits start byte 3.
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));

        // The 13-bit frame length, header included, is split over bytes 3 to 5: bits 12-11 here,
        // bits 10-3 in byte 4, bits 2-0 at the top of byte 5. For packetLen 378, 378>>11 is 0, so
        // this byte is 128 for stereo; byte 4 is 378>>3 = 47; byte 5 is (2<<5)+0x1F = 95.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);

        packet[6] = (byte) 252;

    }

    /**
     * 终止编码器，释放资源
     */
    public void release() {
        // A second call returns here because the first sets mEncoder to null. After release,
        // encodeFile reports onFail until init runs again.
        if (mEncoder == null) {
            return;
        }
        mEncoder.release();
        mEncoder = null;
        isEncoding = false;
    }


    public boolean isEncoding() {
        return isEncoding;
    }

}
