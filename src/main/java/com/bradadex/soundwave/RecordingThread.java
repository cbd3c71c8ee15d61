/*
 * Captures 16-bit mono microphone audio at 44100 Hz on a background thread and hands each filled
 * buffer to a listener. startRecording sets a volatile flag and starts a thread that runs
 * record(); stopRecording clears the flag and drops the thread reference. The loop then ends after
 * its current read, and the recorder is stopped and released on that thread. Start and stop both
 * check the thread reference, so a repeated call to either one is ignored.
 */
package com.bradadex.soundwave;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecordingThread {

    private static final int RATE_SAMPLE = 44100;

    private AudioDataReceivedListener audioListener;
    private Thread audioThread;
    /**
     * Written by the caller's thread and read by the loop in record(), hence volatile.
     */
    private volatile boolean isRecording;

    RecordingThread(AudioDataReceivedListener audioListener) {
        this.audioListener = audioListener;
    }

    public boolean checkRecording() {
        return this.audioThread != null;
    }

    public void startRecording() {
        if (this.audioThread != null) {
            return;
        }

        this.isRecording = true;
        this.audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        });

        audioThread.start();
    }

    /**
     * Does not wait for the worker, which may still deliver one more buffer after this returns.
     */
    public void stopRecording() {
        if (this.audioThread == null) {
            return;
        }

        this.isRecording = false;
        this.audioThread = null;
    }

    private void record() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        int minBufferSize = AudioRecord.getMinBufferSize(RATE_SAMPLE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            // fall back to one second of 16-bit mono samples
            minBufferSize = RATE_SAMPLE * 2;
        }

        // Converts bytes to 16-bit samples: the fallback of 88200 bytes gives 44100 shorts, one
        // second at this rate.
        short[] buffer = new short[minBufferSize / 2];

        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                RATE_SAMPLE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);


        // A recorder that failed to initialize is released, and the thread ends without calling
        // the listener.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return;
        }

        audioRecord.startRecording();
        while (this.isRecording) {
            audioRecord.read(buffer, 0, buffer.length);
            // Runs on this worker thread, and the same array is refilled by the next read.
            audioListener.onAudioDataReceived(buffer);
        }

        audioRecord.stop();
        audioRecord.release();
    }

    public interface AudioDataReceivedListener {
        void onAudioDataReceived(short[] data);
    }
}
