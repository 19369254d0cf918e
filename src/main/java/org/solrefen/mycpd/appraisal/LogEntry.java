package org.solrefen.mycpd.appraisal;

import java.util.Date;

import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.utils.AppUtils;

/**
 * An entry of an activity whose size and date come from its
 * {@link EntryHandler}.
 */
public class LogEntry implements Document, AppUtils.Copyable<LogEntry>
{
   /**
    * getName returns the id of the entry's file, and getDescription returns the description.
    */
   public final FileName.FileType type;
   public String description;
   public final String fileId;
   public final String activityId;
   public String extension;
   public final EntryHandler handler;

   /**
    * Creates a log entry.
    *
    * @param activityId the id of the activity the entry belongs to
    * @param fileId     the id of the entry's file
    * @param handler    the handler for this entry
    * @param type       the type of this entry
    */
   public LogEntry(String activityId, String fileId, EntryHandler handler, FileName.FileType type)
   {
      this.fileId = fileId;
      this.activityId = activityId;
      this.handler = handler;
      this.type = type;
   }

   /**
    * Gets the id of the entry's file.
    *
    * @return the file id
    */
   @Override
   public String getName()
   {
      return this.fileId;
   }

   @Override
   public void readBytes(ByteCallback listener)
   {
      this.handler.readBytes(this, listener);
   }

   @Override
   public void readStream(final Callback listener)
   {
      this.handler.readStream(this, listener);
   }

   /**
    * Gets the description of the entry.
    *
    * @return the description
    */
   @Override
   public String getDescription()
   {
      return this.description;
   }

   /**
    * Gets the date of the entry from its handler.
    *
    * @return the date
    */
   @Override
   public Date getModifiedDate()
   {
      // Asked of the handler on each call, not cached.
      return this.handler.getDate(this);
   }

   /**
    * Gets the size of the entry from its handler.
    *
    * @return the size
    */
   @Override
   public Long getSize()
   {
      // Asked of the handler on each call. Activity2 unboxes this when summing sizes.
      return this.handler.getSize(this);
   }

   /**
    * Makes a copy of this log entry.
    *
    * @return the copied log entry
    */
   @Override
   public LogEntry copy()
   {
      // The handler is shared.
      LogEntry value = new LogEntry(this.activityId, this.fileId, this.handler, this.type);
      value.description = this.description;
      value.extension = this.extension;
      return value;
   }

   /**
    * Gets the file extension of the entry.
    *
    * @return the extension
    */
   @Override
   public String getExtension()
   {
      return extension;
   }

   /**
    * Supplies the size and date of entries and handles their listeners.
    */
   public interface EntryHandler
   {
      public Long getSize(LogEntry sender);

      public void readBytes(LogEntry sender, ByteCallback listener);

      public void readStream(LogEntry sender, Document.Callback listener);

      public Date getDate(LogEntry sender);
   }
}
