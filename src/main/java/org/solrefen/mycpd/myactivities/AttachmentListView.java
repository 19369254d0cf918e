/*
 * Fills a LinearLayout with one row per attachment, each row a subclass of AttachmentRowBase for a
 * voice memo, image or link. Every added row goes into rows, which setEnabled walks, and also into
 * a list for its kind. That is how setVoiceMemos, setImages and setLinks each replace only their
 * own kind and leave the others in place. Row clicks go to the AttachmentClickListener given at
 * construction, and show actions go to the optional AttachmentActions. Image rows share a bitmap
 * cache keyed by document name, so rebuilding the image rows reuses thumbnails already decoded.
 */
package org.solrefen.mycpd.myactivities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.solrefen.mycpd.AttachmentRowBase;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.utils.AppUtils;

public class AttachmentListView {
    public interface AttachmentClickListener {
        public void onLinkClick(Metadata link, View view);

        public void onImageClick(Document attachment, View view);

        public void onVoiceMemoClick(Document attachment, View view);
    }

    public interface AttachmentActions {
        public void onImageShow(Document attachment);

        void onVoiceMemoPlay(Document attachment, VoiceMemoListener listener);

        void onLinkOpen(Metadata link);
    }

    /**
     * Gives image and voice-memo rows their description and date-size text from the Document;
     * subclasses supply the icon and click handling.
     */
    private abstract class AttachmentRow extends AttachmentRowBase {
        private final Document attachment;

        public AttachmentRow(Document attachment) {
            super(AttachmentListView.this.getContext(), container);
            this.attachment = attachment;
        }

        @Override
        public String getDescription() {
            // A null or empty description shows a prompt in its place.
            return attachment.getDescription() != null && attachment.getDescription().length() > 0
                    ? attachment.getDescription()
                    : "Add description";
        }

        @Override
        public String getDateSize() {
            String date = AppUtils.formatLongDate(attachment.getModifiedDate());
            String size = AppUtils.formatFileSize(attachment.getSize());
            // The separator appears only when both parts exist. With only a size the text is just
            // the size, and with neither it is empty.
            return (date == null ? "" : date)
                    + ((size != null && date != null) ? " - " : "")
                    + (size == null ? "" : size);
        }

        public Document getAttachment() {
            return attachment;
        }
    }

    private class LinkAttachmentRow extends AttachmentRowBase {
        private final Metadata link;

        public LinkAttachmentRow(Metadata link) {
            super(AttachmentListView.this.getContext(), container);
            this.link = link;
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public boolean isLoading() {
            return false;
        }

        @Override
        public int getIconResource() {
            return R.drawable.attachedweb_icon;
        }

        @Override
        public String getDescription() {
            String text = link.getText();
            // Falls back to the URL when the text is null or empty. The URL may itself be null.
            return text == null || text.length() == 0 ? link.getUrl() : text;
        }

        @Override
        public String getDateSize() {
            return null;
        }

        @Override
        public String getType() {
            return "Link";
        }

        @Override
        public void onShowClicked() {
            // actions is optional, so show clicks do nothing until setActions has been called.
            if (actions != null)
                actions.onLinkOpen(link);
        }

        @Override
        public void onRowClicked() {
            // clickListener is used without a null check, so the view must be built with one.
            clickListener.onLinkClick(link, view);
        }
    }

    private class ImageAttachmentRow extends AttachmentRow {
        private BitmapDrawable drawable;
        private boolean loading;

        /**
         * A cached bitmap is used at once. Otherwise the row starts in the loading state and asks
         * for the bytes, decoding them in the callback.
         */
        public ImageAttachmentRow(final Document attachment) {
            super(attachment);
            final String name = attachment.getName();
            Bitmap existing = bitmapCache.get(name);
            if (existing == null) {
                loading = true;
                attachment.readBytes(new Document.ByteCallback() {
                    @Override
                    public void onFailed() {

                    }

                    @Override
                    public void onBytes(byte[] bytes) {

                        try {
                            // Decodes at icon size rather than full size and caches the result
                            // under the document name, for any later row with that name.
                            Bitmap bitmap = AppUtils.decodeSampledBitmap(bytes, getIconWidth(), getIconHeight());
                            bitmapCache.put(name, bitmap);
                            loading = false;
                            drawable = new BitmapDrawable(AttachmentListView.this.getContext().getResources(), bitmap);
                        }
                        // decoding may run out of memory; the row then just stops loading
                        catch(OutOfMemoryError e) {
                            loading = false;
                        }
                        // Rebinds whether or not decoding succeeded, so the row picks up the
                        // cleared loading state; after an out-of-memory error the icon stays null.
                        bind();
                    }
                });
            } else {
                loading = false;
                drawable = new BitmapDrawable(AttachmentListView.this.getContext().getResources(), existing);
            }
        }

        @Override
        public Drawable getIcon() {
            return drawable;
        }

        @Override
        public boolean isLoading() {
            return loading;
        }

        @Override
        public int getIconResource() {
            return 0;
        }

        @Override
        public String getType() {
            return "Image";
        }

        @Override
        public void onShowClicked() {
            if (actions != null)
                actions.onImageShow(getAttachment());
        }

        @Override
        public void onRowClicked() {
            clickListener.onImageClick(getAttachment(), view);
        }
    }

    public interface VoiceMemoListener {
        void onPlaybackStarted();

        void onPlaybackFinished();
    }

    /**
     * pending runs from a row click until playback starts or finishes. playing swaps the icon
     * to the stop button.
     */
    private class VoiceMemoRow extends AttachmentRow implements VoiceMemoListener {
        boolean playing;
        boolean pending;

        public VoiceMemoRow(Document attachment) {
            super(attachment);
        }

        @Override
        public Drawable getIcon() {
            return null;
        }

        @Override
        public boolean isLoading() {
            return pending;
        }

        @Override
        public int getIconResource() {
            return playing ? R.drawable.stop_button : R.drawable.attachedmemo_icon;
        }

        @Override
        public String getType() {
            return "Voice Memo";
        }

        @Override
        public void onShowClicked() {
            // Passes this row as the playback listener, so the actions implementation reports
            // start and finish back here and the spinner and icon follow.
            if (actions != null)
                actions.onVoiceMemoPlay(getAttachment(), this);
        }

        @Override
        public void onRowClicked() {
            // Shows as loading before handing off, so the spinner appears at once.
            // onPlaybackStarted or onPlaybackFinished clears it.
            pending = true;
            bind();
            clickListener.onVoiceMemoClick(getAttachment(), view);
        }

        @Override
        public void onPlaybackStarted() {
            pending = false;
            playing = true;
            bind();
        }

        @Override
        public void onPlaybackFinished() {
            // Clears both flags, so neither the spinner nor the stop icon outlives a playback.
            pending = playing = false;
            bind();
        }
    }

    private final AttachmentClickListener clickListener;
    private final LinearLayout container;
    /**
     * Keyed by document name and never emptied by this class, so two images with the same name
     * share one thumbnail.
     */
    private HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Kept so that rows added later start with the current edit state.
     */
    private boolean enabled = true;
    /**
     * Every row currently in the container; addRow and removeRow keep it in step with the attached
     * views.
     */
    private List<AttachmentRowBase> rows = new ArrayList<>();
    private AttachmentActions actions;
    private List<AttachmentRowBase> voiceMemos = new ArrayList<>();
    private List<AttachmentRowBase> images = new ArrayList<>();
    private List<AttachmentRowBase> links = new ArrayList<>();

    public AttachmentListView(LinearLayout container, AttachmentClickListener clickListener) {
        this.container = container;
        this.clickListener = clickListener;
    }

    public Context getContext() {
        return container.getContext();
    }

    /**
     * Edit state is applied before the view is attached, and bind runs last, so the row shows its
     * data as soon as it appears.
     */
    public void addRow(AttachmentRowBase row) {
        rows.add(row);
        row.setEditEnabled(enabled);
        container.addView(row.view);
        row.bind();
    }

    public void setActions(AttachmentActions actions) {
        this.actions = actions;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (AttachmentRowBase row : rows) {
            row.setEditEnabled(enabled);
        }
    }

    /**
     * Old memo rows are removed first and the new ones are appended at the end of the container,
     * so afterwards the memos follow any images or links already shown. memos must not be null.
     */
    public void setVoiceMemos(Document[] memos) {
        for (AttachmentRowBase memo : voiceMemos) removeRow(memo);
        voiceMemos.clear();
        for(Document memo : memos) {
            AttachmentRowBase row = new VoiceMemoRow(memo);
            addRow(row);
            voiceMemos.add(row);
        }
    }

    public void setLinks(Metadata[] links) {
        for (AttachmentRowBase link : this.links) removeRow(link);
        this.links.clear();
        for(Metadata link : links) {
            AttachmentRowBase row = new LinkAttachmentRow(link);
            addRow(row);
            this.links.add(row);
        }
    }

    public void clear() {
        container.removeAllViews();
        rows.clear();
    }

    /**
     * Drops the row from rows and detaches its view; the per-kind lists are reset by their own
     * setters.
     */
    public void removeRow(AttachmentRowBase row) {
        rows.remove(row);
        container.removeView(row.view);
    }

    /**
     * Uses the same replace steps as setVoiceMemos; each new image row may start reading and
     * decoding its bytes in its constructor.
     */
    public void setImages(Document[] images) {
        for (AttachmentRowBase image : this.images) removeRow(image);
        this.images.clear();
        for(Document image : images) {
            AttachmentRowBase row = new ImageAttachmentRow(image);
            addRow(row);
            this.images.add(row);
        }
    }
}
