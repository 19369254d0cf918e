package org.solrefen.mycpd.appraisal;

import java.util.Date;

import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.utils.AppUtils;

/**
 * An entry of an activity whose size and date come from its
 * {@link EntryHandler}.
 */
public class LogEntry implements Document, AppUtils.Copyable
{
   /**
    * key and value may differ: getName returns key, while getPath returns value.
    */
   public final FileName.FileType source;
   public String value;
   public final String key;
   public final String name;
   public String detail;
   public final EntryHandler handler;

   /**
    * Creates a log entry.
    *
    * @param key     the value kept in {@link #name}
    * @param name    the name of the log entry
    * @param handler the handler for this entry
    * @param source  the source type of this entry
    */
   public LogEntry(String key, String name, EntryHandler handler, FileName.FileType source)
   {
      // The key argument ends up in name and the name argument in key, so getName returns the name
      // argument.
      this.key = name;
      this.name = key;
      this.handler = handler;
      this.source = source;
   }

   @Override
   public Object copy()
   {
      return this.copy3();
   }

   /**
    * Gets the name of the log entry.
    *
    * @return the name of the log entry
    */
   @Override
   public String getName()
   {
      return this.key;
   }

   @Override
   public void setProgressListener(ByteCallback listener)
   {
      this.handler.applyAction(this, listener);
   }

   @Override
   public void setCallback(final Callback listener)
   {
      this.handler.applyChange(this, listener);
   }

   /**
    * Gets the value of the entry.
    *
    * @return the value
    */
   @Override
   public String getPath()
   {
      return this.value;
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
      return this.handler.getValue(this);
   }

   /**
    * Makes a copy of this log entry.
    *
    * @return the copied log entry
    */
   public LogEntry copy3()
   {
      // Fields are passed in the same crossed order as the constructor expects, so the copy ends
      // with the same key and name. The handler is shared.
      LogEntry value = new LogEntry(this.name, this.key, this.handler, this.source);
      value.value = this.value;
      value.detail = this.detail;
      return value;
   }

   /**
    * Gets the detail text of the entry.
    *
    * @return the detail text
    */
   @Override
   public String getMimeType()
   {
      return detail;
   }

   /**
    * Supplies the size and date of entries and handles their listeners.
    */
   public interface EntryHandler
   {
      public Long getValue(LogEntry sender);

      public void applyAction(LogEntry sender, ByteCallback listener);

      public void applyChange(LogEntry sender, Document.Callback listener);

      public Date getDate(LogEntry sender);
   }
}
