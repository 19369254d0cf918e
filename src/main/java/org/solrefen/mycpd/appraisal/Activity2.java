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
 * entries and its notes.
 */
public class Activity2 implements ReminderEditor, AppUtils.Copyable
{
   /**
    * Shared with every copy: the copy constructor passes the same repository and store on.
    */
   private final ItemQueue<Activity2> repository;
   private final Store store;
   /**
    * Added to the entry sizes in getTimestamp; set only through setBaseTotal.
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
   public Map<String, LogEntry> entries = new HashMap<String, LogEntry>();
   public Map<String, LogEntry> otherEntries = new HashMap<String, LogEntry>();
   private List<Note> notes = new ArrayList<Note>();
   /**
    * True only on the copy that setChangeListener checked out, and cleared again by save().
    */
   private boolean saved = false;
   private String reference;
   private Reminder reminder;
   private int points;
   private String name;
   private Date date;
   private Date lastDate;
   private boolean completed;
   private boolean exempt;
   private ConflictState status;
   private String comment;
   private String location;
   private String provider;
   private boolean submitted;
   public Tag cpdType;

   public Activity2(String name, ItemQueue<Activity2> repository, Store store)
   {
      this.name = name;
      this.repository = repository;
      this.store = store;
   }

   /**
    * The maps and notes go through AppUtils.copyMap and copyList. The tag sets are new sets
    * holding the same Tag objects. Reminder and cpdType are shared. saved is not copied, so a copy
    * starts unsaved.
    */
   private Activity2(Activity2 source)
   {
      this(source.name, source.repository, source.store);
      baseTotal = source.baseTotal;
      reference = source.reference;
      date = source.date;
      lastDate = source.lastDate;
      completed = source.completed;
      exempt = source.exempt;
      status = source.status;
      comment = source.comment;
      location = source.location;
      provider = source.provider;
      submitted = source.submitted;
      reminder = source.reminder;
      points = source.points;
      cpdType = source.cpdType;
      this.entries = AppUtils.copyMap(source.entries);
      this.otherEntries = AppUtils.copyMap(source.otherEntries);
      notes = AppUtils.copyList(source.notes);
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
      // Null tags are skipped, because getTagNames passes a cpdType that may be null.
      List<String> remove2 = new ArrayList<String>();
      for (org.solrefen.mycpd.rules.api.Tag tag : remove)
      {
         if (tag != null)
             remove2.add(tag.getText());
      }
      // This changes the caller's list in place, and every occurrence of each text goes. For
      // example, values [b, a, c, a] with a tag of text "a" leave [b, c].
      values.removeAll(remove2);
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
   public int getCount()
   {
      return points;
   }

   @Override
   public long getTimestamp()
   {
      // For example, baseTotal 100 and entries of sizes 20 and 5 give 125.
      return baseTotal + sumEntryValues();
   }

   /**
    * Sums the attachment values and rule values for this activity, and
    * returns the total.
    *
    * @return the sum of all attachment and rule values
    */
   public long sumEntryValues()
   {
      // getSize returns a Long. A null size from an entry's handler throws NullPointerException
      // when it is unboxed here.
      long total = 0;
      for (Document entry : getAttachments())
      {
         total += entry.getSize();
      }
      for (Document entry : getRules())
      {
         total += entry.getSize();
      }
      return total;
   }

   @Override
   public Object copy()
   {
      return this.copy2();
   }

   /**
    * Adds a new note with a random identifier.
    *
    * @param title the title of the note
    * @param note  the body of the note
    * @return the added note
    */
   @Override
   public Metadata addMetadata(String title, String note)
   {
      Note entry = new Note();
      entry.title = title;
      // A fresh identifier is made on each call, so two notes with the same title and body still
      // differ.
      entry.uuid = UUID.randomUUID().toString();
      entry.body = note;
      this.notes.add(entry);
      return entry;
   }

   public Activity2 copy2()
   {
      return new Activity2(this);
   }

   @Override
   public void setPriority(int priority)
   {
      this.points = priority;
   }

   public void setBaseTotal(long carry)
   {
      this.baseTotal = carry;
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
   public void addCallback(String action, final AttachmentListener listener)
   {
      store.handleText(this, action, listener);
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
   public void setDateWithNote(final Date d, String removed, SaveListener listener)
   {
      final Activity2 reminder = this;
      final Store store = this.store;

      // The date field is not changed here; what happens with d is left to the store.
      store.handleDated(reminder, d, removed, listener);
   }

   /**
    * Sets the conflict state of this activity.
    *
    * @param state the conflict state
    */
   public void setStatus(ConflictState state)
   {
      this.status = state;
   }

   /**
    * Saves a copy of this activity in the background, then hands the copy
    * to the listener.
    *
    * @param listener the listener that receives the saved copy
    */
   @Override
   public void setChangeListener(final ChangeListener listener)
   {
      // The snapshot is taken on the calling thread before the task starts. Later field
      // assignments on this activity do not reach the copy the listener receives.
      final Activity2 reminder = this.copy2();
      final ItemQueue repository = this.repository;
      new ParallelTask<Void, Void, Void>(){
         @Override
         protected Void doInBackground(Void... data)
         {
            repository.checkout(reminder);
            // This runs only after checkout returns, so the copy stays unsaved if checkout throws.
            reminder.saved = true;
            return null;
         }

         @Override
         protected void onPostExecute(Void result)
         {
            super.onPostExecute(result);
            // The listener gets the checked-out copy, not this activity.
            listener.onChanged(reminder);
         }
      }.executeCompat();
   }

   /**
    * Sets the value of the entry for the given document, if there is one.
    *
    * @param doc the document naming the entry
    * @param key the new value of the entry
    */
   @Override
   public void addAttachment(Document doc, String key)
   {
      // A document with no matching entry is ignored without error.
      LogEntry entry = getEntry(doc.getName());
      if (entry != null)
          entry.value = key;
   }

   @Override
   public void addAttachmentRule(Document av, final DeleteListener listener)
   {
      final Activity2 reminder = this;
      // This is null when no entry has the document's name, and is passed on to the store as null.
      final LogEntry entry = getEntry(av.getName());

      store.handleEntry(reminder, entry, listener);
   }

   /**
    * Removes the given note.
    *
    * @param note the note to remove
    */
   @Override
   public void setMetadata(Metadata note)
   {
      // Note does not override equals, so this removes the first reference to this same instance
      // only.
      this.notes.remove(note);
   }

   @Override
   public void setChangeListener(EditorChangeListener listener)
   {
      this.store.handleEvent(this, listener);
   }

   @Override
   public void setObserver(final DuplicateListener callback)
   {
      // save() runs only on onCreated, before the caller is told. onFailed passes straight
      // through.
      this.store.handleCallback(this, new DuplicateListener(){
         @Override
         public void onFailed()
         {
             callback.onFailed();
         }

         @Override
         public void onCreated(ReminderEditor s)
         {
             Activity2.this.save();
             callback.onCreated(s);
         }
      });
   }

   @Override
   public void setAttachment(final ProgressListener callback)
   {
      // save() runs before the caller's onStart, so the activity is already released when the
      // caller starts.
      this.store.handleAction(this, new ProgressListener(){
         @Override
         public void onStart()
         {
             Activity2.this.save();
             callback.onStart();
         }

         @Override
         public void onDone()
         {
             callback.onDone();
         }
      });
   }

   @Override
   public void setSyncListener(final ItemEditorListener callback)
   {
      // As in setAttachment, the activity is saved before the caller's onStart.
      this.store.handleRefresh(this, new ItemEditorListener(){
         @Override
         public void onStart()
         {
             Activity2.this.save();
             callback.onStart();
         }

         @Override
         public void onDone()
         {
             callback.onDone();
         }
      });
   }

   /**
    * Removes the given domain tag.
    *
    * @param value the domain tag to remove
    */
   @Override
   public void addTag(org.solrefen.mycpd.rules.api.Tag value)
   {
      // Any Tag of the same kind and text is removed, not only this instance.
      this.domains.remove(value);
   }

   /**
    * Adds the given entry, keyed by its name.
    *
    * @param tag the entry to add
    */
   public void addEntry(LogEntry tag)
   {
      this.entries.put(tag.getName(), tag);
   }

   /**
    * Adds a note to this activity.
    *
    * @param note the note to add
    */
   public void addNote(Note note)
   {
      notes.add(note);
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
    * Sets the completed flag.
    *
    * @param value the new completed flag
    */
   @Override
   public void setFlag(boolean value)
   {
      this.completed = value;
   }

   /**
    * Adds a domain tag for each of the given names.
    *
    * @param types the domain names
    */
   @Override
   public void setTagNames(String[] types)
   {
      // A null array throws NullPointerException. Names that give equal tags are kept once.
      for (String name : types)
      {
         Tag type = store.createType(name, Tag.TagKind.Domain);
         this.domains.add(type);
      }
   }

   /**
    * Sets the reference returned by {@link #getSubject()}.
    *
    * @param objectives the new reference
    */
   @Override
   public void removeTag(String objectives)
   {
      this.reference = objectives;
   }

   @Override
   public void removeCallback(String action, final AttachmentListener listener)
   {
      store.handleTextReverse(this, action, listener);
   }

   /**
    * Adds an objective tag for each of the given names.
    *
    * @param objectives the objective names
    */
   @Override
   public void removeTagNames(String[] objectives)
   {
      for (String name : objectives)
      {
         Tag type = store.createType(name, Tag.TagKind.Objective);
         this.objectives.add(type);
      }
   }

   /**
    * Sets the value of the other entry for the given document, if there is
    * one.
    *
    * @param name   the document naming the other entry
    * @param action the new value of the other entry
    */
   @Override
   public void removeAttachment(Document name, String action)
   {
      LogEntry entry = getOtherEntry(name.getName());
      if (entry != null)
          entry.value = action;
   }

   @Override
   public void removeAttachmentRule(Document name, final DeleteListener listener)
   {
      final Activity2 reminder = this;
      final LogEntry entry = getOtherEntry(name.getName());

      store.handleEntryReverse(reminder, entry, listener);
   }

   @Override
   public void removeSyncListener(final ItemEditorListener callback)
   {
      // As in setSyncListener, the activity is saved before the caller's onStart.
      this.store.handleRefreshReverse(this, new ItemEditorListener(){
         @Override
         public void onStart()
         {
             Activity2.this.save();
             callback.onStart();
         }

         @Override
         public void onDone()
         {
             callback.onDone();
         }
      });
   }

   /**
    * Removes the given objective tag.
    *
    * @param value the objective tag to remove
    */
   @Override
   public void removeTagObject(org.solrefen.mycpd.rules.api.Tag value)
   {
      this.objectives.remove(value);
   }

   /**
    * Removes the given entry.
    *
    * @param tag the entry to remove
    */
   public void removeEntry(LogEntry tag)
   {
      this.entries.remove(tag.getName());
   }

   /**
    * Sets the exempt flag.
    *
    * @param value the new exempt flag
    */
   public void setExempt(boolean value)
   {
      this.exempt = value;
   }

   /**
    * Adds a custom tag for each of the given names.
    *
    * @param customs the custom names
    */
   @Override
   public void setTagNamesList(String[] customs)
   {
      for (String name : customs)
      {
         Tag type = store.createType(name, Tag.TagKind.Custom);
         this.customs.add(type);
      }
   }

   /**
    * Indicates whether this activity is a saved copy.
    *
    * @return true if the activity is saved, otherwise false
    */
   @Override
   public boolean isSaved()
   {
      return this.saved;
   }

   /**
    * Releases this activity in the repository and clears the saved flag.
    */
   @Override
   public void save()
   {
      // The repository release comes before the flag is cleared, so isSaved() stays true until
      // release returns.
      this.repository.release(this);
      this.saved = false;
   }

   /**
    * Sets the text returned by {@link #getNotes()}.
    *
    * @param place the new text
    */
   @Override
   public void setTitle(String place)
   {
      this.comment = place;
   }

   @Override
   public void addSyncListener(final ItemEditorListener callback)
   {
      // As in setSyncListener, the activity is saved before the caller's onStart.
      this.store.handleRefreshAlt(this, new ItemEditorListener(){
         @Override
         public void onStart()
         {
             Activity2.this.save();
             callback.onStart();
         }

         @Override
         public void onDone()
         {
             callback.onDone();
         }
      });
   }

   /**
    * Removes the given custom tag.
    *
    * @param value the custom tag to remove
    */
   @Override
   public void setTag(org.solrefen.mycpd.rules.api.Tag value)
   {
      this.customs.remove(value);
   }

   /**
    * Adds the given other entry, keyed by its name.
    *
    * @param tag the other entry to add
    */
   public void addOtherEntry(LogEntry tag)
   {
      this.otherEntries.put(tag.getName(), tag);
   }

   /**
    * Sets the submitted flag.
    *
    * @param value the new submitted flag
    */
   public void setSubmitted(boolean value)
   {
      this.submitted = value;
   }

   /**
    * Marks this activity as submitted.
    */
   @Override
   public void discard()
   {
      this.submitted = true;
   }

   /**
    * Sets the text returned by {@link #getLocation()}.
    *
    * @param description the new text
    */
   @Override
   public void setDescription(String description)
   {
      this.location = description;
   }

   /**
    * Sets the text returned by {@link #getDescription()}.
    *
    * @param location the new text
    */
   @Override
   public void setLocation(String location)
   {
      this.provider = location;
   }

   /**
    * Removes the given other entry.
    *
    * @param tag the other entry to remove
    */
   public void removeOtherEntry(LogEntry tag)
   {
      this.otherEntries.remove(tag.getName());
   }

   /**
    * Gets the submitted flag.
    *
    * @return true if this activity is submitted
    */
   @Override
   public boolean isActive()
   {
      return this.submitted;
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
   public void setSubject(String type)
   {
      this.cpdType = type == null ? null : store.createType(type, Tag.TagKind.CPDType);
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
   public String getTitle()
   {
      return this.name;
   }

   /**
    * Gets the entry with the given name, or null if there is none.
    *
    * @param name the name of the entry
    * @return the entry if found
    */
   public LogEntry getEntry(String name)
   {
      return this.entries.get(name);
   }

   /**
    * Gets the reference set by {@link #removeTag(String)}.
    *
    * @return the reference
    */
   @Override
   public String getSubject()
   {
      return this.reference;
   }

   /**
    * Gets the other entry with the given name, or null if there is none.
    *
    * @param name the name of the other entry
    * @return the other entry if found
    */
   public LogEntry getOtherEntry(String name)
   {
      return this.otherEntries.get(name);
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
    * Gets the completed flag.
    *
    * @return the completed flag
    */
   @Override
   public boolean isDone()
   {
      return this.completed;
   }

   /**
    * Gets the exempt flag.
    *
    * @return the exempt flag
    */
   @Override
   public boolean isEnabled()
   {
      return this.exempt;
   }

   /**
    * Gets the conflict state of this activity.
    *
    * @return the conflict state
    */
   @Override
   public ConflictState getConflictState()
   {
      return this.status;
   }

   /**
    * Gets all entries of this activity.
    *
    * @return the entries
    */
   @Override
   public Document[] getAttachments()
   {
      // A new array on each call, in HashMap order, which is unspecified.
      return this.entries.values().toArray(new Document[this.entries.size()]);
   }

   /**
    * Gets all other entries of this activity.
    *
    * @return the other entries
    */
   @Override
   public Document[] getRules()
   {
      return this.otherEntries.values().toArray(new Document[this.otherEntries.size()]);
   }

   /**
    * Gets the notes of this activity.
    *
    * @return the notes
    */
   @Override
   public Metadata[] getMetadata()
   {
      List<Note> c = this.notes;
      // The array is new, but the Note objects in it are the ones this activity holds.
      return c.toArray(new Metadata[c.size()]);
   }

   /**
    * Gets the text set by {@link #setTitle(String)}.
    *
    * @return the text
    */
   @Override
   public String getNotes()
   {
      return this.comment;
   }

   /**
    * Gets the text set by {@link #setDescription(String)}.
    *
    * @return the text
    */
   @Override
   public String getLocation()
   {
      return this.location;
   }

   /**
    * Gets the text set by {@link #setLocation(String)}.
    *
    * @return the text
    */
   @Override
   public String getDescription()
   {
      return this.provider;
   }

   /**
    * Gets the CPD type tag of the activity.
    *
    * @return the CPD type tag, or null
    */
   @Override
   public org.solrefen.mycpd.rules.api.Tag getPrimaryTag()
   {
      return this.cpdType;
   }

   /**
    * Gets the sorted CPD type names other than the current one.
    *
    * @return the CPD type names
    */
   @Override
   public String[] getTagNames()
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
   public org.solrefen.mycpd.rules.api.Tag[] getOtherTags()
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
   public String[] getOtherTagNames()
   {
      List<String> lst = store.listNames(Tag.TagKind.Domain, this);
      // This uses the string form of the same list order as getOtherTags, so both lists read in
      // one order.
      return sortedNames(lst, this.getOtherTags(), AppUtils.stringListOrderComparator);
   }

   /**
    * Gets the sorted objective tags of the activity.
    *
    * @return the objective tags
    */
   @Override
   public org.solrefen.mycpd.rules.api.Tag[] getExtraTags()
   {
      return sortedTypes(this.objectives, AppUtils.byNameComparator);
   }

   /**
    * Gets the sorted objective names not yet used by the activity.
    *
    * @return the objective names
    */
   @Override
   public String[] getExtraTagNames()
   {
      List<String> lst = store.listNames(Tag.TagKind.Objective, this);
      return sortedNames(lst, this.getExtraTags(), AppUtils.caseInsensitiveOrder);
   }

   /**
    * Gets the sorted custom tags of the activity.
    *
    * @return the custom tags
    */
   @Override
   public org.solrefen.mycpd.rules.api.Tag[] getLinkedTags()
   {
      return sortedTypes(this.customs, AppUtils.byNameComparator);
   }

   /**
    * Gets the sorted custom names not yet used by the activity.
    *
    * @return the custom names
    */
   @Override
   public String[] getLinkedTagNames()
   {
      List<String> lst = store.listNames(Tag.TagKind.Custom, this);
      return sortedNames(lst, this.getLinkedTags(), AppUtils.caseInsensitiveOrder);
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

      public Tag createType(String name, Tag.TagKind tagKind);

      public void handleRefreshAlt(Activity2 context, ItemEditorListener listener);

      public void handleRefreshReverse(Activity2 context, ItemEditorListener listener);

      public void handleEntryReverse(Activity2 context, LogEntry entry, DeleteListener listener);

      public void handleTextReverse(Activity2 context, String action, AttachmentListener listener);

      public void handleEntry(Activity2 context, LogEntry entry, DeleteListener listener);

      public void handleRefresh(Activity2 context, ItemEditorListener listener);

      public void handleAction(Activity2 context, ProgressListener listener);

      public void handleCallback(Activity2 context, DuplicateListener listener);

      public void handleEvent(Activity2 context, EditorChangeListener listener);

      public void handleText(Activity2 context, String action, AttachmentListener listener);

      public void handleDated(Activity2 context, Date collection, String note, SaveListener callback);
   }
}
