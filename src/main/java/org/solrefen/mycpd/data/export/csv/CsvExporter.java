/*
 * Exports records as a CSV file and then offers it for sharing. The constructor fills a
 * reorderable task list with one column task per field, all bound to the one writer. createStep
 * takes the enabled tasks in their current order and hands them to a CsvShareStep. That step opens
 * the writer, writes a header row of task names and then one row per record, flushes and closes,
 * and only then shares the file and sends an analytics event. Every step from one exporter shares
 * the writer and its path, so starting a second step rewrites the same file.
 */
package org.solrefen.mycpd.data.export.csv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.data.export.ArrayTaskList;
import org.solrefen.mycpd.data.export.AsyncStep;
import org.solrefen.mycpd.data.export.ExportTask;
import org.solrefen.mycpd.data.export.Exporter;
import org.solrefen.mycpd.data.export.RecordStepper;
import org.solrefen.mycpd.data.export.SequentialItemWriter;
import org.solrefen.mycpd.data.export.SequentialRunner;
import org.solrefen.mycpd.data.export.TaskList;
import org.solrefen.mycpd.export.core.text.TextExportField;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.AppUtils;

/** Save activities in a comma separated values document. */
public class CsvExporter implements Exporter {
	/**
	 * Holds every column task, enabled or not; createStep reads from it, so reorders and toggles
	 * made before then shape the file.
	 */
	private final ArrayTaskList taskList;
	private final Context context;
	private final CsvWriter csvWriter;
	private final ItemStore records;

	public CsvExporter(Context context, CsvWriter csvWriter, ItemStore records) {
		this.context = context;
		this.records = records;
		this.csvWriter = csvWriter;
		this.taskList = new ArrayTaskList();
		for (ExportTask task : createTasks(csvWriter)) {
			taskList.add(task);
		}
	}

	/**
	 * Joins non-empty descriptions with a comma and a space, and skips null or empty ones, so "a", "",
	 * "b" gives "a, b". An empty array gives an empty string.
	 */
	public static String joinNames(Document[] documents) {
		StringBuilder joined = new StringBuilder();
		for (Document document : documents) {
			String name = document.getDescription();
			if (name != null && name.length() > 0) {
				if (joined.length() > 0) {
					joined.append(", ");
				}
				joined.append(name);
			}
		}
		return joined.toString();
	}

    /**
     * Uses each tag's text with the same skipping and separator rules as the Document version.
     */
    public static String joinNames(Tag[] tags) {
        StringBuilder joined = new StringBuilder();
        for (Tag tag : tags) {
            String name = tag.getText();
            if (name != null && name.length() > 0) {
                if (joined.length() > 0) {
                    joined.append(", ");
                }
                joined.append(name);
            }
        }
        return joined.toString();
    }

	/**
	 * Each column task's name is its header text, and its extractText gives the cell for a record;
	 * the order here is the starting column order.
	 */
	private static List<ExportTask> createTasks(CsvWriter csvWriter) {
		List<ExportTask> tasks = new ArrayList<>();
		tasks.add(new TextExportField("Activity name", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return reminder.getTitle();
			}
		});
		tasks.add(new TextExportField("Date", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return AppUtils.formatLongDate(reminder.getDate());
			}
		});
		tasks.add(new TextExportField("Flagged", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return reminder.isFlagged() ? "true" : "false";
			}
		});
		tasks.add(new TextExportField("Type of activity", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				Tag tag = reminder.getCpdType();
				// Records without a CPD type give null.
				return (tag != null ? tag.getText() : null);
			}
		});
		tasks.add(new TextExportField("GMP domains", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return joinNames(reminder.getDomains());
			}
		});
		tasks.add(new TextExportField("CPD credit", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return "" + reminder.getCredits();
			}
		});
		tasks.add(new TextExportField("My PDP objectives", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return joinNames(reminder.getObjectives());
			}
		});
        tasks.add(new TextExportField("My tags", csvWriter) {
            @Override
            public String extractText(ReminderData reminder) {
                return joinNames(reminder.getCustomTags());
            }
        });
		tasks.add(new TextExportField("What did you learn from this activity?", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return reminder.getLearned();
			}
		});
		tasks.add(new TextExportField("What steps will you take to change your thinking or practice?", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return reminder.getSteps();
			}
		});
        tasks.add(new TextExportField("Reminder", csvWriter) {
            @Override
            public String extractText(ReminderData reminder) {
                // Records without a reminder give null for this column.
                Reminder r = reminder.getReminder();
                return (r != null ? AppUtils.formatLongDate(r.date) : null);
            }
        });
		tasks.add(new TextExportField("What have been the effects of your changes?", csvWriter) {
			@Override
			public String extractText(ReminderData record) {
				return record.getEffects();
			}
		});
		tasks.add(new TextExportField("Image descriptions", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return joinNames(reminder.getImages());
			}
		});
		tasks.add(new TextExportField("Voice memo descriptions", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				return joinNames(reminder.getVoiceMemos());
			}
		});
		tasks.add(new TextExportField("Attached links", csvWriter) {
			@Override
			public String extractText(ReminderData reminder) {
				Metadata[] links = reminder.getLinks();

				// Unlike joinNames, every link is written, even one with empty text or URL, which
				// then shows as an empty side of the dash.
				StringBuilder allLinks = new StringBuilder();
				// Links are joined as "text - URL", so two links give "A - x, B - y".
				for (Metadata link : links) {
					if (allLinks.length() > 0) {
						allLinks.append(", ");
					}
					String note = link.getUrl();
					allLinks.append(link.getText() + " - " + note);
				}

				return allLinks.toString();
			}
		});
		return tasks;
	}

	/**
	 * The file name is the current timestamp plus .csv; the writer is only given the path here,
	 * and the file is created when a step opens it.
	 */
	public static Exporter create(Context context, File directory, ItemStore records) {
		String name = AppUtils.nowTimestamp();
		File file = new File(directory, name + ".csv");

		CsvWriter csvWriter = new CsvWriter(file.getAbsolutePath());
		return new CsvExporter(context, csvWriter, records);
	}

	@Override
	public String getName() {
		return "Export as CSV";
	}

	@Override
	public TaskList getTaskList() {
		return taskList;
	}

	@Override
	public AsyncStep createStep() {
		// getEnabledTasks builds a new list, so the step keeps this snapshot and later changes to
		// the task list do not affect it.
		List<ExportTask> tasks = getTaskList().getEnabledTasks();
		return new CsvShareStep(context, csvWriter, records, tasks);
	}

	/**
	 * Writes the CSV file and then lets the user share it.
	 */
	private static class CsvShareStep implements AsyncStep {
		private final Context context;
		private final CsvWriter csvWriter;
		private final ItemStore records;
		private final List<ExportTask> tasks;

		public CsvShareStep(Context context, CsvWriter csvWriter, ItemStore records, List<ExportTask> tasks) {
			this.context = context;
			this.csvWriter = csvWriter;
			this.records = records;
			this.tasks = tasks;
		}

		/** Now that the CSV file has been created, let the user share it and log the export. */
		private void share() {
			// Start sharing the CSV
			Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(csvWriter.getPath()));
			// The URI above comes from a FileProvider whose authority is the package name plus
			// .provider, and is sent as the stream of an ACTION_SEND intent.
			final Intent intent = new Intent(Intent.ACTION_SEND);
			// Set the flag to let the receiving app read the attachment file
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("text/csv");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			try {
				// A chooser lets the user pick the receiving app; when no app can take it, a toast
				// is shown instead, and the caller has already been told of success.
				context.startActivity(Intent.createChooser(intent, "Send CSV"));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "No email clients found that can send a CSV file", Toast.LENGTH_LONG).show();
			}
			// The analytics event carries the record count and the file size in bytes, and is sent
			// whether or not an app was found.
			new Analytics.CsvExportEvent(context, records.size(), new File(csvWriter.getPath()).length()).send();
		}

		/**
		 * Writes the header row: each task's name as one field, in task order, each in its own
		 * posted step; it does not end the row.
		 */
		private void exportTasks(final StepListener listener) {
			new SequentialRunner(this.tasks, new SequentialRunner.TaskCallback() {
				@Override
				public void runTask(SequentialRunner runner, ExportTask task, StepListener taskListener) {
					try {
						csvWriter.writeField(task.getName());
						taskListener.onSuccess(CsvShareStep.this);
					} catch (IOException e) {
						taskListener.onFailure(CsvShareStep.this);
					}
				}
			}).start(listener);
		}

		/**
		 * Close is tried even when flush fails, so the writer is always asked to close; false
		 * means either call threw.
		 */
		private boolean flushAndClose() {
			boolean result = true;
			try {
				csvWriter.flush();
			} catch (IOException e) {
				result = false;
			}
			try {
				csvWriter.close();
			} catch (IOException e) {
				result = false;
			}
			return result;
		}

		/**
		 * Writes one row per record. The first flag makes every record except the first start with
		 * a row end, so with three records the file reads header, newline, r1, newline, r2,
		 * newline, r3, with no newline after the last row.
		 */
		private void writeRecords(final StepListener listener) {
			RecordStepper writeAll = new RecordStepper(records, new RecordStepper.RecordAction() {
				boolean first = true;

				@Override
				public void processRecord(ReminderData record, StepListener recordListener) {
					SequentialItemWriter writeItem;
					try {
						if (first) {
							first = false;
						} else {
							// Separate this row from the next
							csvWriter.endRow();
						}

						// Each record gets its own SequentialItemWriter over the same task list,
						// and the record listener hears its result.
						writeItem = new SequentialItemWriter(record, tasks);
						writeItem.start(recordListener);
					} catch (IOException e) {
						// The step argument is null here; RecordStepper's listener ignores it and
						// reports failure of the whole walk.
						recordListener.onFailure(null);
					}
				}
			});
			writeAll.start(listener);
		}

		/**
		 * Wraps the caller's listener so both outcomes close the writer before the caller hears of
		 * them.
		 */
		private StepListener finishListener(final StepListener listener) {
			return new StepListener() {
				@Override
				public void onSuccess(AsyncStep step) {
					// Only a file that was written whole is shared.
					if (notifyResult(listener)) {
						// notifyResult has already told the caller of success before the chooser
						// opens.
						share();
					}
				}

				@Override
				public void onFailure(AsyncStep step) {
					// The result of closing is ignored here, since the export has already failed.
					flushAndClose();
					listener.onFailure(CsvShareStep.this);
				}
			};

		}

		/**
		 * Closes the writer and turns the close result into the caller's success or failure, so a
		 * failed flush or close still fails an otherwise complete export.
		 */
		private boolean notifyResult(StepListener listener) {
			boolean success = flushAndClose();
			if (success) {
				listener.onSuccess(this);
			} else {
				listener.onFailure(this);
			}
			return success;
		}


		@Override
		public void start(final StepListener listener) {
			try {
				// Opening replaces any earlier file at the path; if it throws, the caller hears
				// failure at once without a close attempt.
				csvWriter.open();

				final StepListener finish = finishListener(listener);

				exportTasks(new StepListener() {
					@Override
					public void onSuccess(AsyncStep step) {
						// Separate the data item headers from the data items
						try {
							csvWriter.endRow();
							writeRecords(finish);
						} catch (IOException e) {
							// A failure here still goes through finish, so the writer is closed.
							finish.onFailure(CsvShareStep.this);
						}
					}

					@Override
					public void onFailure(AsyncStep step) {
						finish.onFailure(CsvShareStep.this);
					}
				});
			} catch (IOException e) {
				listener.onFailure(this);
			}
		}
	}
}
