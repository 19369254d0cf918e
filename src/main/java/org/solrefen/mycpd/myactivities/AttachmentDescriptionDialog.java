/*
 * Shows an alert dialog with one text field, filled from a document's description; the caller
 * reads the edited text with getDescription from its own button listeners.
 */
package org.solrefen.mycpd.myactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.rules.api.Document;

/**
 * Dialog for editing an attachment's description
 */
public class AttachmentDescriptionDialog extends AlertDialog {
    View view;
    protected AttachmentDescriptionDialog(Context context, Document metaData, DialogInterface.OnClickListener negativeClickListener, DialogInterface.OnClickListener positiveClickListener) {
        super(context);
        setTitle("Update description");
        view = getLayoutInflater().inflate(R.layout.attachment_dialog, null, false);
        setView(view);
        setButton(BUTTON_POSITIVE, "Set", positiveClickListener);
        setButton(BUTTON_NEGATIVE, "Cancel", negativeClickListener);
        // Runs after setView, so the inflated field already exists; metaData must not be null.
        setDescription(metaData.getDescription());
    }

    public String getDescription() {
        EditText textView = (EditText) view.findViewById(R.id.attachment_description_field);
        return textView.getText().toString();
    }

    public void setDescription(String description) {
        EditText editText = (EditText) view.findViewById(R.id.attachment_description_field);
        editText.setText(description);
        // Puts the cursor after the last character, so typing adds to the existing description.
        editText.setSelection(editText.getText().length());
    }
}
