/*
 * Shows the terms and conditions in a dialog and reports acceptance. If the caller does not supply
 * the terms, they are first fetched from the API. showTermsDialog either shows a non-cancelable
 * progress dialog, whose success result calls showTermsDialog again with the fetched version and
 * text, or builds the terms dialog from its arguments and hands it the listener. Both dialogs are
 * retained, so their listener and callback fields survive a configuration change.
 */
package org.solrefen.mycpd.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.network.responses.TermsResponse;

public class TermsDialogFragment extends DialogFragment {
	public interface TermsAcceptListener {
		/**
		 * Receives exactly the version and text that were displayed.
		 */
		public void onAccept(String version, String termsText);
	}

	private String version;
	private String text;
	/**
	 * Held in a field rather than in the arguments, so it survives re-creation only because the
	 * instance is retained.
	 */
	private TermsAcceptListener listener;

	private static TermsDialogFragment createInstance(String version, String text) {
		TermsDialogFragment fragment = new TermsDialogFragment();
		Bundle args = new Bundle();
		args.putString("version", version);
		args.putString("text", text);
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(TermsAcceptListener listener) {
		this.listener = listener;
	}

	public static void showTermsDialog(final Activity activity, String version, String text, final TermsAcceptListener listener) {
		// Both values are needed to show the dialog. If either is null, the whole pair is fetched,
		// and the success path re-enters this method with the fetched values.
		if (version == null || text == null) {
			FetchTermsDialog fetchingDialog = new FetchTermsDialog();
			// Retained like the terms dialog, so the callback survives a configuration change.
			fetchingDialog.setRetainInstance(true);
			fetchingDialog.setCallback(new TermsFetchCallback() {
				@Override
				public void onFailure(FetchTermsDialog dialog) {
					dialog.dismiss();
					// Uses the dialog's current activity, which after a configuration change can
					// differ from the activity passed in.
					Toast.makeText(dialog.getActivity(), "Failed to get terms and conditions", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(FetchTermsDialog dialog, String version, String text) {
					dialog.dismiss();
					TermsDialogFragment.showTermsDialog(dialog.getActivity(), version, text, listener);
				}
			});
			fetchingDialog.show(activity.getFragmentManager(), "FetchingTermsDialog");
		} else {
			TermsDialogFragment fragment = createInstance(version, text);
			fragment.setRetainInstance(true);
			fragment.setListener(listener);
			fragment.show(activity.getFragmentManager(), "TermsDialog");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.version = getArguments().getString("version");
		this.text = getArguments().getString("text");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// requestFeature must run before any content is added, so the title bar is removed here,
		// ahead of inflating the layout.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return inflater.inflate(R.layout.fragment_terms, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		((TextView) view.findViewById(R.id.terms_text)).setText(text);
		view.findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Notifies the listener before dismissing; the listener must have been set through
				// setListener.
				listener.onAccept(version, text);
				dismiss();
			}
		});
	}

	private static interface TermsFetchCallback {
		void onSuccess(FetchTermsDialog dialog, String version, String text);
		void onFailure(FetchTermsDialog dialog);
	}

	public static class FetchTermsDialog extends DialogFragment implements ResultCallback<TermsResponse> {
		private TermsFetchCallback callback;

		/**
		 * Set once the fetch has started, so re-attaching the retained instance after a
		 * configuration change does not fetch again.
		 */
		private boolean requested;

		public void setCallback(TermsFetchCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onError(ApiException.ErrorType error) {
			// Both outcomes go to the callback, which dismisses this dialog itself.
			callback.onFailure(this);
		}

		@Override
		public void onSuccess(TermsResponse result) {
			callback.onSuccess(this, result.version, result.terms);
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			if (!requested) {
				ApiClient.getInstance(getContext()).fetchTerms(this);
				requested = true;
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Not cancelable, so the progress dialog stays up until the fetch reports success or
			// failure.
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.setMessage("Loading...");
			return dialog;
		}
	}
}
