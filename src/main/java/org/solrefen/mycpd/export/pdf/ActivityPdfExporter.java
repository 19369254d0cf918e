/*
 * Builds a PDF of reminder records. A fixed list of field elements is held as a task list, and
 * each one pulls one value from a ReminderData and draws it with a shared PdfWriter. createStep
 * hands the enabled fields to ChainedExport. ChainedExport walks the ItemStore records through a
 * RecordStepper, runs the fields for each record with an IndexedRunner, puts a bar between records
 * and closes the writer at the end. The two factory methods differ only in the title and in the
 * listener that, after success, either shares the PDF or opens it for viewing.
 */
package org.solrefen.mycpd.export.pdf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.analytics.Analytics.PdfExportEvent;
import org.solrefen.mycpd.analytics.Analytics.PresentActivitiesEvent;
import org.solrefen.mycpd.data.export.ArrayTaskList;
import org.solrefen.mycpd.data.export.AsyncStep;
import org.solrefen.mycpd.data.export.Exporter;
import org.solrefen.mycpd.data.export.ExportTask;
import org.solrefen.mycpd.data.export.IndexedRunner;
import org.solrefen.mycpd.data.export.RecordStepper;
import org.solrefen.mycpd.data.export.TaskList;
import org.solrefen.mycpd.export.element.AttributedElement;
import org.solrefen.mycpd.export.element.ChildrenElement;
import org.solrefen.mycpd.export.element.KeyedStringElement;
import org.solrefen.mycpd.export.element.PairListElement;
import org.solrefen.mycpd.export.element.PlainStringElement;
import org.solrefen.mycpd.export.element.StringArrayElement;
import org.solrefen.mycpd.export.element.StringElement;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.AppUtils;

public class ActivityPdfExporter implements Exporter {
	private final Context context;
	private final PdfWriter writer;
	private final ArrayTaskList sections;
	/**
	 * The listener supplied by a factory method. ChainedExport calls it before the caller's
	 * listener when an export ends, on success and on failure.
	 */
	private final AsyncStep.StepListener listener;
	private final ItemStore data;

	private String title;

	public ActivityPdfExporter(final Context context, final ItemStore data, 
			final PdfWriter writer, final String title, final AsyncStep.StepListener listener) {
		this.context = context;
		this.title = title;
		this.data = data;
		this.writer = writer;
		this.listener = listener;

		sections = new ArrayTaskList();
		// Fields go into sections in the order buildFields lists them.
		for (ExportTask field : buildFields(writer)) {
			sections.add(field);
		}
	}

	/**
	 * Each field is an anonymous subclass that overrides one extract method to read a single value
	 * off the item. All of them share the given writer, so they draw into the same document.
	 */
	private static List<ExportTask> buildFields(final PdfWriter writer) {
        final List<ExportTask> fields = new ArrayList<ExportTask>();

		fields.add(new PlainStringElement("Activity name", writer) {
			@Override
			public String extractText(ReminderData item) {
				return item.getTitle();
			}
		});

		fields.add(new StringElement("Date", writer) {
			@Override
			public String extractText(ReminderData item) {
				return AppUtils.formatLongDate(item.getDate());
			}
		});

		fields.add(new KeyedStringElement("Flagged", "Flagged", writer) {
			@Override
			public String extractText(ReminderData item) {
				// Only a flagged item gives "Yes"; any other item gives null, not "No".
				if (item.isFlagged()) {
					return "Yes";
				}
				return null;
			}
		});

		fields.add(new KeyedStringElement("Type of activity", "Activity Type", writer) {
			@Override
			public String extractText(ReminderData item) {
				// An item without an activity type gives null.
				Tag tag = item.getCpdType();
				if (tag != null) {
					return tag.getText();
				}
				return null;
			}
		});

        fields.add(new KeyedStringElement("GMP domain", "GMP domain", writer) {
            @Override
            public String extractText(final ReminderData item) {
                // Joins the tag texts with a comma and a space, so tags A, B and C give "A, B, C".
                // An empty array gives null, not an empty string. getDomains must not return null,
                // since its length is read directly.
                Tag[] tags = item.getDomains();
                if (tags.length > 0) {
                    String joinedTags = tags[0].getText();
                    for (int i = 1; i < tags.length; i++) {
                        joinedTags += ", " + tags[i].getText();
                    }
                    return joinedTags;
                }
                return null;
            }
        });

		fields.add(new KeyedStringElement("CPD credit", "CPD credit", writer) {
			@Override
			public String extractText(ReminderData item) {
				// Only positive credits are shown; a value of 0 or below gives null.
				if (item.getCredits() > 0) {
					return String.valueOf(item.getCredits());
				}
				return null;
			}
		});

		fields.add(new KeyedStringElement("My PDP objectives", "PDP objective", writer) {
			@Override
			public String extractText(final ReminderData item) {
				// Uses the same join as the GMP domain field, so objectives X and Y give "X, Y".
				Tag[] tags = item.getObjectives();
				if (tags.length > 0) {
					String joinedTags = tags[0].getText();
					for (int i = 1; i < tags.length; i++) {
						joinedTags += ", " + tags[i].getText();
					}
					return joinedTags;
				}
				return null;
			}
		});

		fields.add(new KeyedStringElement("My tags", "My tags", writer) {
			@Override
			public String extractText(final ReminderData item) {
				// Uses the same join again; an item with no custom tags gives null.
				Tag[] tags = item.getCustomTags();
				if (tags.length > 0) {
					String joinedTags = tags[0].getText();
					for (int i = 1; i < tags.length; i++) {
						joinedTags += ", " + tags[i].getText();
					}
					return joinedTags;
				}
				return null;
			}
		});

		fields.add(new AttributedElement("What did you learn from this activity?", 
				"What did you learn from this activity?", writer, true)
		{
			@Override
			public String extractText(ReminderData item) {
				return item.getLearned();
			}
		});

		fields.add(new AttributedElement("What steps will you take to change your thinking or practice?",
				"What steps will you take to change your thinking or practice?", writer)
		{
			@Override
			public String extractText(ReminderData item) {
				return item.getSteps();
			}
		});

		fields.add(new AttributedElement("Reminder", "Reminder:", writer) {
			@Override
			public String extractText(ReminderData item) {
				// A null reminder gives null; otherwise the reminder's date is formatted the same
				// way as the Date field.
				if (item.getReminder() != null) {
					return AppUtils.formatLongDate(item.getReminder().date);
				}
				return null;
			}
		});

		fields.add(new AttributedElement("What have been the effects of your changes?",
				"What have been the effects of your changes?", writer)
		{
			@Override
			public String extractText(ReminderData item) {
				return item.getEffects();
			}
		});

		// This is the only field here that overrides no extract method.
		fields.add(new ChildrenElement("Attached images", writer));
		fields.add(new StringArrayElement("Voice memo descriptions", writer) {
			@Override
			public String[] extractTexts(ReminderData item) {
				// Documents whose description is null or empty are dropped, so the array may be
				// shorter than the voice memos, or empty.
				Document[] docs = item.getVoiceMemos();
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < docs.length; i++) {
					String description = docs[i].getDescription();
					if (description != null && description.length() > 0) {
						list.add(description);
					}
				}

				return list.toArray(new String[list.size()]);
			}
		});

		fields.add(new PairListElement("Attached links", writer) {
			@Override
			public List<Pair<String, String>> extractPairs(ReminderData item) {
				Metadata[] items = item.getLinks();
				List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
				// Each link becomes one (text, URL) pair, keeping its order and including
				// null parts.
				for (Metadata metadata : items) {
					list.add(new Pair<String, String>(metadata.getText(), metadata.getUrl()));
				}
				return list;
			}
		});

		return fields;
	}

	/**
	 * The file is named from the current timestamp plus ".pdf" inside activityPath. PdfWriter
	 * opens the file at once, so an IOException is thrown here before any exporter exists.
	 */
	public static Exporter createPdfExporter (
			final Context context, final File activityPath, final ItemStore data)
	throws IOException
	{
		String filename = AppUtils.nowTimestamp() + ".pdf";
		File pdfFile = new File(activityPath, filename);
		final String path = pdfFile.getAbsolutePath();
		PdfWriter writer = new PdfWriter(path);

		return new ActivityPdfExporter(context, data, writer, "Export as PDF", new AsyncStep.StepListener() {
			@Override
			public void onSuccess(AsyncStep step) {
				// FileProvider needs this authority, the package name plus ".provider", to match a
				// provider the app declares. The returned content URI is what lets another app
				// reach the file.
				Uri uri = FileProvider.getUriForFile(context,
						context.getApplicationContext().getPackageName() + ".provider",
						new File(path));
				Intent intent = new Intent(Intent.ACTION_SEND);
				// Without this flag the app that receives the intent could not read the content
				// URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("application/pdf");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// If no app can handle the chooser, a toast is shown instead of the exception
				// escaping.
				try {
					context.startActivity(Intent.createChooser(intent, "Send PDF"));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "No apps found that can send a PDF file", Toast.LENGTH_LONG).show();
				}
				// The event is sent even when no app was found. It records the item count and the
				// file length, which is final here because ChainedExport closes the writer before
				// this listener runs.
				new PdfExportEvent(context, data.size(), new File(path).length()).send();
			}

			@Override
			public void onFailure(AsyncStep step) {
				Toast.makeText(context, "Failed to export PDF", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Sets up the file the same way as createPdfExporter. On success it opens the PDF with
	 * ACTION_VIEW and passes the URI as the intent's data rather than as an extra.
	 */
	public static Exporter createPresentationExporter(final Context context, final File activityPath,
			final ItemStore data)
	throws IOException
	{
		String filename = AppUtils.nowTimestamp() + ".pdf";
		File pdfFile = new File(activityPath, filename);
		final String path = pdfFile.getAbsolutePath();
		PdfWriter writer = new PdfWriter(path);

		return new ActivityPdfExporter(context, data, writer, "View as presentation", new AsyncStep.StepListener() {
			@Override
			public void onSuccess(AsyncStep step) {
				Uri uri = FileProvider.getUriForFile(context,
						context.getApplicationContext().getPackageName() + ".provider",
						new File(path));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, "application/pdf");
				try {
					context.startActivity(Intent.createChooser(intent, "View presentation"));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context,
							"No apps found that can view the PDF presentation",
							Toast.LENGTH_LONG).show();
				}
				// Unlike the share path, this event records only the item count, not the file
				// size.
				new PresentActivitiesEvent(context, data.size()).send();
			}

			@Override
			public void onFailure(AsyncStep step) {
				Toast.makeText(context, "Failed to load presentation", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public TaskList getTaskList() {
		return sections;
	}

	@Override
	public AsyncStep createStep() {
		// Only the tasks that are enabled when this is called are passed to the step.
		List<ExportTask> fields = getTaskList().getEnabledTasks();
		return new ChainedExport(context, writer, data, fields, listener);
	}

	/**
	 * Runs one export over the records and closes the shared writer when the run ends, whether it
	 * succeeded or failed.
	 */
	private static class ChainedExport implements AsyncStep {
		private final PdfWriter writer;
		private final List<ExportTask> fields;
		private final StepListener listener;
		private final Context context;
		private final ItemStore data;

		/**
		 * Stays true until the first record is processed. start resets it, so every run begins
		 * without a leading bar.
		 */
		private boolean skipNextWrite;

		public ChainedExport(Context context, PdfWriter writer, ItemStore data,
				final List<ExportTask> fields, StepListener listener) {
			this.context = context;
			this.writer = writer;
			this.data = data;
			this.fields = fields;
			this.listener = listener;
		}

		@Override
		public void start(final StepListener listener) {
			// Wrapping makes the exporter's own listener run before the caller's, on both success
			// and failure.
			final StepListener wrapped = wrapListener(listener);

			skipNextWrite = true;

			RecordStepper stepper = new RecordStepper(data, new RecordStepper.RecordAction() {
				@Override
				public void processRecord(ReminderData item, StepListener stepListener) {
					// Records are separated by a bar; none goes before the first one.
					if (skipNextWrite) {
						skipNextWrite = false;
					} else {
						try {
							// If the bar fails to write, the error is printed and the record's
							// fields are still written.
							writer.writeColorBar();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Each record gets a new IndexedRunner over the same field list. stepListener
					// is passed on so the runner's outcome goes back to the stepper.
					IndexedRunner runner = new IndexedRunner(item, fields);
					runner.start(stepListener);
				}
			});

			stepper.start(new StepListener() {
				@Override
				public void onSuccess(AsyncStep step) {
					// The writer is closed before any listener runs, so the file is complete when
					// the share or view intent reads it. If the close fails, the success is
					// reported as a failure.
					try {
						writer.close();
						wrapped.onSuccess(ChainedExport.this);
					} catch (IOException e) {
						wrapped.onFailure(ChainedExport.this);
					}
				}

				@Override
				public void onFailure(AsyncStep step) {
					// The close is still tried on failure so the writer is finished either way.
					// Its own error is dropped, so the original failure is the one that gets
					// reported.
					try {
						writer.close();
					} catch (IOException ignored) {
					}
					wrapped.onFailure(ChainedExport.this);
				}
			});
		}

		/**
		 * Returns a listener that calls the field listener supplied by the factory, then the given
		 * one. The parameter is named wrapped, so listener inside refers to the field.
		 */
		public StepListener wrapListener(final StepListener wrapped) {
			return new StepListener() {
				@Override
				public void onSuccess(AsyncStep step) {
					listener.onSuccess(step);
					wrapped.onSuccess(step);
				}

				@Override
				public void onFailure(AsyncStep step) {
					listener.onFailure(step);
					wrapped.onFailure(step);
				}
			};
		}
	}
}
