/*
 * Carries out the attachment actions for the activity view. An image is read through a callback,
 * written to the app's cache directory under the document's name, and handed to another app
 * through a FileProvider content URI. A link opens with a plain view intent. The player field
 * holds at most one AudioPlayer: a tap on the memo it holds stops it, and any other tap releases
 * it and starts a new one, with the row's listener told of start, finish and failure. stopPlayer
 * and release let the owner halt or drop that player.
 */
package org.solrefen.mycpd.myactivities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.Metadata;

/**
 * The attachment actions of the activity view: plays and stops a voice memo, shows an image and
 * opens a link.
 */
public class ActionMenuHelper implements AttachmentListView.AttachmentActions {
    private final Activity activity;
    /**
     * The one player at a time, or null when nothing is held; its attachment is compared by
     * identity to spot a second tap on the same memo.
     */
    private AudioPlayer player;

    public ActionMenuHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called by an image row: the image is written to the cache and handed to a viewer.
     */
    @Override
    public void onImageShow(final Document image) {
        image.readBytes(new Document.ByteCallback() {
            @Override
            public void onFailed() {
                Toast.makeText(activity, "Image not available", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onBytes(byte[] bytes) {
                try {
                    // Named after the document, so showing the same image again overwrites the
                    // earlier copy in the cache directory.
                    File file = new File(activity.getCacheDir(), image.getName());
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }
                    // The authority is the package name plus ".provider" and has to match the
                    // FileProvider the app declares.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, image.getExtension() != null ? image.getExtension() : "image/*");
                    // This flag grants the viewer read access to this one URI; without it the
                    // viewer can't open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                } catch (IOException | ActivityNotFoundException e) {
                    Toast.makeText(activity, "Image can't be shown", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Called by a voice memo row: starts the memo, or stops it when it is the one playing.
     */
    @Override
    public void onVoiceMemoPlay(Document memo, final AttachmentListView.VoiceMemoListener listener) {
        // Example: memo A is playing and A is tapped: wasPlaying is true, the player is released
        // and the row is told playback finished. If B is tapped instead, A's player is released
        // and a new player is made for B.
        boolean wasPlaying = player != null && player.getAttachment() == memo;
        // Released in both cases, so the field never holds more than one player.
        release();
        if (wasPlaying) {
            listener.onPlaybackFinished();
            return;
        }
        player = new AudioPlayer(activity, memo, new AudioPlayer.PlaybackListener() {
            @Override
            public void onStarted() {
                listener.onPlaybackStarted();
            }

            @Override
            public void onFinished() {
                listener.onPlaybackFinished();
            }

            @Override
            public void onFailed() {
                // A failure is reported to the row as a finished playback, and the toast then
                // explains it.
                listener.onPlaybackFinished();
                Toast.makeText(activity, "Voice memo can't be played", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onLinkOpen(Metadata link) {
        // A device with no app for the link's scheme throws ActivityNotFoundException, which is
        // turned into a toast here.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Link can't be opened", Toast.LENGTH_SHORT).show();
        }
    }

    public void stopPlayer() {
        // Stops playback but keeps the player, unlike release, which also drops it so the next tap
        // creates a new one.
        if (player != null) player.stop();
    }

    public void release() {
        if (player != null) player.release();
        player = null;
    }
}
