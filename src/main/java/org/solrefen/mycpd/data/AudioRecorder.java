/*
 * Records audio into files under the app's files/audio directory through one shared MediaRecorder.
 * When a recording ends normally, it tells registered listeners the file path. Callers use
 * getInstance, then start, and later stop or cancel. cancel marks the take so that stop deletes
 * the file instead of reporting it. Listeners live in a static set.
 */
package org.solrefen.mycpd.data;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.solrefen.mycpd.utils.AppUtils;

public class AudioRecorder {
    private static Set<RecordingListener> listeners = new HashSet<>();

    private boolean recording;
    private long startTime;
    private boolean cancelled;

    public interface RecordingListener {
        void onRecordingStopped(String filename);
    }

    private MediaRecorder recorder;
    private Context context;

    private static AudioRecorder instance;
    private String outputPath;

    public static AudioRecorder getInstance(Context context) {
        if(instance == null) {
            instance = new AudioRecorder(context);
        }
        return instance;
    }

    private AudioRecorder(Context context) {
        this.context = context.getApplicationContext();
        recorder = new MediaRecorder();
    }

    public void start() throws IOException {
        // A second start while recording is ignored, so the current file keeps going.
        if(isRecording()) {
            return; // Already recording
        }

        cancelled = false;

        try {
            recorder.setAudioSource(1);
            recorder.setOutputFormat(2);
            recorder.setAudioEncoder(3);

            String inputPath = context.getFilesDir().getPath() + "/audio/";
            File input = new File(inputPath);

            // Creates the directory so that the output file can be opened inside it.
            if (!input.exists()) {
                input.mkdirs();
            }

            outputPath = context.getFilesDir().getPath() + "/audio/" + AppUtils.newRecordingFileName();

            recorder.setOutputFile(outputPath);
            recorder.prepare();

            recorder.start();
            recording = true;
        }
        catch (IllegalStateException ex) {
            outputPath = null;
            throw new IOException(ex);
        }

        startTime = System.currentTimeMillis();
    }

    public void addListener(RecordingListener listener) {
        listeners.add(listener);
    }

    public void stop() {
        // If cancelled, delete the file without notifying listeners.
        // The file is only handled when stopping the recorder succeeded.
        recording = false;
        boolean ok = true;

        try {
            // MediaRecorder.stop throws a RuntimeException when the recorder is not running or
            // nothing usable was recorded. A stop on an idle recorder therefore lands in this
            // catch and skips file handling.
            recorder.stop();
        } catch(RuntimeException e) {
            // Something went wrong
            ok = false;
        }

        // reset returns the recorder to its initial state so that the next start can configure it
        // again, whether or not stop succeeded.
        recorder.reset();

        if (ok) {
            File output = new File(outputPath);
            if(cancelled) {
                output.delete();
            } else {
                output.deleteOnExit();
                for (RecordingListener lstnr : listeners) {
                    lstnr.onRecordingStopped(outputPath);
                }
            }
        }

        outputPath = null;
    }

    public void removeListener(RecordingListener listener) {
        listeners.remove(listener);
    }

    public boolean isRecording() {
        return recording;
    }

    public long getElapsedTime() {
        // Milliseconds since the last successful start; before any start, startTime is 0.
        return System.currentTimeMillis() - startTime;
    }

    public void cancel() {
        if(isRecording()) {
            // The flag must be set before stop, which reads it to delete the file; start clears it
            // again.
            cancelled = true;
            stop();
        }
    }
}
