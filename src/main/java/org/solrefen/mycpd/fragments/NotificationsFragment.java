/*
 * Keeps an email-notification checkbox in line with the server through ApiClient, and offers a
 * reset button that disables push notifications for all devices. Each request shows a shared
 * loading dialog, found by tag in the activity's manager, and hides it in its callback; callbacks
 * return at once when the fragment is no longer attached. The checkbox is disabled during email
 * requests and its listener acts only while it is enabled, so changes made in code never start a
 * request.
 */
package org.solrefen.mycpd.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;

public class NotificationsFragment extends android.support.v4.app.Fragment {
    /**
     * Enabled only when no email request is in flight; its listener sends a request only while it
     * is enabled.
     */
    private CheckBox emailToggle;

    private void setEmailNotifications(final boolean enabled) {
        showLoading();
        // Disabled before the call so the checkbox can't start a second update in the meantime.
        emailToggle.setEnabled(false);
        ApiClient.getInstance(getContext()).setEmailNotifications(enabled, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void data) {
                // A callback that arrives after the fragment is detached does nothing.
                if (getActivity() == null) return;
                hideLoading();
                String message = enabled ? "Email notifications enabled" : "Email notifications disabled";
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                emailToggle.setEnabled(true);
            }

            @Override
            public void onError(ApiException.ErrorType error) {
                if (getActivity() == null) return;
                hideLoading();
                Toast.makeText(getActivity(), "Failed to update email notifications", Toast.LENGTH_LONG).show();
                // Reverts the checkbox while it is still disabled, so the listener ignores this
                // change; a failed enable, for example, unchecks it again.
                emailToggle.setChecked(!enabled);
                emailToggle.setEnabled(true);
            }
        });
    }

    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Uses the boolean from fetchEmailNotifications as the current email setting. On error the toggle is
     * only re-enabled and keeps its current state.
     */
    private void loadEmailSetting() {
        showLoading();
        ApiClient.getInstance(getContext()).fetchEmailNotifications(new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                if (getActivity() == null) return;
                hideLoading();
                // setChecked runs before setEnabled, so showing the server value does not send it
                // back as a new update.
                emailToggle.setChecked(data);
                emailToggle.setEnabled(true);
            }

            @Override
            public void onError(ApiException.ErrorType error) {
                if (getActivity() == null) return;
                hideLoading();
                emailToggle.setEnabled(true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadEmailSetting();
        emailToggle = (CheckBox) view.findViewById(R.id.toggle_email);
        // Starts disabled until loadEmailSetting answers.
        emailToggle.setEnabled(false);
        emailToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView,
                                         boolean isChecked) {
                // Only user changes while the checkbox is enabled reach the server.
                if (emailToggle.isEnabled()) {
                    setEmailNotifications(isChecked);
                }
            }
        });
        Button btnReset = (Button) view.findViewById(R.id.reset_button);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset uses the same loading dialog but leaves the email checkbox alone.
                showLoading();
                ApiClient.getInstance(getContext()).resetNotifications(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        if (getActivity() == null) return;
                hideLoading();
                        Toast.makeText(getActivity(), "Push notifications disabled for all devices", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(ApiException.ErrorType error) {
                        if (getActivity() == null) return;
                hideLoading();
                        Toast.makeText(getActivity(), "Failed to disable push notifications", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    public void showLoading() {
        // Shown in the activity's manager under "ProgressDialog", the tag that hideLoading looks
        // up.
        new LoadingDialog().show(getActivity().getSupportFragmentManager(), "ProgressDialog");
    }

    public void hideLoading() {
        android.support.v4.app.DialogFragment progressDialog = (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ProgressDialog");
        if (progressDialog != null) {
            // dismissAllowingStateLoss lets callbacks hide the dialog even after the state has
            // been saved.
            progressDialog.dismissAllowingStateLoss();
        }
    }

    public static class LoadingDialog extends android.support.v4.app.DialogFragment {

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage("Loading...");
            progress.setIndeterminate(true);
            // Back can cancel it, but a touch outside the dialog can't.
            progress.setCancelable(true);
            progress.setCanceledOnTouchOutside(false);
            return progress;
        }
    }
}
