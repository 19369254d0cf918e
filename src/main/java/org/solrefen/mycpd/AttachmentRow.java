/*
 * Base for one row of an attachment list: it finds the row's labels, buttons and progress bar
 * once, and subclasses supply the content through the abstract getters. Callers call bind()
 * whenever the data changes. bind pulls each value and shows or hides the matching view, so a null
 * or zero value hides that part of the row. Taps on the show button and on the whole row are
 * forwarded to onShowClicked and onRowClicked.
 */
package org.solrefen.mycpd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class AttachmentRow {
    public View view;

    private TextView typeLabel;
    private TextView descriptionLabel;
    private TextView dateSizeLabel;
    private ImageButton editButton;
    private ImageButton showButton;
    private ProgressBar loadingProgress;

    public AttachmentRow(Context context, ViewGroup parent) {
        // Inflates with attachToRoot false, so the row is not added to parent; the caller must add
        // view itself, and parent only supplies the layout parameters.
        this(((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.attachment_row, parent, false)
        );
    }

    public AttachmentRow(View view) {
        this.view = view;
        this.typeLabel = (TextView)view.findViewById(R.id.type_label);
        this.descriptionLabel = (TextView)view.findViewById(R.id.description_label);
        this.dateSizeLabel = (TextView)view.findViewById(R.id.date_size_label);
        this.editButton = (ImageButton)view.findViewById(R.id.btn_edit_attachment);
        this.showButton = (ImageButton)view.findViewById(R.id.btn_show_attachment);
        this.loadingProgress = (ProgressBar)view.findViewById(R.id.attachment_loading_progress);
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowClicked();
            }
        });

        // The edit button starts disabled and stays so until setEditEnabled(true) is called.
        editButton.setEnabled(false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked();
            }
        });
    }

    public abstract String getType();
    public abstract String getDescription();
    public abstract String getDateSize();
    public abstract int getIconResource();
    public abstract Drawable getIcon();
    public abstract boolean isLoading();
    public abstract void onShowClicked();
    public abstract void onRowClicked();

    public void setEditEnabled(boolean isEditable) { editButton.setEnabled(isEditable); }

    public void bind() {
        String type = getType();
        if (type != null) {
            typeLabel.setVisibility(View.VISIBLE);
            // Upper-cased with the device's default locale.
            typeLabel.setText(type.toUpperCase());
        }
        else {
            typeLabel.setVisibility(View.GONE);
        }

        String description = getDescription();
        if (description != null) {
            descriptionLabel.setVisibility(View.VISIBLE);
            descriptionLabel.setText(description);
        }
        else {
            descriptionLabel.setVisibility(View.GONE);
        }

        String dateSize = getDateSize();
        if (dateSize != null) {
            dateSizeLabel.setVisibility(View.VISIBLE);
            dateSizeLabel.setText(dateSize);
        }
        else {
            dateSizeLabel.setVisibility(View.GONE);
        }

        Drawable icon = getIcon();

        int iconRes = getIconResource();

        // A drawable takes precedence over a resource id, and with neither (a null drawable and id
        // 0) the show button is hidden. A drawable is shown as the image with no background and is
        // sized by getIconWidth and getIconHeight. A resource id is set as the background instead,
        // and the image is cleared so none is left from an earlier bind.
        if (icon != null) {
            showButton.setVisibility(View.VISIBLE);
            showButton.setBackgroundResource(0);
            showButton.setImageDrawable(icon);
            ViewGroup.LayoutParams layoutParams = showButton.getLayoutParams();
            layoutParams.width = getIconWidth();
            layoutParams.height = getIconHeight();
            showButton.setLayoutParams(layoutParams);
        }
        else if (iconRes == 0) {
            showButton.setVisibility(View.GONE);
        }
        else {
            showButton.setVisibility(View.VISIBLE);
            showButton.setBackgroundResource(iconRes);
            showButton.setImageDrawable(null);
        }

        if (isLoading())
            loadingProgress.setVisibility(View.VISIBLE);
        else
            loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Returns the width already in the button's layout params, so by default bind keeps the
     * current size; subclasses can override this and getIconHeight to resize drawable icons.
     */
    public int getIconWidth() {
        return showButton.getLayoutParams().width;
    }

    public int getIconHeight() {
        return showButton.getLayoutParams().height;
    }
}
