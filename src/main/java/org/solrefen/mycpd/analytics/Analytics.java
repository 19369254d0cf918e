/*
 * Builds analytics events for screens and user actions and sends them through one static Tracker.
 * Calling send() on an event asks the registered ParamsProvider for the base params, copies them,
 * and hands the path, category and copy to dispatch. PageEvent subclasses add their own params
 * through addParams chains that each start with super, then call the three-argument track.
 * ScreenViewEvent adds nothing and calls the four-argument track with the action "view". Paths
 * come from PagePath, built on a Page's "/mycpd/" path, and screen categories come from the Page's
 * dotted name. setParamsProvider must run before any send, and setEnabled and setDebug forward to
 * the tracker.
 */
package org.solrefen.mycpd.analytics;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.utils.AppUtils;

public class Analytics
{
	/**
	 * Reports sharing a case study under category "case_study" with action "share"; its path nests
	 * the section and title under the advice page, so section "Heart" and title "Stents" give
	 * "/mycpd/advice/Heart/Stents".
	 */
	public static class CaseStudyEvent extends PageEvent {
		private final String caseStudyId;
		private final String title;

		public CaseStudyEvent(Context context, String caseStudyId, String section, String title) {
			super(context, "case_study", "share", new PagePath(Page.Advice, section, title));
			this.caseStudyId = caseStudyId;
			this.title = title;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("case_study_id", caseStudyId);
			params.put("case_study_title", title);
			// The share target is not known at this point, so this event always reports "unknown".
			params.put("destination", "unknown");
		}
	}
	
	/**
	 * Same shape as CaseStudyEvent but with no section, so title "Sleep" yields the path
	 * "/mycpd/advice/Sleep".
	 */
	public static class AdviceEvent extends PageEvent {
		private final String adviceId;
		private final String title;

		public AdviceEvent(Context context, String adviceId, String title) {
			super(context, "advice", "share", new PagePath(Page.Advice, title));
			this.adviceId = adviceId;
			this.title = title;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("advice_id", adviceId);
			params.put("advice_title", title);
			params.put("destination", "unknown");
		}
	}
	
	/**
	 * Reports sharing a hot topic; its path is the hot topics page path with the title appended as
	 * one more segment.
	 */
	public static class HotTopicEvent extends PageEvent {
		private final String hotTopicId;
		private final String title;

		public HotTopicEvent(Context context, String hotTopicId, String title) {
			super(context, "hot_topic", "share", new PagePath(Page.HotTopics, title));
			this.hotTopicId = hotTopicId;
			this.title = title;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("hot_topic_id", hotTopicId);
			params.put("hot_topic_title", title);
			params.put("destination", "unknown");
		}
	}
	
	/**
	 * Carries only the base params and the "WT.ev" action "sync"; it adds no params of its own.
	 */
	public static class StorageLimitEvent extends PageEvent {
		public StorageLimitEvent(Context context) {
			super(context, "storage_limit", "sync", Page.MyActivities);
		}
	}
	
	public static class PresentActivitiesEvent extends PageEvent {
		private final int activityCount;

		public PresentActivitiesEvent(Context context, int activityCount) {
			super(context, "present", "export", Page.MyActivities);
			this.activityCount = activityCount;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			// The count is sent as its decimal text, so 12 activities become "12".
			params.put("num_activities", "" + activityCount);
		}
	}

	/**
	 * Reports a CSV export with the activity count and the file size reduced to a coarse label
	 * rather than an exact byte count.
	 */
	public static class CsvExportEvent extends PageEvent
	{
		private final int activityCount;
		private final long fileSize;
		/**
		 * Filled once by the static block below and shared by every instance; the bounds are added
		 * in ascending order, each paired with the label for sizes up to it.
		 */
		private static final List<Pair<Long, String>> sizeBuckets = new ArrayList<>();
		static	{
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(5), "0 - 5MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(100), "5MB - 100MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.gbToBytes(1), "100MB - 1GB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.gbToBytes(2), "1GB - 2GB"));
		}

		public CsvExportEvent(Context context, int totalActivities, long totalBytes) {
			super(context, "csv", "export", Page.MyActivities);
			activityCount = totalActivities;
			fileSize = totalBytes;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("num_activities", "" + activityCount);
			// The size label comes from ActivityStats.findBucket over sizeBuckets; the "2GB+"
			// argument names the range above the last bound, 2GB.
			params.put("export_size", ActivityStats.findBucket(fileSize, sizeBuckets, "2GB+"));
		}
	}
	
	/**
	 * Matches CsvExportEvent in params and size bounds but reports category "pdf"; each class
	 * keeps its own bucket list.
	 */
	public static class PdfExportEvent extends PageEvent
	{
		private final int activityCount;
		private final long fileSize;
		private static final List<Pair<Long, String>> sizeBuckets = new ArrayList<>();
		static	{
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(5), "0 - 5MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(100), "5MB - 100MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.gbToBytes(1), "100MB - 1GB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.gbToBytes(2), "1GB - 2GB"));
		}

		public PdfExportEvent(Context context, int totalActivities, long totalBytes) {
			super(context, "pdf", "export", Page.MyActivities);

			activityCount = totalActivities;
			fileSize = totalBytes;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("num_activities", "" + activityCount);
			params.put("export_size", ActivityStats.findBucket(fileSize, sizeBuckets, "2GB+"));
		}
	}

	/**
	 * Uses "delete" as category and "reminder" as the "WT.ev" action, and sends the activity id
	 * only in hashed form.
	 */
	public static class DeleteReminderEvent extends PageEvent {
		private final String activityId;

		public DeleteReminderEvent(Context context, String activityId) {
			super(context, "delete", "reminder", Page.EditCPD);
			this.activityId = activityId;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("activity_id", AppUtils.hashSingle(activityId));
		}
	}

	public static class AddReminderEvent extends PageEvent {
		/**
		 * Each constant carries the text sent as "reminder_selection"; ThreeMonths, for instance,
		 * is sent as "3_months".
		 */
		public enum ReminderSelection {
			OneMonth("1_months"),
			ThreeMonths("3_months"),
			TwelveMonths("12_months"),
			Never("never"),
			Custom("custom");

			private final String value;

			ReminderSelection(String value) {
				this.value = value;
			}

			public String getValue() {
				return value;
			}
		}

		private final String activityId;
		private final Reminder reminder;
		private final ReminderSelection selection;

		public AddReminderEvent(Context context, String activityId, Reminder reminder, ReminderSelection selection) {
			super(context, "add", "reminder", Page.EditCPD);

			this.activityId = activityId;
			this.reminder = reminder;
			// A null selection is recorded as Custom, so addParams never dereferences null here.
			this.selection = selection != null ? selection : ReminderSelection.Custom;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("activity_id", AppUtils.hashSingle(activityId));
			params.put("reminder_selection", selection.getValue());

			// Without a Reminder the "reminder_date" key is left out entirely, unlike
			// ActivityEvent, which sends an empty string.
			if (reminder != null)
				params.put("reminder_date", AppUtils.formatIsoDate(reminder.date));
		}
	}
	
    /**
     * Stands apart from AttachmentEvent: category "delete", no activity id, and only the hashed
     * attachment id.
     */
    public static class DeleteAttachmentEvent extends PageEvent
    {
		private final String attachmentId;

		public DeleteAttachmentEvent(Context context, String attachmentId) {
			super(context, "delete", "attachment", Page.EditCPD);
			this.attachmentId = attachmentId;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("attachment_id", getEncodedId());
		}

		/**
		 * Returns the same hashed form that addParams puts under "attachment_id".
		 */
		public String getEncodedId() {
			return AppUtils.hashSingle(attachmentId);
		}
    }
    
    /**
     * Common base for added attachments: addParams fills the type and hashed activity id itself
     * and asks the subclass for the attachment id through getEncodedId, so each subclass decides
     * what identifies its attachment.
     */
    private static abstract class AttachmentEvent extends PageEvent
    {
    	private final String activityId;
		private final String attachmentType;

		public AttachmentEvent(Context context, String activityId, String attachmentType) {
			super(context, "add", "attachment", Page.EditCPD);
			this.activityId = activityId;
			this.attachmentType = attachmentType;
		}

		public abstract String getEncodedId();

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("attachment_type", attachmentType);
			params.put("activity_id", AppUtils.hashSingle(activityId));
			params.put("attachment_id", getEncodedId());
		}
    }
    
    /**
     * Sends "link" as the attachment type and identifies the link by the hash of its Metadata id;
     * metadata must be non-null when addParams runs.
     */
    public static class LinkAttachmentEvent extends AttachmentEvent
    {
		private final Metadata metadata;

		public LinkAttachmentEvent(Context context, String activityId, Metadata metadata) {
			super(context, activityId, "link");
			this.metadata = metadata;
		}

		@Override
		public String getEncodedId() {
			return AppUtils.hashSingle(metadata.getId());
		}
    }

    /**
     * Covers voice memos and photos: the FileType value becomes "attachment_type", and the
     * document adds its extension and a size label.
     */
    public static class FileAttachmentEvent extends AttachmentEvent
	{
		public enum FileType {
			VoiceMemo("voice"),
			Photo("photo");

			private final String value;

			FileType(String value) {
				this.value = value;
			}

			public String getValue() {
				return value;
			}
		}

		private final Document document;
		/**
		 * Bounds run from 1MB to 4MB in 1MB steps; sizes past 4MB get the "4MB+" label passed in
		 * addParams.
		 */
		private static final List<Pair<Long, String>> sizeBuckets = new ArrayList<>();

		static {
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(1), "0 - 1MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(2), "1MB - 2MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(3), "2MB - 3MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(4), "3MB - 4MB"));
		}

		/**
		 * type must be non-null, since its value is read while calling the super constructor.
		 */
		public FileAttachmentEvent(Context context, String activityId, Document document, FileType type) {
			super(context, activityId, type.getValue());
			this.document = document;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("file_type", document.getExtension());
			params.put("file_size", ActivityStats.findBucket(document.getSize(), sizeBuckets, "4MB+"));
		}

		@Override
		public String getEncodedId() {
			// A file attachment is identified by the hash of the document name, not of an id.
			return AppUtils.hashSingle(document.getName());
		}
	}

	/**
	 * Sends only the hashed activity id, unlike UpdateActivityEvent and NewActivityEvent, which
	 * send the full ActivityEvent set.
	 */
	public static class DeleteActivityEvent extends PageEvent
	{
		private final ReminderData activity;

		public DeleteActivityEvent(Context context, ReminderData activity) {
			super(context, "delete", "activity", Page.EditCPD);
			this.activity = activity;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			// The activity is identified by the hash of its id, as in ActivityEvent.
			params.put("activity_id", AppUtils.hashSingle(activity.getId()));
		}
	}

	/**
	 * Adds nothing to ActivityEvent beyond the category "update" and the edit page.
	 */
	public static class UpdateActivityEvent extends ActivityEvent
	{
		public UpdateActivityEvent(Context context, ReminderData activity) {
			super(context, "update", activity, Page.EditCPD);
		}
	}

	/**
	 * Adds where the new activity came from; source must be non-null, as addParams reads its value
	 * with no check.
	 */
	public static class NewActivityEvent extends ActivityEvent {
		public enum ActivitySource {
			None("none"),
			HotTopic("hot_topic"),
			Advice("advice"),
			CaseStudy("case_study");

			private final String value;

			ActivitySource(String value) {
				this.value = value;
			}

			public String getValue() {
				return value;
			}
		}

		private final ActivitySource source;

		public NewActivityEvent(Context context, ReminderData newActivity, ActivitySource source) {
			super(context, "new", newActivity, Page.NewActivity);
			this.source = source;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("source", source.getValue());
		}
	}

	/**
	 * Summarizes one activity for new and update events: counts, flags for which fields are
	 * filled, a reminder date and a size label.
	 */
	public static class ActivityEvent extends PageEvent
	{
		/**
		 * Package-private and replaceable through setActivity; addParams reads whatever activity
		 * is set at send time, which must be non-null.
		 */
		ReminderData activity;
		/**
		 * Bounds grow from 1MB to 20MB; anything larger is labeled "20MB+" in addParams.
		 */
		private static final List<Pair<Long, String>> sizeBuckets = new ArrayList<>();

		static	{
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(1), "0 - 1MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(5), "1MB - 5MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(10), "5MB - 10MB"));
			sizeBuckets.add(ActivityStats.makeBucket(ActivityStats.mbToBytes(20), "10MB - 20MB"));
		}

		/**
		 * The action argument becomes the PageEvent category and "activity" becomes the "WT.ev"
		 * value, so UpdateActivityEvent is tracked under category "update".
		 */
		public ActivityEvent(Context context, String action, ReminderData evaluatedActivity, Page page)
		{
			super(context, action, "activity", page);
			this.setActivity(evaluatedActivity);
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			params.put("activity_id", AppUtils.hashSingle(activity.getId()));
			// Sums the voice memos, images and links, so 2 + 1 + 3 reports "6". None of
			// these arrays may be null.
			params.put("num_attachments", "" + (activity.getVoiceMemos().length + activity.getImages().length + activity.getLinks().length));
			params.put("flagged", ActivityStats.boolToString(activity.isFlagged()));
			params.put("domains", ActivityStats.joinCategories(this.getContext(), activity.getDomains(), ";"));
			// A missing CPD type is sent as an empty string; otherwise its text is turned into a
			// label through ActivityStats with the event's Context.
			params.put("activity_type", (activity.getCpdType() == null) ? "" : ActivityStats.getCpdTypeLabel(this.getContext(), activity.getCpdType().getText()));
			params.put("num_pdp_objectives", "" + activity.getObjectives().length);
			params.put("num_my_tags", "" + activity.getCustomTags().length);
			params.put("has_credits", ActivityStats.boolToString(activity.getCredits() > 0));
			// A text answer counts as done only when non-null and non-empty; these three flags
			// also feed the combined flags at the end, so with learned and steps filled but
			// effects empty, q1_q2_complete is true and q1_q2_q3_complete false.
			boolean iaq1 = (activity.getLearned() != null && activity.getLearned().length() > 0);
			params.put("learning_completed", ActivityStats.boolToString(iaq1));
			boolean iaq2 = (activity.getSteps() != null && activity.getSteps().length() > 0);
			params.put("steps_completed", ActivityStats.boolToString(iaq2));
			boolean iaq3 = (activity.getEffects() != null && activity.getEffects().length() > 0);
			params.put("effects_completed", ActivityStats.boolToString(iaq3));
			// No reminder gives an empty "reminder_date" rather than leaving the key out.
			String reminderDate = (activity.getReminder() != null) ? AppUtils.formatIsoDate(activity.getReminder().date) : "";
			params.put("reminder_date", reminderDate);
			params.put("activity_size", ActivityStats.findBucket(activity.getSize(), sizeBuckets, "20MB+"));
			params.put("q1_q2_complete", ActivityStats.boolToString(iaq1 && iaq2));
			params.put("q1_q2_q3_complete", ActivityStats.boolToString(iaq1 && iaq2 && iaq3));

		}

		public void setActivity(ReminderData activity) {
			this.activity = activity;
		}
	}

	public static class LogoutEvent extends PageEvent
	{
		public LogoutEvent(Context context) {
			super(context, "logout", "logout", Page.Login);
		}
	}

	/**
	 * Uses category "existing" with action "login", while RegistrationEvent uses category "new"
	 * with the same action.
	 */
	public static class LoginEvent extends PageEvent
	{
		public LoginEvent(Context context) {
			super(context, "existing", "login", Page.Login);
		}
	}

	public static class RegistrationEvent extends PageEvent
	{
		private final String careerStage;
		private final String degreeYear;

		public RegistrationEvent(Context context, String careerStage, String degreeYear) {
			super(context, "new", "login", Page.Registration);
			this.careerStage = careerStage;
			this.degreeYear = degreeYear;
		}

		@Override
		public void addParams(Map<String, String> params) {
			super.addParams(params);

			// Career stage and degree year travel as the "WT.seg_1" and "WT.seg_2" params.
			params.put("WT.seg_1", careerStage);
			params.put("WT.seg_2", degreeYear);
		}
	}

	/**
	 * Each page has a dotted name, used to build ScreenViewEvent categories, and a slash path
	 * under "/mycpd/", used by PagePath; RegistrationAccount, for example, has name
	 * "registration.account" and path "/mycpd/registration/account".
	 */
	public enum Page
	{
		Login("login", "login", "Login"),
		Registration("registration", "registration", "Registration"),
		RegistrationAccount("registration.account", "registration/account", "Registration Account Details"),
		RegistrationDemographic("registration.info", "registration/info", "Registration Demographic Information"),
        Dashboard("dashboard", "dashboard", "Dashboard"),
		MyActivities("my_activities", "my_activities", "My Activities"),
		MyActivitiesFilter("my_activities.filter", "my_activities/filter", "My Activities Filter"),
		CPDDetail("view_activity", "view_activity", "View Activity"),
        NewActivity("new_activity", "new_activity", "New Activity"),
		EditCPD("edit_activity", "edit_activity", "Edit Activity"),
        HotTopics("hot_topics", "hot_topics", "Hot Topics List"),
        Advice("advice", "advice", "Advice"),
		Settings("settings", "settings", "Advice"),
		About("about", "about", "About"),
		Gmp_Overview("gmp_framework.overview", "gmp_framework/overview", "GMP Framework Overview"),
		Gmp_Knowledge("gmp_framework.knowledge_skills_and_performance", "gmp_framework/knowledge_skills_and_performance", "GMP Framework Knowledge, skills and performance"),
		Gmp_Safety("gmp_framework.safety_and_quality", "gmp_framework/safety_and_quality", "GMP Framework Safety and quality"),
		Gmp_Communication("gmp_framework.communication_partnership_and_teamwork", "gmp_framework/communication_partnership_and_teamwork", "GMP Framework Communication, partnership and teamwork"),
		Gmp_Trust("gmp_framework.maintaining_trust", "gmp_framework/maintaining_trust", "GMP Framework Maintaining trust");

		private final String name;
		private final String title;
		private final String path;

		/**
		 * The arguments come as name, path segment, then title, an order that differs from the
		 * fields above.
		 */
		Page(String name, String pathSegment, String title) {
			this.name = name;
			this.title = title;
			this.path = "/mycpd/" + pathSegment;
		}

		/**
		 * Private, yet readable from PagePath and ScreenViewEvent because they are nested in the
		 * same top-level class.
		 */
		private String getName() {
			return name;
		}

		private String getPath() {
			return this.path;
		}
	}

	/**
	 * Base for action events: holds a category, an action sent as "WT.ev", and a PagePath.
	 */
	private static abstract class PageEvent extends BaseEvent
	{
		private final PagePath path;
		private final String action;
		private final String category;

		public PageEvent(Context context, String category, String linkTypeAction, PagePath path) {
			super(context);
			this.category = category;
			this.action = linkTypeAction;
			this.path = path;
		}

		public PageEvent(Context context, String category, String linkTypeAction, Page page) {
			this(context, category, linkTypeAction, new PagePath(page));
		}

		@Override
		public String getPath() {
			return path.getPath();
		}

		@Override
		protected void dispatch(String path, String category, Map<String, String> params) {
			// addParams runs on the copied provider params just before tracking, so an event key
			// replaces any provider key of the same name.
			addParams(params);
			getTracker().track(path, category, params);
		}

		/**
		 * Every subclass override calls this first, so every page event carries its action under
		 * "WT.ev".
		 */
		public void addParams(Map<String, String> params) {
			params.put("WT.ev", action);
		}

		@Override
		public String getCategory() {
			return category;
		}
	}

    /**
     * Pairs a page with extra path segments; the parts are appended as given, with no encoding
     * here or in the tracker.
     */
    public static class PagePath {
        private final Page page;
        private final String[] parts;

        public PagePath(Page page, String... parts) {
            this.page = page;
            this.parts = parts;
        }

        /**
         * Each part adds one "/" segment, so Page.HotTopics with part "Flu" gives
         * "/mycpd/hot_topics/Flu", and a null part appends "/null".
         */
        public String getPath() {
            StringBuilder location = new StringBuilder(page.getPath());

            for (String part: parts)
                location.append("/" + part);

            return location.toString();
        }

        public Page getPage() {
            return page;
        }
    }

    /**
     * Reports a screen view; unlike PageEvent it adds no params of its own and sends the constant
     * action "view".
     */
    public static class ScreenViewEvent extends BaseEvent {
        private final PagePath path;
        private final String[] segments;

        public ScreenViewEvent(Context context, PagePath path, String... segments) {
            super(context);
            this.path = path;
            this.segments = segments;
        }

        /**
         * With no segments, getCategory is just the page name, since the varargs array is then
         * empty rather than null.
         */
        public ScreenViewEvent(Context context, Page page) {
            this(context, new PagePath(page));
        }

        @Override
        public String getPath() {
            return path.getPath();
        }

        @Override
        protected void dispatch(String eventPath, String eventCategory, Map<String, String> params) {
            getTracker().track(eventPath, eventCategory, "view", params);
        }

        /**
         * Joins the page name and segments with dots, so Page.MyActivities with segment "sort"
         * gives "my_activities.sort".
         */
        @Override
        public String getCategory() {
            StringBuilder category = new StringBuilder(path.getPage().getName());

            for (String part : segments)
                category.append("." + part);

            return category.toString();
        }
    }
	
	private static abstract class BaseEvent
	{
		private Context context;

		public BaseEvent(Context context) {
			this.context = context;
		}

		public abstract String getPath();

		/**
		 * Evaluates path and category first, then copies the provider's params so dispatch can add
		 * to them without touching the provider's map; paramsProvider must already be set, and
		 * only IllegalArgumentException, which CalneNixTracker throws when the collector fails, is
		 * caught.
		 */
		public void send() {
			try {
				dispatch(getPath(), getCategory(), new HashMap<>(paramsProvider.getParams()));
			} catch (IllegalArgumentException e) {
				// if the event can't be sent, just continue
				e.printStackTrace();
			}
		}

		protected abstract void dispatch(String path, String category, Map<String, String> params);

		protected Context getContext() {
			return context;
		}

		public abstract String getCategory();
	}

	/**
	 * The four-argument track carries an action and is used for screen views; the three-argument
	 * one is used for page events.
	 */
	public interface Tracker
	{
		void track(String path, String category, String linkTypeAction, Map<String, String> params);
		void track(String path, String category, Map<String, String> params);
		void setDebug(boolean enabled);
		void setEnabled(boolean enabled);
	}

	public interface ParamsProvider
	{
		Map<String, String> getParams();
	}

	/**
	 * Created when Analytics is first loaded; it stays inactive until setEnabled(true) reaches it.
	 */
	private static Tracker tracker = new CalneNixTracker();
	/**
	 * Stays null until setParamsProvider runs, which DeviceParams.configure does.
	 */
	private static ParamsProvider paramsProvider;

	public static void setParamsProvider(ParamsProvider provider) {
		paramsProvider = provider;
	}

	public static void setEnabled(boolean enabled) {
		getTracker().setEnabled(enabled);
	}

	public static void setDebug(boolean enabled) {
		getTracker().setDebug(enabled);
	}

	/**
	 * Gets the Tracker instance.
	 */
	private static Tracker getTracker() {
		return tracker;
	}
	
}
