/*
 * Keeps the ReminderEditor for one CPD activity, either newly created or loaded by identifier, and
 * runs save, delete and attach or delete-attachment operations on it for the host
 * NewEditCPDActivity. Each operation sets state through begin() and calls notifyStateChanged() so
 * the host can show progress. It then starts an asynchronous editor call whose callback records
 * the result in state and calls finishOperation(), which reports the outcome to the host and logs
 * analytics. The fragment is retained across host recreation, so onResume() replays whatever the
 * current host has missed. After onDestroy(), most callbacks release the editor instead of
 * reporting.
 */
package org.solrefen.mycpd.myactivities;

import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.ObservableStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;

/**
 * Holds the CPD activity being created or edited and runs one operation at a time, recorded in
 * state. The host is told when each operation starts and ends. An ended operation that no host
 * received is replayed from onResume().
 */
public class CpdActivityFragment extends android.support.v4.app.Fragment {
  /**
   * Null until createActivity() or loadActivity() delivers an editor; every operation method
   * dereferences it without a check, so none may run before the fetch has completed.
   */
  ReminderEditor activity;
  /**
   * The current operation, or null before onCreate() starts the first one; starting a new
   * operation replaces it, so only one is tracked at a time.
   */
  OperationState state;
  /**
   * Set in onDestroy(); callbacks that arrive later read it to skip the host and, in most
   * branches, release the editor themselves.
   */
  boolean destroyed;
  /**
   * Remembered by saveActivity() for the NewActivityEvent sent in finishOperation(); a null value
   * is logged as ActivitySource.None.
   */
  private Analytics.NewActivityEvent.ActivitySource saveMode;
  /**
   * Path handed to a delete callback, kept only until finishOperation() has logged it.
   */
  String pendingDeletePath;
  /**
   * Document handed to an attach callback, kept only until finishOperation() has logged it.
   */
  Document pendingAttachment;
  /**
   * Set once in onCreate(); decides whether a successful save is logged as a new activity or as an
   * update.
   */
  boolean newActivity;
  private enum OperationState {
    Fetching,
    Deleting,
    Updating,
    DeletingImage,
    DeletingVoiceMemo,
    AttachingVoiceMemo,
    AttachingImage;

    // completed: the operation has ended; failed: it ended with an error;
    // handled: the host activity has already been updated for it
    private boolean completed;
    private boolean failed;

    public void finish(boolean completed) {
      setResult(completed, false);
    }
    /**
     * Callbacks use setResult(true, true) for a failed end; completed must still be true, because
     * onResume() and onDestroy() check only isCompleted().
     */
    public void setResult(boolean completed, boolean failed) {
      this.completed = completed;
      this.failed = failed;
    }
    public boolean isCompleted() {
      return completed;
    }

    public void setHandled(boolean handled) {
      this.handled = handled;
    }
    public boolean isFailed() {
      return failed;
    }
    private boolean handled;
    public boolean isHandled() {
      return handled;
    }
    /**
     * Each enum constant is a single shared instance, so its flags live on the constant; begin()
     * clears what the last use left and returns the constant so it can be assigned straight to
     * state.
     */
    public OperationState begin() {
      completed = false;
      this.failed = false;
      this.handled = false;
      return this;
    }
  }
  /**
   * Both callbacks record the result in state before anything else. That way onResume() can still finish
   * the operation if no host was attached at the time.
   */
  private void createActivity() {
    // The start notice goes out before the store call, so the host sees it ahead of any result.
    state = OperationState.Fetching.begin();
    notifyStateChanged();
    CpdManager.getInstance(getActivity()).getActivities().create(
        new ObservableStore.Observer() {
      @Override
      public void onFailed() {
        // On failure no editor exists, so unlike onCreated there is nothing to release when
        // destroyed.
        state.setResult(true, true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Failed to create new activity", Toast.LENGTH_SHORT).show();
          finishOperation();
        }
      }

      @Override
      public void onCreated(ReminderEditor obj) {
        activity = obj;
        state.finish(true);
        // A destroyed fragment never hands the editor to a host, and onDestroy() skipped release
        // while the fetch was incomplete, so it is released here.
        if (destroyed) {
          obj.release();
        } else {
          finishOperation();
        }
      }
    });
  }


  /**
   * A null cpdIdentifier makes onCreate call createActivity() instead of loadActivity().
   */
  public static CpdActivityFragment newInstance(String cpdIdentifier) {
    CpdActivityFragment f = new CpdActivityFragment();
    Bundle args = new Bundle();
    // The key must match the one onCreate() reads back.
    args.putString("cpd_identifier", cpdIdentifier);
    f.setArguments(args);
    return f;
  }


  /**
   * Returns null when getActivity() gives null. Any other result must be a NewEditCPDActivity, or the cast
   * throws ClassCastException.
   */
  private NewEditCPDActivity getHostActivity() {
    android.support.v4.app.FragmentActivity fa = getActivity();
    return fa != null ? (NewEditCPDActivity)fa : null;
  }

  /**
   * The item is looked up synchronously by identifier; only the editor is obtained asynchronously,
   * through edit().
   */
  private void loadActivity(String cpdIdentifier) {
    state = OperationState.Fetching.begin();
    notifyStateChanged();
    ReminderData item = CpdManager.getInstance(getActivity()).getActivities().getItemByName(cpdIdentifier);
    // An unknown identifier ends the fetch at once as a failure, which closes the editor.
    if (item == null) {
      state.setResult(true, true);
      finishOperation();
    } else {
      item.edit(new ReminderData.ChangeListener() {
          @Override
          public void onEdit(ReminderEditor activity) {
            // Qualified because the callback parameter shadows the field.
            CpdActivityFragment.this.activity = activity;
            state.finish(true);
            if (destroyed) {
              activity.release();
            } else {
              finishOperation();
            }
          }
        });
    }
  }

  /**
   * Without a host nothing is sent; onResume() announces a still-running operation again later.
   */
  private void notifyStateChanged() {
    NewEditCPDActivity host = getHostActivity();
    if (host != null) {
      // Each OperationState constant has a case here, mapped to its own start callback on the
      // host.
      switch (state) {
        case Deleting:
          host.onDeletingStarted();
          break;
        case Fetching:
          host.onFetchingStarted();
          break;
        case Updating:
          host.onUpdatingStarted();
          break;
        case DeletingVoiceMemo:
          host.onDeletingVoiceMemoStarted();
          break;
        case DeletingImage:
          host.onDeletingImageStarted();
          break;
        case AttachingVoiceMemo:
          host.onAttachingVoiceMemoStarted();
          break;
        case AttachingImage:
          host.onAttachingImageStarted();
          break;
      }
    }

  }
  /**
   * Marks the state handled only when a host exists. An end that no host received stays pending
   * for onResume().
   */
  private void finishOperation() {
    NewEditCPDActivity host = getHostActivity();
    if (host != null) {
      // Set before reporting, so a later onResume() with the same state does not report this end
      // twice.
      state.setHandled(true);
      switch (state) {
        case Deleting:
          // Success reports true and logs a DeleteActivityEvent; failure reports false; this case
          // never rebinds the editor.
          if (!state.isFailed()) {
            host.onSaveFinished(true);
            new Analytics.DeleteActivityEvent(getActivity(), activity).send();
            break;
          }
          host.onSaveFinished(false);
          break;
        case Fetching:
          // The editor is bound only to a host that has no CPD yet; a host that already reports
          // hasCpd() keeps its binding.
          if (!state.isFailed() && !host.hasCpd()) {
            host.bindEditor(activity);
          }
          // Unlike the other cases, true here means failure, the same value Deleting and Updating
          // pass on success.
          host.onSaveFinished(state.isFailed());
          break;
        case Updating:
          if (!state.isFailed() && !host.hasCpd()) {
            host.bindEditor(activity);
          }
          if (!state.isFailed()) {
            // newActivity never changes after onCreate(), so every successful save by a fragment
            // that created its activity is logged as a NewActivityEvent.
            if (newActivity) {
              new Analytics.NewActivityEvent(getActivity(), activity, saveMode != null ? saveMode : Analytics.NewActivityEvent.ActivitySource.None).send();
            } else {
              new Analytics.UpdateActivityEvent(getActivity(), activity).send();
            }
            host.onSaveFinished(true);
            break;
          }
          host.onSaveFinished(false);
          break;
        case DeletingVoiceMemo:
          if (!state.isFailed() && !host.hasCpd()) {
            host.bindEditor(activity);
          }
          // Both paths report false and clear pendingDeletePath; only success also tells the host
          // tags changed and logs the deleted path.
          if (!state.isFailed()) {
            host.onTagsChanged();
            Analytics.DeleteAttachmentEvent event = new Analytics.DeleteAttachmentEvent(getActivity(), pendingDeletePath);
            event.send();
            host.onSaveFinished(false);
            pendingDeletePath = null;
            break;
          }
          host.onSaveFinished(false);
          pendingDeletePath = null;

          break;
        // Same flow as DeletingVoiceMemo.
        case DeletingImage:
          if (!state.isFailed() && !host.hasCpd()) {
            host.bindEditor(activity);
          }
          if (!state.isFailed()) {
            host.onTagsChanged();
            Analytics.DeleteAttachmentEvent event = new Analytics.DeleteAttachmentEvent(getActivity(), pendingDeletePath);
            event.send();
            host.onSaveFinished(false);
            pendingDeletePath = null;
            break;
          }
          host.onSaveFinished(false);
          pendingDeletePath = null;

          break;
        case AttachingVoiceMemo:
          if (!state.isFailed() && !host.hasCpd()) {
            host.bindEditor(activity);
          }
          // Both paths report false; only success also tells the host attachments changed and logs
          // the attached document.
          if (!state.isFailed()) {
            host.onAttachmentsChanged();
            // Reads activity.getTitle(), so activity must be non-null here.
            // pendingAttachment is cleared afterwards on both paths.
            Analytics.FileAttachmentEvent event = new Analytics.FileAttachmentEvent(getActivity(), activity.getId(), pendingAttachment, Analytics.FileAttachmentEvent.FileType.VoiceMemo);
            event.send();
            host.onSaveFinished(false);
            pendingAttachment = null;
            break;
          }
          host.onSaveFinished(false);
          pendingAttachment = null;
          break;
        // Same flow as AttachingVoiceMemo, logged with FileType.Photo.
        case AttachingImage:
          if (!state.isFailed() && !host.hasCpd()) {
            host.bindEditor(activity);
          }
          if (!state.isFailed()) {
            host.onAttachmentsChanged();
            Analytics.FileAttachmentEvent event = new Analytics.FileAttachmentEvent(getActivity(), activity.getId(), pendingAttachment, Analytics.FileAttachmentEvent.FileType.Photo);
            event.send();
            host.onSaveFinished(false);
            pendingAttachment = null;
            break;
          }
          host.onSaveFinished(false);
          pendingAttachment = null;
          break;
      }

    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // No operation or an already reported one does nothing; a completed one sends its result to
    // the current host; a running one re-sends its start notice, so a recreated host shows
    // progress again.
    if (state != null && !state.isHandled()) {

      if (state.isCompleted()) {
        finishOperation();
      } else {
        notifyStateChanged();
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    destroyed = true;
    // Calls release() only when the activity reports isCheckedOut() and no operation is running (none
    // started, or the last one completed).
    if (activity != null && activity.isCheckedOut()) {
      if (state == null || state.isCompleted()) {
        activity.release();

      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String cpdIdentifier = getArguments().getString("cpd_identifier");
    if (cpdIdentifier == null) {
      newActivity = true;
      createActivity();
    } else {
      newActivity = false;
      loadActivity(cpdIdentifier);
    }
    // Retaining keeps this instance, its editor and the running operation across host recreation,
    // so onCreate() and the fetch run only once; getHostActivity() then returns whichever host is
    // attached.
    setRetainInstance(true);
  }

  /**
   * source is treated as a file path: with deleteAfter set, the file is deleted after either
   * callback has handled the result.
   */
  public void attachImage(final String source, final boolean deleteAfter) {
    state = OperationState.AttachingImage.begin();
    notifyStateChanged();
    activity.addImage(source, new ReminderEditor.AttachmentListener() {
      @Override
      public void onFailed() {
        state.setResult(true, true);
        Toast.makeText(getActivity(), "Failed to attach image", Toast.LENGTH_SHORT).show();
        if (!destroyed) {
          finishOperation();
        } else {
          activity.release();
        }

        if (deleteAfter) {
          (new File(source)).delete();
        }
      }

      @Override
      public void onAttached(Document doc) {
        // Stored before finishing so that finishOperation() can log it.
        pendingAttachment = doc;
        state.finish( true);
        Toast.makeText(getActivity(), "Image added", Toast.LENGTH_SHORT).show();
        if (!destroyed) {
          finishOperation();
        } else {
          activity.release();
        }

        if (deleteAfter) {
          (new File(source)).delete();
        }
      }
    });
  }

  public void saveActivity(Analytics.NewActivityEvent.ActivitySource saveMode) {
    // Stored before the save starts, so finishOperation() can log it whenever the result arrives.
    this.saveMode = saveMode;
    state = OperationState.Updating.begin();
    notifyStateChanged();
    activity.save(new ReminderEditor.ItemEditorListener() {
      @Override
      public void onSuccess() {
        state.finish(true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Activity saved", Toast.LENGTH_SHORT).show();
          finishOperation();
        }
      }

      @Override
      public void onFailure() {
        state.setResult(true, true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Failed to save activity", Toast.LENGTH_SHORT).show();
          finishOperation();
        } else {
          activity.release();
        }
      }
    });
  }

  /**
   * The path from onDeleted is kept in pendingDeletePath for the DeleteAttachmentEvent; after
   * onDestroy(), either result releases the editor instead of reporting.
   */
  public void deleteVoiceMemo(Document voicememo) {
    state = OperationState.DeletingVoiceMemo.begin();
    notifyStateChanged();
    activity.removeVoiceMemo(voicememo, new ReminderEditor.DeleteListener() {
      @Override
      public void onDeleted(String path) {
        pendingDeletePath = path;
        state.finish(true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Voice memo deleted", Toast.LENGTH_SHORT).show();
          finishOperation();
        } else {
          activity.release();
        }
      }

      @Override
      public void onFailed() {
        state.setResult(true, true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Failed to delete voice memo", Toast.LENGTH_SHORT).show();
          finishOperation();
        } else {
          activity.release();
        }
      }
    });
  }

  /**
   * Same flow as deleteVoiceMemo, using removeImage().
   */
  public void deleteImage(Document photo) {
    state = OperationState.DeletingImage.begin();
    notifyStateChanged();
    activity.removeImage(photo, new ReminderEditor.DeleteListener() {
      @Override
      public void onDeleted(String path) {
        pendingDeletePath = path;
        state.finish(true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Image deleted", Toast.LENGTH_SHORT).show();
          finishOperation();
        } else {
          activity.release();
        }
      }

      @Override
      public void onFailed() {
        state.setResult(true, true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Failed to delete image", Toast.LENGTH_SHORT).show();
          finishOperation();
        } else {
          activity.release();
        }
      }
    });
  }

  /**
   * On success, the Deleting case in finishOperation() reports true and logs a DeleteActivityEvent
   * with this editor.
   */
  public void deleteActivity() {
    state = OperationState.Deleting.begin();
    notifyStateChanged();
    activity.delete(new ReminderEditor.ProgressListener() {
      @Override
      public void onSuccess() {
        state.finish(true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Activity deleted", Toast.LENGTH_SHORT).show();
          finishOperation();
        }

      }

      @Override
      public void onFailure() {
        state.setResult(true, true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Failed to delete activity", Toast.LENGTH_SHORT).show();
          finishOperation();
        } else {
          activity.release();
        }
      }
    });
  }

  /**
   * Like attachImage() but leaves the media file in place, and shows its toasts only while not
   * destroyed.
   */
  public void attachVoiceMemo(String media) {
    state = OperationState.AttachingVoiceMemo.begin();
    notifyStateChanged();
    activity.addVoiceMemo(media, new ReminderEditor.AttachmentListener() {
      @Override
      public void onFailed() {
        state.setResult(true, true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Failed to attach voice memo", Toast.LENGTH_SHORT).show();
          finishOperation();
        } else {
          activity.release();
        }
      }

      @Override
      public void onAttached(Document doc) {
        pendingAttachment = doc;
        state.finish(true);
        if (!destroyed) {
          Toast.makeText(getActivity(), "Voice memo added", Toast.LENGTH_SHORT).show();
          finishOperation();
        } else {
          activity.release();
        }
      }
    });
  }
}
