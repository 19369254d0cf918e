package org.solrefen.mycpd.myactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.rules.api.Metadata;

/**
 * Dialog for adding or editing a link
 */
public class LinkDialog extends AlertDialog {
    /**
     * Field initializers run after super(context), so the inflater is ready and the view exists
     * before the constructor body uses it.
     */
    View view = getLayoutInflater().inflate(R.layout.link_dialog, null, false);

    /**
     * A null link means add mode, with the URL field shown and empty fields. For an existing link
     * only the text is editable; the URL field is hidden but filled with the URL, so getUrl still
     * returns it.
     */
    protected LinkDialog(Context context, Metadata link, DialogInterface.OnClickListener negativeClickListener, DialogInterface.OnClickListener positiveClickListener) {
        super(context);
        setView(view);
        if (link == null) {
            setTitle("Add link");
            setUrlVisible(true);
        } else {
            setTitle("Edit link");
            setUrlVisible(false);
        }
        if(link != null) {
            setLinkText(link.getText());
            setUrl(link.getUrl());
        }
        setButton(BUTTON_POSITIVE, link == null ? "Add" : "Update", positiveClickListener);
        setButton(BUTTON_NEGATIVE, "Cancel", negativeClickListener);
    }

    private void setLinkText(String linkText) {
        EditText view = (EditText)this.view.findViewById(R.id.link_text_field);
        view.setText(linkText);
    }

    private void setUrlVisible(boolean visible) {
        view.findViewById(R.id.link_url_field).setVisibility(visible ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.link_url_label).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setUrl(String url) {
        EditText view = (EditText)this.view.findViewById(R.id.link_url_field);
        view.setText(url);
    }

    /**
     * Returns the text as typed; a cleared field gives "".
     */
    public String getLinkText() {
        EditText textView = (EditText) view.findViewById(R.id.link_text_field);
        return textView.getText().toString();
    }

    public String getUrl() {
        EditText textView = (EditText) view.findViewById(R.id.link_url_field);
        return textView.getText().toString();
    }
}
