/*
 * Offers three choices for a hot topic: start a blank CPD activity, start one prefilled from an
 * activity template, or cancel. newInstance puts the template and its analytics source into the
 * fragment arguments, and onCreate reads them back into fields. The second button forwards both
 * values to NewEditCPDActivity as extras under the same keys.
 */
package org.solrefen.mycpd.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.models.ActivityTemplate;
import org.solrefen.mycpd.myactivities.NewEditCPDActivity;

public class CreateHotTopicDialog extends DialogFragment {
    public static CreateHotTopicDialog newInstance(ActivityTemplate template, Analytics.NewActivityEvent.ActivitySource source) {
        final CreateHotTopicDialog dialog = new CreateHotTopicDialog();

        // The framework keeps fragment arguments when it recreates the fragment, so the dialog
        // still has both values after recreation.
        Bundle args = new Bundle();
        args.putParcelable("template", template);
        args.putSerializable("source", source);
        dialog.setArguments(args);

        return dialog;
    }

    ActivityTemplate template;
    Analytics.NewActivityEvent.ActivitySource source;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.create_hot_topic_activity_dialog, container, false);

        // Construct new activity buttons
        v.findViewById(R.id.add_new_activity_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button dismisses first, so the dialog does not stay over the screen it
                // opens.
                CreateHotTopicDialog.this.dismiss();

                // Sent with no extras, so the editor opens without a template or source.
                Intent i = new Intent(CreateHotTopicDialog.this.getActivity(), NewEditCPDActivity.class);
                CreateHotTopicDialog.this.startActivity(i);
            }
        });

        // Construct article content buttons
        v.findViewById(R.id.use_article_content_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateHotTopicDialog.this.dismiss();

                Intent i = new Intent(CreateHotTopicDialog.this.getActivity(), NewEditCPDActivity.class);
                i.putExtra("template", template);
                i.putExtra("source", source);
                CreateHotTopicDialog.this.startActivity(i);
            }
        });

        // Construct cancellation button
        v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateHotTopicDialog.this.dismiss();
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either value is null if newInstance was given null, and the second button then forwards
        // null extras.
        template = getArguments().getParcelable("template");
        source = (Analytics.NewActivityEvent.ActivitySource) getArguments().getSerializable("source");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature must be requested before the dialog's content is set, which
        // DialogFragment does after onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
