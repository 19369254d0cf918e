/*
 * Base dialog fragment that shows an indeterminate progress dialog while a subclass works on one
 * CPD item. On first attach it takes the item from an ancestor CpdProvider if one supplies it;
 * otherwise it looks up the identifier stored in its arguments among CpdManager's activities and
 * opens an editor on it, then passes the editor to onCpdLoaded. An unknown identifier shows the
 * error message and dismisses. Only an editor this fragment opened itself is kept, and it is
 * released on destroy if still checked out.
 */
package org.solrefen.mycpd.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;

/**
 * Base class for progress dialog fragments that work on a CPD item
 * 
 */
public abstract class BaseCpdFragment extends android.support.v4.app.DialogFragment {

	public interface CpdProvider {
		public ReminderEditor getCpd();
	}

	/**
	 * Creates a bundle when none is given and stores the id only when it is non-null, so without
	 * one onAttach depends on a CpdProvider.
	 */
	protected static void putCpdArguments(BaseCpdFragment fragment,
			String cpdId, Bundle args) {
		if (args == null) {
			args = new Bundle();
		}
		if (cpdId != null) {
			args.putString("CpdIdentifier", cpdId);
		}
		fragment.setArguments(args);
	}

	private ReminderEditor cpd;
	private boolean attached;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The field is set only for editors opened here, so items supplied by a provider are never
		// released by this fragment.
		if (this.cpd != null && this.cpd.isCheckedOut()) {
			// Save CPD if possible
			this.cpd.release();
		}
	};

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// onAttach can run again when the fragment is reattached; the flag makes the item load
		// only once per instance.
		if (!attached) {
			attached = true;
			CpdProvider provider = getCpdProvider();
			ReminderEditor cpd = provider == null ? null : provider.getCpd();
			if (cpd != null) {
				// Success, use the in-memory CPD object
				onCpdLoaded(cpd);
			} else {
				// Get CPD from CPD Manager
				Bundle args = getArguments();
				String id = args.getString("CpdIdentifier");
				ReminderData item = CpdManager.getInstance(act).getActivities()
						.getItemByName(id);
				if (item != null) {
					item.edit(new ReminderData.ChangeListener() {
						@Override
						public void onEdit(ReminderEditor cpd) {
							// Stored so onDestroy can release the editor this fragment checked
							// out.
							BaseCpdFragment.this.cpd = cpd;
							onCpdLoaded(cpd);
						};
					});
				} else {
					showErrorAndDismiss();
				}
			}
		}
	}

	protected abstract void onCpdLoaded(ReminderEditor cpd);

	protected abstract String getSuccessMessage();

	protected abstract String getErrorMessage();

	public CpdProvider getCpdProvider() {
		return AppUtils.findAncestorOfType(this, CpdProvider.class);
	}

	protected abstract String getLoadingMessage();

	public void showSuccessAndDismiss() {
		String message = getSuccessMessage();
		// A null message suppresses the toast but the fragment is still dismissed.
		if (message != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
		// dismissAllowingStateLoss lets the dismissal go ahead even after the activity has saved
		// its state, for example from a late callback.
		this.dismissAllowingStateLoss();
	}

	public void showErrorAndDismiss() {
		String message = getErrorMessage();
		if (message != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
		this.dismissAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle icicle) {
		ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setMessage(getLoadingMessage());
		progress.setIndeterminate(true);
		return progress;
	}

}
