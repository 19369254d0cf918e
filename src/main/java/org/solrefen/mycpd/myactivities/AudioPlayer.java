package org.solrefen.mycpd.myactivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.solrefen.mycpd.rules.api.Document;

/**
 * Provides extended functionality for playback of audio Documents as well as a playback progress dialog.
 * Once instantiated and supplied with an audio Document and listeners, the AudioPlayer is prepared for playback.
 */
public class AudioPlayer implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {

    private final Activity activity;
    private final Document attachment;
    MediaPlayer player;

    ProgressDialog progressDialog; // displayed on first request to play a clip, and while it loads
    AsyncTask<?, ?, ?> loadTask; // for attachment loading
    PlaybackListener listener;
    private boolean stopped; // set once the player has been released
    private boolean playing; // true when player is currently playing

    /**
     * Creates a new AudioPlayer that can be used to play the supplied {@code attachment}, displaying
     * progress to the user using the {@code activity}, and notifying the {@code listener} of playback events.
     */
    public AudioPlayer(Activity activity, Document attachment, PlaybackListener listener) {
        this.activity = activity;
        this.attachment = attachment;
        this.listener = listener;

        loadAttachment();
    }

    private void startPlayer(FileInputStream stream) {
        player = new MediaPlayer();
        player.setOnCompletionListener(AudioPlayer.this);
        player.setOnErrorListener(AudioPlayer.this);
        player.setOnPreparedListener(AudioPlayer.this);
        try {
            player.setDataSource(stream.getFD());
            // The player keeps its own copy of the descriptor.
            stream.close();
            player.prepareAsync();
        } catch (IOException e) {
            player = null;
            progressDialog.dismiss();
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    private void startDownload(byte[] attachmentBytes) {
        loadTask = new AsyncTask<byte[], Void, FileInputStream>() {
            protected FileInputStream doInBackground(byte[]... attachmentBytes) {
                try {
                    File tempFile = File.createTempFile("temp", "mp4", activity.getCacheDir());
                    tempFile.deleteOnExit();
                    byte[] b = attachmentBytes[0];
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    fos.write(b);
                    fos.close();

                    return new FileInputStream(tempFile);
                } catch (IOException ignored) {
                }
                return null;
            }

            protected void onPostExecute(FileInputStream fileInputStream) {
                super.onPostExecute(fileInputStream);

                if (fileInputStream != null) {
                    startPlayer(fileInputStream);
                } else {
                    progressDialog.dismiss();
                    if (listener != null) {
                        listener.onFailed();
                    }

                    endPlayback();
                }
            }
        }.execute(attachmentBytes);
    }

    private void loadAttachment() {
        progressDialog = ProgressDialog.show(activity, null, "Starting playback...", true, false);
        attachment.readBytes(new Document.ByteCallback() {
            @Override
            public void onFailed() {
                if (!stopped) {
                    progressDialog.dismiss();
                    listener.onFailed();
                    endPlayback();
                }
            }

            @Override
            public void onBytes(byte[] attachmentBytes) {
                if (!stopped) {
                    startDownload(attachmentBytes);
                }
            }
        });
    }

    private void beginPlayback() {
        playing = true;
        if (listener != null) {
            listener.onStarted();
        }
    }

    private void endPlayback() {
        if (playing) {
            playing = false;
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    /**
     * The attachment being played back
     */
    public Document getAttachment() {
        return attachment;
    }

    /**
     * Release the AudioPlayer, preventing any future requests from having an effect.
     */
    public void release() {
        stopped = true;
        listener = null;

        if (loadTask != null) loadTask.cancel(false);

        stop();
        // A released player plays nothing more, even one still preparing.
        if (player != null) player.release();
    }

    /**
     * Stop playback, should the player be currently playing. If not playing, no effect.
     */
    public void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }

        endPlayback();
    }

    /**
     * End playback on completion and notify the current listener.
     *
     * @param mediaPlayer player that has broadcast completion, not currently used
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        endPlayback();
    }

    /**
     * Notify the current listener of the internal playback failure.
     *
     * @param mediaPlayer player for which an error has occurred, not currently used
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        progressDialog.dismiss();
        if (listener != null) {
            listener.onFailed();
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        progressDialog.dismiss();
        mediaPlayer.start();
        beginPlayback();
    }

    /**
     * Description of callbacks for handling the starting, completion and failure of attachment playback.
     */
    public interface PlaybackListener {
        void onStarted();
        void onFinished();
        void onFailed();
    }
}
