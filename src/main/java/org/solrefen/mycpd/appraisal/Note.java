package org.solrefen.mycpd.appraisal;

import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.utils.AppUtils;

/**
 * A titled note of an activity.
 */
public class Note implements Metadata, AppUtils.Copyable
{
   /**
    * equals is not overridden, so lists find and remove a note by identity.
    */
   public String title;
   public String body;
   public String uuid;

   @Override
   public Object copy()
   {
      return this.copy4();
   }

   /**
    * Gets the title of the note.
    *
    * @return the title of the note
    */
   @Override
   public String getTitle()
   {
      return this.title;
   }

   /**
    * Sets the title of the note.
    *
    * @param title the title of the note
    */
   @Override
   public void setTitle(String title)
   {
      this.title = title;
   }

   /**
    * Gets the body of the note.
    *
    * @return the note body
    */
   @Override
   public String getNote()
   {
      return this.body;
   }

   /**
    * Sets the body of the note.
    *
    * @param note the note body
    */
   @Override
   public void setNote(String note)
   {
      this.body = note;
   }

   /**
    * Gets the identifier of the note.
    *
    * @return the identifier
    */
   @Override
   public String getUrl()
   {
      return this.uuid;
   }

   /**
    * Creates a copy of this note.
    *
    * @return the copied note
    */
   public Note copy4()
   {
      Note value = new Note();
      value.body = body;
      value.title = title;
      // The copy keeps the same identifier, so getUrl gives the same value for both.
      value.uuid = uuid;
      return value;
   }
}
