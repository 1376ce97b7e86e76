/*
 * Records 16-bit mono PCM from the microphone at 44.1 kHz into a wave file. initAudioRecord must
 * run first: it creates the file, sizes the buffer and registers a listener. On each periodic
 * notification that listener reads one buffer into the file and counts it, and at a marker near
 * the 240-second limit it stops recording. startRecord then starts capture, and stopRecord
 * releases the recorder, works out the duration and notifies the completion listener.
 */
package jp.ne.gallenor.got;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class WaveFileRecorder {

    private static final String TAG = "WaveFileRecorder";

    private static final int SAMPLING_RATE = 44100; // サンプリング周波数
    public static final int MAX_RECORD_SECOND = 240; // 最大録音秒数

    private AudioRecord audioRecord;
    private int frameCount = 0;// 通知回数
    private int bufSize;// バッファサイズ
    private short[] shortData; // バッファデータ

    // 録音データ
    private WaveFile waveFile = new WaveFile();
    private RecOnCompletionListener mRecOnCompletionListener;

    /**
     * Stop recording callback
     */
    public interface RecOnCompletionListener {
        void onStopRecord();
    }

    /**
     * AudioRecordの初期化
     *
     * @param filePath wavファイルパス
     */
    void initAudioRecord(String filePath) {
        Log.d(TAG, "initAudioRecord: filePath=" + filePath);

        // AudioRecordの初期化
        waveFile.createFile(filePath);
        bufSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);

        // bufSize is in bytes, and with one 16-bit channel each short is one frame, so the array
        // holds bufSize / 2 frames.
        shortData = new short[bufSize / 2];// shortの配列にする(2byte = 16bit)
        audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            public void onPeriodicNotification(AudioRecord recorder) {
                // wavに保存
                audioRecord.read(shortData, 0, bufSize / 2);
                waveFile.addBigEndianData(shortData);
                frameCount++;
            }

            public void onMarkerReached(AudioRecord recorder) {
                Log.d(TAG, "onMarkerReached: frameCount=" + frameCount);
                // MAX_RECORD_SECOND経ったら録音停止
                stopRecord();
            }
        });

        audioRecord.setPositionNotificationPeriod(bufSize / 2); // bufSize / 2 フレームごとにonPeriodicNotificationが呼ばれる
        // The marker sits bufSize frames (two notification periods) before 240 seconds; with
        // bufSize 3584 it is 10,584,000 - 3584 = 10,580,416 frames.
        audioRecord.setNotificationMarkerPosition((SAMPLING_RATE * MAX_RECORD_SECOND) - (bufSize / 2) * 2);
    }

    /**
     * 録音開始
     */
    void startRecord() {
        Log.d(TAG, "startRecord: bufSize=" + bufSize);
        audioRecord.startRecording();
        audioRecord.read(shortData, 0, bufSize / 2);// 空読み
    }

    /**
     * 録音停止
     *
     * @return 録音時間(秒)
     */
    int stopRecord() {
        // release() stops too, and frees the microphone; a second stop is harmless.
        audioRecord.release();
        // The count is rounded down to whole seconds, then one is added: with bufSize 3584 and 100
        // frames, 1792 * 100 / 44100 = 4, so 5 is returned.
        int recordTime = (((bufSize / 2) * frameCount) / (SAMPLING_RATE)) + 1; // 録音時間
        Log.d(TAG, "stopRecord: frameCount=" + frameCount + ", recordTime=" + recordTime);

        // The listener must be set before this point, because it is called without a null check.
        mRecOnCompletionListener.onStopRecord();
        return recordTime;
    }

    public void setRecOnCompletionListener(RecOnCompletionListener recOnCompletionListener) {
        mRecOnCompletionListener = recOnCompletionListener;
    }
}
