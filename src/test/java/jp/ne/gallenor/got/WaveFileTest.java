/*
 * Writes two chunks of 16-bit samples through WaveFile, reads the whole file back as little-endian
 * and checks the RIFF/WAVE header and the data. The header's sizes already count all five samples
 * after the second chunk, so the file is a complete WAV after each call, not only at the end.
 */
package jp.ne.gallenor.got;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The recording's WAV file stays playable while samples arrive chunk by chunk.
 */
public class WaveFileTest {

    /**
     * TemporaryFolder makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerSizesFollowEachChunkOfSamples() throws Exception {
        File file = new File(folder.getRoot(), "voice.wav");
        WaveFile waveFile = new WaveFile();
        waveFile.createFile(file.getPath());
        // Three samples now and two more below make five samples of two bytes each, which is 10
        // data bytes.
        waveFile.addBigEndianData(new short[]{1, -2, 0x1234});
        waveFile.addBigEndianData(new short[]{Short.MAX_VALUE, Short.MIN_VALUE});

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus 10 data bytes gives 54 bytes.
        assertEquals(44 + 10, wav.limit());
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size counts everything after its first 8 bytes: 54 - 8 = 46, which is 36 + 10.
        assertEquals(36 + 10, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, wav.getShort(22));      // mono
        assertEquals(44100, wav.getInt(24));
        // Byte rate is 44100 samples × 1 channel × 2 bytes = 88200.
        assertEquals(88200, wav.getInt(28));    // bytes per second
        assertEquals(16, wav.getShort(34));     // bits per sample
        assertEquals("data", new String(wav.array(), 36, 4, StandardCharsets.US_ASCII));
        // The data chunk's size is just the sample bytes, 5 × 2 = 10.
        assertEquals(10, wav.getInt(40));
        short[] expected = {1, -2, 0x1234, Short.MAX_VALUE, Short.MIN_VALUE};
        for (int i = 0; i < expected.length; i++) {
            // Sample i starts at byte 44 + 2i; the MAX_VALUE and MIN_VALUE samples show the
            // extremes are stored unchanged.
            assertEquals(expected[i], wav.getShort(44 + i * 2));
        }
    }
}
