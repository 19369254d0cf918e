package org.solrefen.mycpd;

import android.content.Context;
import android.view.ViewGroup;

/**
 * AttachmentRow under the name that AttachmentListView uses, since it has an inner class called
 * AttachmentRow.
 */
public abstract class AttachmentRowBase extends AttachmentRow {
    public AttachmentRowBase(Context context, ViewGroup parent) {
        super(context, parent);
    }
}
