package org.solrefen.mycpd.appraisal;

import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.utils.AppUtils;

/**
 * A link of an activity: its text, URL and identifier.
 */
public class Note implements Metadata, AppUtils.Copyable<Note>
{
   /**
    * equals is not overridden, so lists find and remove a note by identity.
    */
   public String text;
   public String url;
   public String id;

   /**
    * Gets the text of the link.
    *
    * @return the text of the link
    */
   @Override
   public String getText()
   {
      return this.text;
   }

   /**
    * Sets the text of the link.
    *
    * @param text the text of the link
    */
   @Override
   public void setText(String text)
   {
      this.text = text;
   }

   /**
    * Gets the URL of the link.
    *
    * @return the URL
    */
   @Override
   public String getUrl()
   {
      return this.url;
   }

   /**
    * Sets the URL of the link.
    *
    * @param url the URL
    */
   @Override
   public void setUrl(String url)
   {
      this.url = url;
   }

   /**
    * Gets the identifier of the link.
    *
    * @return the identifier
    */
   @Override
   public String getId()
   {
      return this.id;
   }

   /**
    * Creates a copy of this link.
    *
    * @return the copied link
    */
   @Override
   public Note copy()
   {
      Note value = new Note();
      value.url = url;
      value.text = text;
      // The copy keeps the same identifier, so getId gives the same value for both.
      value.id = id;
      return value;
   }
}
