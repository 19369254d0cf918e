/*
 * Once BaseCpdFragment supplies the loaded editor, switches its reminders off with neverRemind()
 * and saves. Success shows the success state and logs an AddReminderEvent with selection Never and
 * no reminder; a failed save shows the error state.
 */
package org.solrefen.mycpd.myactivities;

import android.os.Bundle;

import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.utils.BaseCpdFragment;

public class SaveActivityFragment extends BaseCpdFragment {

  public static SaveActivityFragment newInstance(String activity) {
    SaveActivityFragment fragment = new SaveActivityFragment();
    Bundle args = new Bundle();
    putCpdArguments(fragment, activity, args);
    return fragment;
  }

  @Override
  protected void onCpdLoaded(final ReminderEditor editor) {
    // neverRemind() runs before the save.
    editor.neverRemind();
    editor.save(new ReminderEditor.ItemEditorListener() {
      @Override
      public void onSuccess() {
        showSuccessAndDismiss();
        // Logged only after a successful save, so failed attempts are not counted.
        new Analytics.AddReminderEvent(getActivity(), editor.getId(), null, Analytics.AddReminderEvent.ReminderSelection.Never).send();
      }

      @Override
      public void onFailure() {
        showErrorAndDismiss();
      }
    });
  }

  @Override
  protected String getSuccessMessage() {
    return null;
  }

  @Override
  protected String getErrorMessage() {
    return null;
  }

  @Override
  protected String getLoadingMessage() {
    return "Updating activity...";
  }
}
