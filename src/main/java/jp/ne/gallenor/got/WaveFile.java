package jp.ne.gallenor.got;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A WAV file of 16-bit mono PCM at 44.1 kHz. createFile writes the 44-byte RIFF header, and each
 * addBigEndianData appends samples and rewrites the two sizes in the header, so the file is valid
 * after every call.
 */
public class WaveFile {

    private static final String TAG = "WaveFile";

    private static final int SAMPLING_RATE = 44100;
    private static final short CHANNELS = 1;
    private static final short BITS_PER_SAMPLE = 16;
    private static final int HEADER_SIZE = 44;

    private String filePath;
    private int dataSize = 0;

    /**
     * Creates or truncates the file and writes a header for no data yet.
     */
    public void createFile(String filePath) {
        this.filePath = filePath;
        dataSize = 0;
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {
            raf.setLength(0);
            short blockAlign = (short) (CHANNELS * BITS_PER_SAMPLE / 8);
            raf.writeBytes("RIFF");
            raf.writeInt(Integer.reverseBytes(HEADER_SIZE - 8));
            raf.writeBytes("WAVE");
            raf.writeBytes("fmt ");
            raf.writeInt(Integer.reverseBytes(16));
            raf.writeShort(Short.reverseBytes((short) 1)); // linear PCM
            raf.writeShort(Short.reverseBytes(CHANNELS));
            raf.writeInt(Integer.reverseBytes(SAMPLING_RATE));
            raf.writeInt(Integer.reverseBytes(SAMPLING_RATE * blockAlign));
            raf.writeShort(Short.reverseBytes(blockAlign));
            raf.writeShort(Short.reverseBytes(BITS_PER_SAMPLE));
            raf.writeBytes("data");
            raf.writeInt(0);
        } catch (IOException e) {
            Log.e(TAG, "createFile: " + filePath, e);
        }
    }

    /**
     * Appends the samples in the file's little-endian order and updates the RIFF and data sizes.
     */
    public void addBigEndianData(short[] data) {
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            bytes[i * 2] = (byte) data[i];
            bytes[i * 2 + 1] = (byte) (data[i] >> 8);
        }
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "rw")) {
            raf.seek(HEADER_SIZE + dataSize);
            raf.write(bytes);
            dataSize += bytes.length;
            raf.seek(4);
            raf.writeInt(Integer.reverseBytes(HEADER_SIZE - 8 + dataSize));
            raf.seek(40);
            raf.writeInt(Integer.reverseBytes(dataSize));
        } catch (IOException e) {
            Log.e(TAG, "addBigEndianData: " + filePath, e);
        }
    }
}
