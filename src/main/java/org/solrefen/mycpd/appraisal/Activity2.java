package org.solrefen.mycpd.appraisal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.storage.file.ItemQueue;
import org.solrefen.mycpd.async.ParallelTask;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.utils.AppUtils;

/**
 * A CPD activity with its type, domain, objective and custom tags, its
 * voice memos, images and links.
 */
public class Activity2 implements ReminderEditor, AppUtils.Copyable<Activity2>
{
   /**
    * Shared with every copy: the copy constructor passes the same repository and store on.
    */
   private final ItemQueue<Activity2> repository;
   private final Store store;
   /**
    * Added to the entry sizes in getSize; set only through setBaseTotal.
    */
   private long baseTotal;
   /**
    * Tag equality is by kind and text, so these sets keep one tag per text of each kind.
    */
   public Set<Tag> domains = new HashSet<Tag>();
   public Set<Tag> objectives = new HashSet<Tag>();
   public Set<Tag> customs = new HashSet<Tag>();
   /**
    * Keyed by LogEntry.getName(); an entry with a name already present replaces the earlier one.
    */
   public Map<String, LogEntry> voiceMemos = new HashMap<String, LogEntry>();
   public Map<String, LogEntry> images = new HashMap<String, LogEntry>();
   private List<Note> links = new ArrayList<Note>();
   /**
    * True only on the copy that edit checked out, and cleared again by release().
    */
   private boolean checkedOut = false;
   private String title;
   private Reminder reminder;
   private int credits;
   private String name;
   private Date date;
   private Date lastDate;
   private boolean flagged;
   private boolean deleted;
   private ConflictState conflictState;
   private String learned;
   private String steps;
   private String effects;
   private boolean neverRemind;
   public Tag cpdType;

   public Activity2(String name, ItemQueue<Activity2> repository, Store store)
   {
      this.name = name;
      this.repository = repository;
      this.store = store;
   }

   /**
    * The maps and links go through AppUtils.copyMap and copyList. The tag sets are new sets
    * holding the same Tag objects. Reminder and cpdType are shared. checkedOut is not copied, so a
    * copy starts not checked out.
    */
   private Activity2(Activity2 source)
   {
      this(source.name, source.repository, source.store);
      baseTotal = source.baseTotal;
      title = source.title;
      date = source.date;
      lastDate = source.lastDate;
      flagged = source.flagged;
      deleted = source.deleted;
      conflictState = source.conflictState;
      learned = source.learned;
      steps = source.steps;
      effects = source.effects;
      neverRemind = source.neverRemind;
      reminder = source.reminder;
      credits = source.credits;
      cpdType = source.cpdType;
      this.voiceMemos = AppUtils.copyMap(source.voiceMemos);
      this.images = AppUtils.copyMap(source.images);
      links = AppUtils.copyList(source.links);
      domains = new HashSet<Tag>(source.domains);
      objectives = new HashSet<Tag>(source.objectives);
      customs = new HashSet<Tag>(source.customs);
   }

   /**
    * Removes the texts of the given tags from the list, sorts what is left
    * and returns it as an array.
    */
   private static String[] sortedNames(List<String> values, org.solrefen.mycpd.rules.api.Tag[] remove, Comparator<String> comparator)
   {
      // Null tags are skipped, because getCpdTypeNames passes a cpdType that may be null.
      List<String> removedTexts = new ArrayList<String>();
      for (org.solrefen.mycpd.rules.api.Tag tag : remove)
      {
         if (tag != null)
             removedTexts.add(tag.getText());
      }
      // This changes the caller's list in place, and every occurrence of each text goes. For
      // example, values [b, a, c, a] with a tag of text "a" leave [b, c].
      values.removeAll(removedTexts);
      Collections.sort(values, comparator);
      // An empty list gives an empty array.
      return values.toArray(new String[values.size()]);
   }

   private static org.solrefen.mycpd.rules.api.Tag[] sortedTypes(Collection<Tag> values, Comparator<org.solrefen.mycpd.rules.api.Tag> comparator)
   {
      // The sort works on this list, so the caller's set is left untouched.
      List<Tag> lst = new ArrayList<Tag>();
      lst.addAll(values);
      Collections.sort(lst, comparator);
      return lst.toArray(new org.solrefen.mycpd.rules.api.Tag[lst.size()]);
   }

   @Override
   public org.solrefen.mycpd.rules.api.Tag[] getTags()
   {
      // The CPD type is added first, but the name sort decides the final order.
      List<Tag> lst = new ArrayList<Tag>();
      Tag tag = this.cpdType;
      if (tag != null) lst.add(tag);
      lst.addAll(this.domains);
      lst.addAll(this.objectives);
      lst.addAll(this.customs);
      return sortedTypes(lst, AppUtils.byNameComparator);
   }

   @Override
   public int getCredits()
   {
      return credits;
   }

   @Override
   public long getSize()
   {
      // For example, baseTotal 100 and entries of sizes 20 and 5 give 125.
      return baseTotal + sumEntryValues();
   }

   /**
    * Sums the sizes of the voice memos and images of this activity, and
    * returns the total.
    *
    * @return the sum of all voice memo and image sizes
    */
   public long sumEntryValues()
   {
      // getSize returns a Long. A null size from an entry's handler throws NullPointerException
      // when it is unboxed here.
      long total = 0;
      for (Document entry : getVoiceMemos())
      {
         total += entry.getSize();
      }
      for (Document entry : getImages())
      {
         total += entry.getSize();
      }
      return total;
   }

   /**
    * Adds a new link with a random identifier.
    *
    * @param text the text of the link
    * @param url  the URL of the link
    * @return the added link
    */
   @Override
   public Metadata addLink(String text, String url)
   {
      Note entry = new Note();
      entry.text = text;
      // A fresh identifier is made on each call, so two links with the same text and URL still
      // differ.
      entry.id = UUID.randomUUID().toString();
      entry.url = url;
      this.links.add(entry);
      return entry;
   }

   @Override
   public Activity2 copy()
   {
      return new Activity2(this);
   }

   @Override
   public void setCredits(int credits)
   {
      this.credits = credits;
   }

   public void setBaseTotal(long baseTotal)
   {
      this.baseTotal = baseTotal;
   }

   /**
    * Sets the name of the CPD activity.
    *
    * @param name the name of the activity
    */
   public void setName(String name)
   {
      this.name = name;
   }

   @Override
   public void addVoiceMemo(String path, final AttachmentListener listener)
   {
      store.importVoiceMemo(this, path, listener);
   }

   /**
    * Sets the date of the CPD activity.
    *
    * @param date the date of the activity
    */
   @Override
   public void setDate(Date date)
   {
      this.date = date;
   }

   @Override
   public void addReminder(final Date date, String message, SaveListener listener)
   {
      // The activity's date field is not changed here; the store sets the reminder for date.
      store.addReminder(this, date, message, listener);
   }

   /**
    * Sets the conflict state of this activity.
    *
    * @param state the conflict state
    */
   public void setConflictState(ConflictState state)
   {
      this.conflictState = state;
   }

   /**
    * Checks out a copy of this activity in the background, then hands the copy
    * to the listener.
    *
    * @param listener the listener that receives the checked-out copy
    */
   @Override
   public void edit(final ChangeListener listener)
   {
      // The snapshot is taken on the calling thread before the task starts. Later field
      // assignments on this activity do not reach the copy the listener receives.
      final Activity2 copy = this.copy();
      final ItemQueue repository = this.repository;
      new ParallelTask<Void, Void, Void>(){
         @Override
         protected Void doInBackground(Void... data)
         {
            repository.checkout(copy);
            // This runs only after checkout returns, so the copy stays unmarked if checkout throws.
            copy.checkedOut = true;
            return null;
         }

         @Override
         protected void onPostExecute(Void result)
         {
            super.onPostExecute(result);
            // The listener gets the checked-out copy, not this activity.
            listener.onEdit(copy);
         }
      }.executeCompat();
   }

   /**
    * Sets the description of the voice memo for the given document, if there is one.
    *
    * @param doc         the document naming the voice memo
    * @param description the new description
    */
   @Override
   public void setVoiceMemoDescription(Document doc, String description)
   {
      // A document with no matching entry is ignored without error.
      LogEntry entry = getVoiceMemo(doc.getName());
      if (entry != null)
          entry.description = description;
   }

   @Override
   public void removeVoiceMemo(Document doc, final DeleteListener listener)
   {
      // This is null when no entry has the document's name, and is passed on to the store as null.
      final LogEntry entry = getVoiceMemo(doc.getName());

      store.deleteVoiceMemo(this, entry, listener);
   }

   /**
    * Removes the given link.
    *
    * @param link the link to remove
    */
   @Override
   public void removeLink(Metadata link)
   {
      // Note does not override equals, so this removes the first reference to this same instance
      // only.
      this.links.remove(link);
   }

   @Override
   public void removeReminder(EditorChangeListener listener)
   {
      this.store.removeReminder(this, listener);
   }

   @Override
   public void duplicate(final DuplicateListener callback)
   {
      // release() runs only on onCreated, before the caller is told. onFailed passes straight
      // through.
      this.store.duplicate(this, new DuplicateListener(){
         @Override
         public void onFailed()
         {
             callback.onFailed();
         }

         @Override
         public void onCreated(ReminderEditor s)
         {
             Activity2.this.release();
             callback.onCreated(s);
         }
      });
   }

   @Override
   public void delete(final ProgressListener callback)
   {
      // release() runs before the caller's onSuccess, so the activity is already released when
      // the caller is told.
      this.store.delete(this, new ProgressListener(){
         @Override
         public void onSuccess()
         {
             Activity2.this.release();
             callback.onSuccess();
         }

         @Override
         public void onFailure()
         {
             callback.onFailure();
         }
      });
   }

   @Override
   public void save(final ItemEditorListener callback)
   {
      // As in delete, the activity is released before the caller's onSuccess.
      this.store.save(this, new ItemEditorListener(){
         @Override
         public void onSuccess()
         {
             Activity2.this.release();
             callback.onSuccess();
         }

         @Override
         public void onFailure()
         {
             callback.onFailure();
         }
      });
   }

   /**
    * Removes the given domain tag.
    *
    * @param value the domain tag to remove
    */
   @Override
   public void removeDomain(org.solrefen.mycpd.rules.api.Tag value)
   {
      // Any Tag of the same kind and text is removed, not only this instance.
      this.domains.remove(value);
   }

   /**
    * Adds the given voice memo, keyed by its name.
    *
    * @param entry the voice memo to add
    */
   public void addVoiceMemoEntry(LogEntry entry)
   {
      this.voiceMemos.put(entry.getName(), entry);
   }

   /**
    * Adds a link to this activity.
    *
    * @param link the link to add
    */
   public void addLink(Note link)
   {
      links.add(link);
   }

   /**
    * Sets the reminder of this activity.
    *
    * @param reminder the reminder to set
    */
   public void setReminder(Reminder reminder)
   {
      this.reminder = reminder;
   }

   /**
    * Sets the flagged state.
    *
    * @param value the new flagged state
    */
   @Override
   public void setFlagged(boolean value)
   {
      this.flagged = value;
   }

   /**
    * Adds a domain tag for each of the given names.
    *
    * @param types the domain names
    */
   @Override
   public void addDomains(String[] types)
   {
      // A null array throws NullPointerException. Names that give equal tags are kept once.
      for (String name : types)
      {
         Tag type = store.createTag(name, Tag.TagKind.Domain);
         this.domains.add(type);
      }
   }

   /**
    * Sets the title returned by {@link #getTitle()}.
    *
    * @param title the new title
    */
   @Override
   public void setTitle(String title)
   {
      this.title = title;
   }

   @Override
   public void addImage(String path, final AttachmentListener listener)
   {
      store.importImage(this, path, listener);
   }

   /**
    * Adds an objective tag for each of the given names.
    *
    * @param objectives the objective names
    */
   @Override
   public void addObjectives(String[] objectives)
   {
      for (String name : objectives)
      {
         Tag type = store.createTag(name, Tag.TagKind.Objective);
         this.objectives.add(type);
      }
   }

   /**
    * Sets the description of the image for the given document, if there is
    * one.
    *
    * @param doc         the document naming the image
    * @param description the new description
    */
   @Override
   public void setImageDescription(Document doc, String description)
   {
      LogEntry entry = getImage(doc.getName());
      if (entry != null)
          entry.description = description;
   }

   @Override
   public void removeImage(Document doc, final DeleteListener listener)
   {
      final LogEntry entry = getImage(doc.getName());

      store.deleteImage(this, entry, listener);
   }

   @Override
   public void revert(final ItemEditorListener callback)
   {
      // As in save, the activity is released before the caller's onSuccess.
      this.store.revert(this, new ItemEditorListener(){
         @Override
         public void onSuccess()
         {
             Activity2.this.release();
             callback.onSuccess();
         }

         @Override
         public void onFailure()
         {
             callback.onFailure();
         }
      });
   }

   /**
    * Removes the given objective tag.
    *
    * @param value the objective tag to remove
    */
   @Override
   public void removeObjective(org.solrefen.mycpd.rules.api.Tag value)
   {
      this.objectives.remove(value);
   }

   /**
    * Removes the given voice memo.
    *
    * @param entry the voice memo to remove
    */
   public void removeVoiceMemoEntry(LogEntry entry)
   {
      this.voiceMemos.remove(entry.getName());
   }

   /**
    * Sets the deleted flag: the activity has no stored file.
    *
    * @param value the new deleted flag
    */
   public void setDeleted(boolean value)
   {
      this.deleted = value;
   }

   /**
    * Adds a custom tag for each of the given names.
    *
    * @param customs the custom names
    */
   @Override
   public void addCustomTags(String[] customs)
   {
      for (String name : customs)
      {
         Tag type = store.createTag(name, Tag.TagKind.Custom);
         this.customs.add(type);
      }
   }

   /**
    * Indicates whether this activity is a checked-out copy.
    *
    * @return true if the activity is checked out, otherwise false
    */
   @Override
   public boolean isCheckedOut()
   {
      return this.checkedOut;
   }

   /**
    * Releases this activity in the repository and clears the checked-out flag.
    */
   @Override
   public void release()
   {
      // The repository release comes before the flag is cleared, so isCheckedOut() stays true
      // until release returns.
      this.repository.release(this);
      this.checkedOut = false;
   }

   /**
    * Sets the text returned by {@link #getLearned()}.
    *
    * @param text the new text
    */
   @Override
   public void setLearned(String text)
   {
      this.learned = text;
   }

   @Override
   public void saveOverRemote(final ItemEditorListener callback)
   {
      // As in save, the activity is released before the caller's onSuccess.
      this.store.saveOverRemote(this, new ItemEditorListener(){
         @Override
         public void onSuccess()
         {
             Activity2.this.release();
             callback.onSuccess();
         }

         @Override
         public void onFailure()
         {
             callback.onFailure();
         }
      });
   }

   /**
    * Removes the given custom tag.
    *
    * @param value the custom tag to remove
    */
   @Override
   public void removeCustomTag(org.solrefen.mycpd.rules.api.Tag value)
   {
      this.customs.remove(value);
   }

   /**
    * Adds the given image, keyed by its name.
    *
    * @param entry the image to add
    */
   public void addImageEntry(LogEntry entry)
   {
      this.images.put(entry.getName(), entry);
   }

   /**
    * Sets the never-remind flag.
    *
    * @param value the new never-remind flag
    */
   public void setNeverRemind(boolean value)
   {
      this.neverRemind = value;
   }

   /**
    * Marks this activity as one that needs no reminder.
    */
   @Override
   public void neverRemind()
   {
      this.neverRemind = true;
   }

   /**
    * Sets the text returned by {@link #getSteps()}.
    *
    * @param text the new text
    */
   @Override
   public void setSteps(String text)
   {
      this.steps = text;
   }

   /**
    * Sets the text returned by {@link #getEffects()}.
    *
    * @param text the new text
    */
   @Override
   public void setEffects(String text)
   {
      this.effects = text;
   }

   /**
    * Removes the given image.
    *
    * @param entry the image to remove
    */
   public void removeImageEntry(LogEntry entry)
   {
      this.images.remove(entry.getName());
   }

   /**
    * Gets the never-remind flag.
    *
    * @return true if this activity needs no reminder
    */
   @Override
   public boolean isNeverRemind()
   {
      return this.neverRemind;
   }

   /**
    * Gets the reminder of this activity.
    *
    * @return the reminder, or null
    */
   @Override
   public Reminder getReminder()
   {
      return reminder;
   }

   /**
    * Sets the CPD type tag, or clears it when the given name is null.
    *
    * @param type the CPD type name
    */
   @Override
   public void setCpdType(String type)
   {
      this.cpdType = type == null ? null : store.createTag(type, Tag.TagKind.CPDType);
   }

   /**
    * Gets the name of the CPD activity.
    *
    * @return the name of the activity
    */
   public String getName()
   {
      return this.name;
   }

   /**
    * The activity's id, which is its name.
    */
   @Override
   public String getId()
   {
      return this.name;
   }

   /**
    * Gets the voice memo with the given name, or null if there is none.
    *
    * @param name the name of the voice memo
    * @return the voice memo if found
    */
   public LogEntry getVoiceMemo(String name)
   {
      return this.voiceMemos.get(name);
   }

   /**
    * Gets the title set by {@link #setTitle(String)}.
    *
    * @return the title
    */
   @Override
   public String getTitle()
   {
      return this.title;
   }

   /**
    * Gets the image with the given name, or null if there is none.
    *
    * @param name the name of the image
    * @return the image if found
    */
   public LogEntry getImage(String name)
   {
      return this.images.get(name);
   }

   /**
    * Gets the CPD activity date.
    *
    * @return the date of the activity
    */
   @Override
   public Date getDate()
   {
      return date;
   }

   /**
    * Gets the flagged state.
    *
    * @return the flagged state
    */
   @Override
   public boolean isFlagged()
   {
      return this.flagged;
   }

   /**
    * Gets the deleted flag.
    *
    * @return the deleted flag
    */
   @Override
   public boolean isDeleted()
   {
      return this.deleted;
   }

   /**
    * Gets the conflict state of this activity.
    *
    * @return the conflict state
    */
   @Override
   public ConflictState getConflictState()
   {
      return this.conflictState;
   }

   /**
    * Gets all voice memos of this activity.
    *
    * @return the voice memos
    */
   @Override
   public Document[] getVoiceMemos()
   {
      // A new array on each call, in HashMap order, which is unspecified.
      return this.voiceMemos.values().toArray(new Document[this.voiceMemos.size()]);
   }

   /**
    * Gets all images of this activity.
    *
    * @return the images
    */
   @Override
   public Document[] getImages()
   {
      return this.images.values().toArray(new Document[this.images.size()]);
   }

   /**
    * Gets the links of this activity.
    *
    * @return the links
    */
   @Override
   public Metadata[] getLinks()
   {
      List<Note> c = this.links;
      // The array is new, but the Note objects in it are the ones this activity holds.
      return c.toArray(new Metadata[c.size()]);
   }

   /**
    * Gets the text set by {@link #setLearned(String)}.
    *
    * @return the text
    */
   @Override
   public String getLearned()
   {
      return this.learned;
   }

   /**
    * Gets the text set by {@link #setSteps(String)}.
    *
    * @return the text
    */
   @Override
   public String getSteps()
   {
      return this.steps;
   }

   /**
    * Gets the text set by {@link #setEffects(String)}.
    *
    * @return the text
    */
   @Override
   public String getEffects()
   {
      return this.effects;
   }

   /**
    * Gets the CPD type tag of the activity.
    *
    * @return the CPD type tag, or null
    */
   @Override
   public org.solrefen.mycpd.rules.api.Tag getCpdType()
   {
      return this.cpdType;
   }

   /**
    * Gets the sorted CPD type names other than the current one.
    *
    * @return the CPD type names
    */
   @Override
   public String[] getCpdTypeNames()
   {
      List<String> lst = store.listNames(Tag.TagKind.CPDType, this);
      // cpdType may be null; sortedNames skips it, and then nothing is removed.
      return sortedNames(lst, new org.solrefen.mycpd.rules.api.Tag[]{this.cpdType}, AppUtils.caseInsensitiveOrder);
   }

   /**
    * Gets the sorted domain tags of the activity.
    *
    * @return the domain tags
    */
   @Override
   public org.solrefen.mycpd.rules.api.Tag[] getDomains()
   {
      // Domains are ordered by list order, while objectives and customs are ordered by name.
      return sortedTypes(this.domains, AppUtils.byListOrderComparator);
   }

   /**
    * Gets the sorted domain names not yet used by the activity.
    *
    * @return the domain names
    */
   @Override
   public String[] getDomainNames()
   {
      List<String> lst = store.listNames(Tag.TagKind.Domain, this);
      // This uses the string form of the same list order as getDomains, so both lists read in
      // one order.
      return sortedNames(lst, this.getDomains(), AppUtils.stringListOrderComparator);
   }

   /**
    * Gets the sorted objective tags of the activity.
    *
    * @return the objective tags
    */
   @Override
   public org.solrefen.mycpd.rules.api.Tag[] getObjectives()
   {
      return sortedTypes(this.objectives, AppUtils.byNameComparator);
   }

   /**
    * Gets the sorted objective names not yet used by the activity.
    *
    * @return the objective names
    */
   @Override
   public String[] getObjectiveNames()
   {
      List<String> lst = store.listNames(Tag.TagKind.Objective, this);
      return sortedNames(lst, this.getObjectives(), AppUtils.caseInsensitiveOrder);
   }

   /**
    * Gets the sorted custom tags of the activity.
    *
    * @return the custom tags
    */
   @Override
   public org.solrefen.mycpd.rules.api.Tag[] getCustomTags()
   {
      return sortedTypes(this.customs, AppUtils.byNameComparator);
   }

   /**
    * Gets the sorted custom names not yet used by the activity.
    *
    * @return the custom names
    */
   @Override
   public String[] getCustomTagNames()
   {
      List<String> lst = store.listNames(Tag.TagKind.Custom, this);
      return sortedNames(lst, this.getCustomTags(), AppUtils.caseInsensitiveOrder);
   }

   /**
    * Operations that an activity hands over to its store.
    */
   public interface Store
   {
      /**
       * The returned list is sorted and has items removed in place by sortedNames, so it must be
       * modifiable.
       */
      public List<String> listNames(Tag.TagKind type, Activity2 rem);

      public Tag createTag(String name, Tag.TagKind tagKind);

      public void saveOverRemote(Activity2 context, ItemEditorListener listener);

      public void revert(Activity2 context, ItemEditorListener listener);

      public void deleteImage(Activity2 context, LogEntry entry, DeleteListener listener);

      public void importImage(Activity2 context, String path, AttachmentListener listener);

      public void deleteVoiceMemo(Activity2 context, LogEntry entry, DeleteListener listener);

      public void save(Activity2 context, ItemEditorListener listener);

      public void delete(Activity2 context, ProgressListener listener);

      public void duplicate(Activity2 context, DuplicateListener listener);

      public void removeReminder(Activity2 context, EditorChangeListener listener);

      public void importVoiceMemo(Activity2 context, String path, AttachmentListener listener);

      public void addReminder(Activity2 context, Date date, String message, SaveListener callback);
   }
}
