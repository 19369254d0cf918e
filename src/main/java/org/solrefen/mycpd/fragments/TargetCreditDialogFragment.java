/*
 * Dialog for setting the CPD target credit count. The input is filled with the stored target, or
 * 50 when none is stored, and onViewCreated fills it again when the user is logged in. OK saves a
 * typed whole number only when the user is logged in. Cancel stores 50 only when no target exists
 * yet. Both go through setTargetCredits with a sync callback whose result is ignored.
 */
package org.solrefen.mycpd.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.data.TargetCreditsSync;
import org.solrefen.mycpd.appraisal.CpdManager;

public class TargetCreditDialogFragment extends android.support.v4.app.DialogFragment {
    EditText targetCreditsInput;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The input is filled again only when logged in, using the stored target or 50.
        if(CpdManager.getInstance(getActivity()).getLoginManager().isLoggedIn()) {
            if(CpdManager.getInstance(getActivity()).getTargetCredits().hasStoredCredits()) {
                targetCreditsInput.setText(String.valueOf(CpdManager.getInstance(getActivity()).getTargetCredits().getTargetCredits()));
            } else {
                targetCreditsInput.setText(String.valueOf(50));
            }
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.set_cpd_target_credit);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.set_credits_dialog, null);

        // Field kept for the focus listener, the OK button and onViewCreated.
        targetCreditsInput = (EditText) layout.findViewById(R.id.target_credits);

        if(CpdManager.getInstance(getActivity()).getTargetCredits().hasStoredCredits()) {
            targetCreditsInput.setText(String.valueOf(CpdManager.getInstance(getActivity()).getTargetCredits().getTargetCredits()));
        } else {
            // 50 is the value shown when no target is stored.
            targetCreditsInput.setText(String.valueOf(50));
        }

        builder.setView(layout);

        targetCreditsInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // Selecting all text on focus lets typing replace the current value.
                    targetCreditsInput.setSelection(0, targetCreditsInput.getText().length());
                }
            }
        });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel stores 50 only when no target exists yet, after which
                        // hasStoredCredits holds. An existing target is left unchanged, and the
                        // sync result is ignored.
                        if (!CpdManager.getInstance(getActivity()).getTargetCredits().hasStoredCredits()) {
                            CpdManager.getInstance(getActivity()).getTargetCredits().setTargetCredits(50, new TargetCreditsSync.SyncCallback() {
                                @Override
                                public void onSyncSuccess() {

                                }

                                @Override
                                public void onSyncFailure() {

                                }
                            });
                        }
                    }
                });

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The entry is saved only when logged in and a whole number; otherwise it is
                        // dropped without notice. The sync result is ignored.
                        if (CpdManager.getInstance(getActivity()).getLoginManager().isLoggedIn()
                                && targetCreditsInput.getText().toString().matches("\\d{1,9}")) {
                            // The regex of one to nine digits keeps parseInt within int range,
                            // since 999,999,999 is below the int maximum; "120" becomes 120, while
                            // "", "-5" or ten digits are skipped.
                            CpdManager.getInstance(getActivity()).getTargetCredits().setTargetCredits(Integer.parseInt(targetCreditsInput.getText().toString()), new TargetCreditsSync.SyncCallback() {
                                @Override
                                public void onSyncSuccess() {

                                }

                                @Override
                                public void onSyncFailure() {

                                }
                            });
                        }
                    }
                });

        return builder.create();
    }
}
