/*
 * Records microphone audio through Android AudioRecord and fills Buffer objects from a BufferPool
 * with overlapping blocks of 16-bit mono PCM bytes and float samples. The constructor sizes the
 * byte and float working arrays from the frame and hop lengths, and start() then runs a blocking
 * loop on the calling thread. Each pass takes a buffer, reads new bytes, converts them through
 * FrameProcessor, copies both arrays into the buffer and passes it to freeBuffer. The loop ends
 * when stopRecording() changes the volatile state, when the pool returns null, or when a buffer
 * has null bytes; the listener is told before and after the loop.
 */
package voice.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import voice.Buffer;
import voice.BufferPool;
import voice.Logger;
import voice.decoder.signal.FrameProcessor;
import voice.decoder.signal.SignalFormat;

/**
 * 采集类
 */

public final class VoiceRecorder {

    /** 正在采集*/
    private static final int STATE_RECORDING = 1;
    /** 空闲, 未在采集*/
    private static final int STATE_IDLE = 2;

    /**
	 * 当前采集状态
	 */
	private volatile int state = STATE_IDLE;

	/**
	 * 采样率
	 */
	private int sampleRate = 8000;

	/**
	 * 单双声道设置<br>
	 * 当此值为1时使用单声道<br>
	 * 当此值为2时使用双声道(立体声)<br>
	 * 默认使用单声道
	 */
	private int channels = 1;

	/**
	 * 位深设置<br>
	 * 当此值为1时使用8位<br>
	 * 当此值为2时使用16位
	 */
	private int bitDepthMode = 1;

	/**
	 * Recomputed in start() from channels; with channels fixed at 1 it becomes CHANNEL_IN_MONO.
	 */
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;

	/**
	 * Recomputed in start() from bitDepthMode; the value 2 set by the constructor selects
	 * ENCODING_PCM_16BIT.
	 */
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Supplies the buffers to fill; when null, start() opens and closes the microphone without
     * reading or calling the listener.
     */
    private BufferPool source;

    /** 采集参数监听类*/
    private RecordListener listener;

    /** 信号格式*/
    SignalFormat format;

    /** 字节串帧长*/
    private int frameBytes;
    /** 字节串帧移长*/
    private int hopBytes;

    /** 采集缓存*/
    private byte[] pcmBuffer;

    /** 浮点缓存*/
    private float[] floatBuffer;

    /** 需要的采集缓存大小*/
    private int bufferSize;

    /** 信号处理类*/
    private FrameProcessor processor;

    /**
     * 帧长
     */
    private int frameSize;
    /**
     * 帧移
     */
    private int hopSize;

	/**
	 * The field frameSize takes the frameOffset argument, the overlap, and the field hopSize takes
	 * the difference.
	 * For example, arguments 256 and 128 give fields 128 and 128, and floatBuffer holds 256
	 * samples.
	 */
	public VoiceRecorder(BufferPool source
            , int sampleRate
            , int bitDepthMode
            , int channels
            , int frameSize
            , int frameOffset) {
        this.source = source;
		this.sampleRate = sampleRate;
		// 固定使用单声道、16位
		this.channels = 1;
		// The channels and bitDepthMode arguments are ignored; these fixed values steer the
		// switches in start().
		this.bitDepthMode = 2;

        this.format = new SignalFormat(sampleRate, 16, 1, true, false);
        this.processor = FrameProcessor.create(this.format);
        this.frameSize = frameOffset;
        this.hopSize = frameSize - frameOffset;

        floatBuffer = new float[frameSize];

        // If getBytesPerSample returns 2, the 128/128 example gives frameBytes 256, hopBytes 256
        // and bufferSize 512.
        frameBytes = this.frameSize * this.format.getBytesPerSample();
        hopBytes = this.hopSize * this.format.getBytesPerSample();
        bufferSize = frameBytes + hopBytes;
        pcmBuffer = new byte[bufferSize];

    }

    /**
     * Byte length of one full block, which is also the length of pcmBuffer.
     */
    public final int getBufferSize() {
        return bufferSize;
    }

    /**
     * 设置采集监听类
     * @param listener 采集监听类
     */
    public final void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * 开始采集
     */
    public final void start() {
        // Any call made while already recording returns at once; otherwise this method blocks
        // until the loop ends.
        if (STATE_IDLE == state) {
            switch (channels){
                case 1:
                    channelConfig = AudioFormat.CHANNEL_IN_MONO;
                    break;
                case 2:
                    channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                    break;
            }

            switch (bitDepthMode){
                case 1:
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                    break;
                case 2:
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                    break;
            }

            // The platform minimum is only the AudioRecord internal buffer size; the read loop
            // below keeps reading until each block has its byte count.
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,channelConfig, audioFormat);
            Logger.logDebug("Record","minBufferSize:"+minBufferSize);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRate, channelConfig, audioFormat,minBufferSize);
            if (null == audioRecord) {
                return;
            }

            try {
                // State is set before startRecording so that stopRecording from another thread can
                // end the loop; if an IllegalStateException is thrown, the catch releases the
                // recorder and state returns to idle.
                state = STATE_RECORDING;
                audioRecord.startRecording();
                Logger.logDebug("Record", "record start");

                /** 当前帧计数为0*/
                int frameCount = 0;

                if(null != source) {

                    if(listener != null) {
                        /** 通知开始采集*/
                        this.listener.onStartRecord();
                    }

                    // State is read once per pass, so a stop request takes effect only after the
                    // current block has been read.
                    while (STATE_RECORDING == state) {
                        /** 从缓存中取一个数据块*/
                        Buffer buffer = source.getBuffer();
                        if(null == buffer) {
                            Logger.logWarning("Record", "get null data");
                            break;
                        } else {
                            // A buffer with null bytes marks the end of input; in both break cases
                            // that buffer is not passed to freeBuffer.
                            if(null == buffer.bytes) {
                                /** 当拿到的数据为终止数据时*/
                                Logger.logDebug("Record", "get end input data, so stop");
                                break;
                            }
                        }

                        /** 起始读取位置*/
                        int startPos = 0;
                        int sampleStartPos = 0;
                        // The first pass reads a full block from offset 0. Later passes keep the
                        // overlap, so with 128/128 they read hopBytes at offset frameBytes and
                        // convert 128 samples into floatBuffer at index 128.
                        int sampleSize = frameSize + hopSize;
                        /** 需要读取的数据大小*/
                        int needReadSize = bufferSize;

                        /** 如果上次已经读取过, 则保留上次读取的后 帧长 点数据*/
                        if(frameCount != 0) {
                            sampleStartPos = frameSize;
                            sampleSize = hopSize;
                            startPos = frameBytes;
                            needReadSize = hopBytes;
                            // Slides the last frameSize samples, and their bytes, to the front so
                            // each new block overlaps the previous one. Only hopSize new samples
                            // are then converted behind them.
                            System.arraycopy(this.floatBuffer, hopSize, this.floatBuffer, 0, frameSize);
                            System.arraycopy(pcmBuffer, hopBytes, pcmBuffer, 0, frameBytes);
                        }

                        /** 已经采集的数据大小*/
                        int recordedSize = 0;
                        /** 上次读取的返回值, 为负(错误码)时停止读取*/
                        int i = 0;
                        /** 没有到达需要采集的数据长度时*/
                        while(recordedSize < needReadSize && i >= 0) {
                            /** 采集*/
                            i = audioRecord.read(pcmBuffer, startPos + recordedSize, needReadSize - recordedSize);
                            /** 累加采集到的数据长度*/
                            recordedSize += Math.max(i, 0);
                        }
                        // The read loop above stops on a negative return code, so the block may be
                        // only partly filled; setPosition records how many bytes are valid.
                        // buffer.bytes must not be longer than pcmBuffer, or this copy throws.
                        System.arraycopy(pcmBuffer, 0, buffer.bytes, 0, buffer.bytes.length);
                        buffer.setPosition(startPos+ recordedSize);

                        // Allocated only when missing, with the same length as floatBuffer, so the
                        // copy below fits.
                        if(buffer.samples == null) {
                            buffer.samples = new float[frameSize + hopSize];
                        }

                        /** 通过 processor 将字节数据转换为float数据*/
                        this.processor.convert(buffer.bytes, startPos, this.floatBuffer, sampleStartPos, sampleSize);
                        /** 放入转换后的数据 */
                        System.arraycopy(this.floatBuffer, 0, buffer.samples, 0, buffer.samples.length);

                        // After the first call here, frameCount is no longer zero and every later
                        // pass takes the sliding path.
                        source.freeBuffer(buffer);

                        /** 采集数+1*/
                        frameCount++;
                    }

                    // Reached however the loop ends, but it is skipped when an
                    // IllegalStateException is thrown.
                    if(listener != null) {
                        /** 通知停止采集*/
                        this.listener.onStopRecord();
                    }
                }

                /** 释放声音采集资源*/
                audioRecord.stop();
                audioRecord.release();
                Logger.logDebug("Record","record stop");

            } catch (IllegalStateException e) {
                e.printStackTrace();
                Logger.logWarning("Record", "start record error");
                // In the error path, only release is called.
                audioRecord.release();
            }

            /** 修改采集状态*/
            state = STATE_IDLE;
        }
    }

    /**
     * Only signals the loop; the thread inside start() stops and releases the recorder after its
     * current block.
     */
    public final void stopRecording() {
        if (STATE_RECORDING == state) {
            state = STATE_IDLE;
        }
    }
}
