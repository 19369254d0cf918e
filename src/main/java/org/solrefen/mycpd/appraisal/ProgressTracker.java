/*
 * Tracks progress for the current appraisal period in each category: activity count, reflected
 * count and percentage, and credits. A SessionStateBinder reports when the manager opens or
 * closes. On open, loadSummaries queries the activity store three times per category, limited to
 * the dates between the last and next appraisal. CategoryCounts wraps each result store in an
 * observer, and any item event or new observer calls the ProgressListener. Until results arrive,
 * or after a close, every getter returns 0.
 */
package org.solrefen.mycpd.appraisal;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.data.TargetCreditsSync;
import org.solrefen.mycpd.rules.AndRule;
import org.solrefen.mycpd.rules.DateRule;
import org.solrefen.mycpd.rules.ExternalRule;
import org.solrefen.mycpd.rules.TypeRule;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.ObservableStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.SessionStateBinder;

public class ProgressTracker {

    /**
     * Holds the manager's target credits store while a manager is open. It is null otherwise.
     */
    private TargetCreditsSync credits;

    private final ProgressListener listener;
    /**
     * Holds display names for four categories only. All has no entry, so its filters carry no
     * domain rule and cover every activity in the period.
     */
    private final Map<Category, String> categoryNames = new HashMap<>();
    private SessionStateBinder loader;

    /**
     * Forwards every change in any observed store straight to the ProgressListener.
     */
    private CategoryCounts counts = new CategoryCounts(new ChangeListener() {
        @Override
        public void onChanged() {
            listener.onProgressChanged(ProgressTracker.this);
        }
    });

    public enum Category {All, Knowledge, Safety, Communication, Trust}

    private static class CategoryCounts implements ChangeListener {

        /**
         * Holds one observer per category for each of the three query kinds. A new result for a
         * category replaces the previous entry through put.
         */
        private final Map<Category, ActivityObserver> activityObservers
                = new HashMap<>();
        private final Map<Category, ActivityObserver> reflectedObservers
                = new HashMap<>();
        private final Map<Category, WeightedCounts> creditObservers
                = new HashMap<>();
        private final ChangeListener listener;

        public CategoryCounts(ChangeListener listener) {
            this.listener = listener;
        }

        /**
         * After clear, each getter finds no entry and falls back to 0.
         */
        public void clear() {
            activityObservers.clear();
            reflectedObservers.clear();
            creditObservers.clear();
        }

        @Override
        public void onChanged() {
            listener.onChanged();
        }

        public void observeActivities(Category category, ItemStore items) {
            activityObservers.put(category, new ActivityObserver(items, this));
            // Notifies as soon as the observer exists, so the listener sees the new count without
            // waiting for an item event.
            listener.onChanged();
        }

        public void observeReflected(Category category, ItemStore items) {
            reflectedObservers.put(category, new ActivityObserver(items, this));
            listener.onChanged();
        }

        /**
         * Only All gets an unweighted sum. Other categories split an item's credits across its
         * domains.
         */
        public void observeCredits(Category category, ItemStore items) {
            creditObservers.put(category,
                    new WeightedCounts(items, this, category != Category.All));
            listener.onChanged();
        }

        public float getCredits(Category category) {
            return creditObservers.containsKey(category)
                    ? creditObservers.get(category).getValue() : 0;
        }

        /**
         * Returns 0 when there are no activities, which also keeps the division from running on a
         * zero divisor. Example: 3 reflected of 4 activities give round(3 / 4 * 100) = 75.
         */
        public int getPercent(Category category) {
            // Math.round on the float size gives whole counts.
            if (getActivityCount(category) <= 0) {
                return 0;
            }
            return reflectedObservers.containsKey(category)
                    ? Math.round(((float) getReflectedCount(category)) /
                    getActivityCount(category) * 100f) : 0;
        }

        public int getActivityCount(Category category) {
            return activityObservers.containsKey(category)
                    ? Math.round(activityObservers.get(category).getValue()) : 0;
        }

        public int getReflectedCount(Category category) {
            return reflectedObservers.containsKey(category)
                    ? Math.round(reflectedObservers.get(category).getValue()) : 0;
        }

    }

    public static interface ProgressListener {
        public void onProgressChanged(ProgressTracker tracker);
    }

    private static interface ChangeListener {
        public void onChanged();
    }

    /**
     * The value is simply the size of the observed store. Each kind of item event is forwarded as
     * a bare change, with no item or index.
     */
    private static class ActivityObserver implements ItemStore.ItemListener {

        protected final ItemStore query;
        private final ChangeListener listener;

        private ActivityObserver(ItemStore query, ChangeListener listener) {
            this.query = query;
            this.listener = listener;
            // Registers in the constructor, so events are received from the moment the observer is
            // built.
            query.addListener(this);
        }

        public float getValue() {
            return query.size();
        }

        @Override
        public void onItemAdded(ReminderData item, int index) {
            listener.onChanged();
        }

        @Override
        public void onItemMoved(ReminderData item, int fromIndex, int toIndex) {
            listener.onChanged();
        }

        @Override
        public void onItemRemoved(ReminderData item, int index) {
            listener.onChanged();
        }

        @Override
        public void onItemChanged(ReminderData item, int index) {
            listener.onChanged();
        }

    }

    /**
     * Sums item credits rather than the number of items. When weighted and an item has domains,
     * its credits are divided by how many there are: 6 credits with 3 domains add 2.0. An item
     * with no domains adds its full credits.
     */
    private static class WeightedCounts extends ActivityObserver {

        private final boolean weighted;

        private WeightedCounts(ItemStore query, ChangeListener listener, boolean weight) {
            super(query, listener);
            this.weighted = weight;
        }

        @Override
        public float getValue() {
            float count = 0;
            for (int index = 0; index < query.size(); index++) {
                // The weighting is applied per item. Example: a weighted store holding an item
                // worth 6 credits with 3 domains and an item worth 4 credits with none sums 2.0 +
                // 4 = 6.0.
                count += weighted && query.getItem(index).getDomains().length != 0 ?
                        (float) query.getItem(index).getCredits() / query.getItem(index).getDomains().length :
                        query.getItem(index).getCredits();
            }
            return count;
        }

    }

    public ProgressTracker(Context context, ProgressListener listener) {

        this.listener = listener;

        categoryNames.put(Category.Knowledge, context.getString(R.string.knowledge_skills_and_performance));
        categoryNames.put(Category.Safety, context.getString(R.string.safety_and_quality));
        categoryNames.put(Category.Communication, context.getString(R.string.communication_partnership_and_teamwork));
        categoryNames.put(Category.Trust, context.getString(R.string.maintaining_trust));

        // credits and the stores are only set between onManagerReady and onManagerClosed. On close
        // everything is cleared and getTargetCredits falls back to 0.
        this.loader = new SessionStateBinder(context, new CpdManager.CpdManagerListener() {
            @Override
            public void onManagerReady(CpdManager manager) {
                credits = manager.getTargetCredits();
                refresh(manager.getActivities(), manager.getAppraisal());
            }

            @Override
            public void onManagerClosed(CpdManager manager) {
                credits = null;
                refresh(null, null);
            }
        });
    }

    /**
     * A null date leaves that side of the range open. Each bound is added as a separate rule
     * combined with AND.
     */
    private AndRule buildFilter(Date from, Date to) {

        AndRule andRule = new AndRule();
        if (from != null) {
            andRule.addRule(DateRule.after(from));
        }
        if (to != null) {
            andRule.addRule(DateRule.before(to));
        }
        return andRule;
    }

    private AndRule buildCategoryFilter(Category category, Date from, Date to) {

        AndRule andRule = buildFilter(from, to);
        // Category All has no name, so nothing is added to its filter beyond the date rules.
        String name = getCategoryName(category);
        if (name != null) {
            andRule.addRule(new TypeRule(name, Tag.TagKind.Domain));
        }
        return andRule;
    }

    /**
     * Credits use the same filter as the activity count. The two differ only in how the resulting
     * store is summed.
     */
    private Rule buildCreditsFilter(final Category category, Date from, Date to) {

        return buildCategoryFilter(category, from, to);
    }

    private Rule buildReflectedFilter(final Category category, Date from, Date to) {
        AndRule andRule = buildCategoryFilter(category, from, to);
        // The reflected store is the category store further narrowed by ExternalRule.ofTrue, so it
        // can hold at most as many items.
        andRule.addRule(ExternalRule.ofTrue());
        return andRule;
    }

    private String getCategoryName(Category category) {
        return categoryNames.get(category);
    }

    private void notifyChanged() {
        listener.onProgressChanged(this);
    }

    /**
     * Clearing first drops observers from an earlier session before new ones arrive. With no store
     * or tracker, the listener is still notified so it can show zeros.
     */
    private void refresh(ObservableStore items, AppraisalTracker tracker) {
        counts.clear();
        if (items == null || tracker == null) {
            notifyChanged();
        } else {
            loadSummaries(items, tracker);
        }
    }

    /**
     * Issues all activity queries first, then reflected, then credits. Each callback locks counts
     * while storing its observer. A category's percentage stays 0 until both its activity and its
     * reflected observer are present and the activity count is above 0.
     */
    private void loadSummaries(final ObservableStore items, final AppraisalTracker tracker) {
        synchronized (this) {
            Date from = tracker.getLastAppraisal();
            Date to = tracker.getNextAppraisal();
            Category values[] = Category.values();
            for (final Category category : values) {
                items.query(buildCategoryFilter(category, from, to), new ItemStore.Callback() {
                    @Override
                    public void onResult(ItemStore result) {
                        synchronized (counts) {
                            counts.observeActivities(category, result);
                        }
                    }
                });
            }
            for (final Category category : values) {
                items.query(buildReflectedFilter(category, from, to), new ItemStore.Callback() {
                    @Override
                    public void onResult(ItemStore result) {
                        synchronized (counts) {
                            counts.observeReflected(category, result);
                        }
                    }
                });
            }
            for (final Category category : values) {
                items.query(buildCreditsFilter(category, from, to), new ItemStore.Callback() {
                    @Override
                    public void onResult(ItemStore result) {
                        synchronized (counts) {
                            counts.observeCredits(category, result);
                        }
                    }
                });
            }
        }
    }

    public int getActivityCount(Category category) {

        return counts.getActivityCount(category);
    }

    /**
     * The percentage is rounded. For example, 1 reflected of 3 activities gives round(33.33) = 33.
     */
    public int getPercentage(Category category) {

        return counts.getPercent(category);
    }

    public int getReflectedCount(Category category) {
        return counts.getReflectedCount(category);
    }

    /**
     * Target credits come from the manager's target credits store and are 0 while no manager is open.
     */
    public int getTargetCredits() {
        return credits != null ? credits.getTargetCredits() : 0;
    }

    /**
     * Credits are returned as a float because weighted categories can hold fractions. For example,
     * 5 credits over 2 domains add 2.5 to each of those domain categories.
     */
    public float getCredits(Category category) {
        return counts.getCredits(category);
    }

    public void start() {
        loader.start();
    }

    public void stop() {
        loader.stop();
    }

}
