package jp.ne.gallenor.got;

import static jp.ne.gallenor.got.GooidBrowser.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 60: a voice message recorded to a WAV file while the recording dialog shows. */
public class RecordTest extends AppTest {
    private static final int RATE = 44100;
    private static final int REQUEST = 7;

    /** The screen that records: the dialog's stop button reports to it, and it stops the recorder. */
    public static class Recording extends Fragment {
        final WaveFileRecorder recorder = new WaveFileRecorder();
        int seconds = -1;
        boolean stopped;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST && resultCode == Activity.RESULT_CANCELED) seconds = recorder.stopRecord();
        }
    }

    /**
     * Robolectric's audio record is the microphone: it hands out a known run of samples. The
     * audio layer's part is played here too: the "new position" event after each period of
     * frames, and the marker event once the frames reach the recorder's marker.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        AudioRecord record;
        int read;

        static short sample(int n) {
            return (short) (n * 37);
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) data[offset + i] = sample(read++);
            return size;
        }

        void event(int what) {
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(record)),
                    ClassParameter.from(int.class, what), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
    }

    private static final int EVENT_MARKER = 2;
    private static final int EVENT_NEW_POS = 3;

    private final Microphone microphone = new Microphone();
    private Recording recording;
    private File file;
    /** Frames between two position events: the recorder asks for half its buffer size in bytes. */
    private final int period = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;

    @After
    public void unplugMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /** At home, a screen starts recording and shows the recording dialog. */
    private RecordDialogFragment startRecording() {
        startAtHome();
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone.record = record;
            return microphone;
        });
        recording = new Recording();
        activity.getSupportFragmentManager().beginTransaction().add(recording, "recording").commitNow();
        RecordDialogFragment dialog = new RecordDialogFragment().newInstance(recording, REQUEST);
        dialog.show(activity.getSupportFragmentManager(), "record");
        idle();
        file = new File(activity.getFilesDir(), "voice.wav");
        recording.recorder.setRecOnCompletionListener(() -> recording.stopped = true);
        recording.recorder.initAudioRecord(file.getPath());
        recording.recorder.startRecord();
        return dialog;
    }

    /** The audio layer captures these periods and tells the recorder after each. */
    private void capture(int periods) {
        for (int i = 0; i < periods; i++) microphone.event(EVENT_NEW_POS);
        idle();
    }

    /** The WAV file: a valid header for 16-bit mono at 44.1 kHz and the samples after the first period. */
    private ByteBuffer wav(int frames) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + frames * 2, wav.limit());
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(36 + frames * 2, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, wav.getShort(22));
        assertEquals(RATE, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, StandardCharsets.US_ASCII));
        assertEquals(frames * 2, wav.getInt(40));
        // the first period is read before recording and dropped
        assertEquals(Microphone.sample(period), wav.getShort(44));
        assertEquals(Microphone.sample(period + frames - 1), wav.getShort(44 + (frames - 1) * 2));
        return wav;
    }

    @Test
    public void theStopButtonEndsTheRecordingInAWaveFile() throws IOException {
        RecordDialogFragment dialog = startRecording();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, microphone.record.getRecordingState());

        capture(5 * RATE / period);
        dialog.getDialog().findViewById(R.id.btStop).performClick();
        idle();

        assertFalse(dialog.isAdded());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, microphone.record.getRecordingState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.record.getState());   // the microphone is released
        assertTrue(recording.stopped);
        assertEquals(6, recording.seconds);   // whole seconds recorded, plus one
        wav(5 * RATE);
    }

    @Test
    public void theRecordingStopsItselfBeforeTheLimit() throws IOException {
        startRecording();
        // the recorder asked to be told two periods before the limit
        int marker = RATE * WaveFileRecorder.MAX_RECORD_SECOND - 2 * period;
        capture(marker / period);
        microphone.event(EVENT_MARKER);
        idle();

        assertTrue(recording.stopped);
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, microphone.record.getRecordingState());
        ByteBuffer wav = wav(marker);
        assertTrue(wav.getInt(40) / 2 < RATE * WaveFileRecorder.MAX_RECORD_SECOND);
    }
}
