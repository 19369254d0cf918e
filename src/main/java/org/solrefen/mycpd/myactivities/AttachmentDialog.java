/*
 * Builds an alert dialog whose body is inflated from the attachment_dialog layout, with Add and
 * Cancel buttons wired to the listeners the caller passes; getDescription() then reads what was
 * typed into its description field.
 */
package org.solrefen.mycpd.myactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.solrefen.mycpd.R;

public class AttachmentDialog extends AlertDialog {
  View contentView;

  protected AttachmentDialog(Context context, DialogInterface.OnClickListener cancelLisetner, DialogInterface.OnClickListener addListener) {
    super(context);
    setTitle("New tag");

    contentView = getLayoutInflater().inflate(R.layout.attachment_dialog, null, false);
    setView(contentView);
    setButton(BUTTON_POSITIVE, "Add", addListener);
    setButton(BUTTON_NEGATIVE, "Cancel", cancelLisetner);
  }

  /**
   * Reads the field's text at call time, so it can be called from the Add listener.
   */
  public String getDescription() {
    return ((EditText)contentView.findViewById(R.id.attachment_description_field)).getText().toString();
  }
}
