/*
 * Holds one activity tag with its text, date, kind and locked flag. Tags are equal when kind and
 * text match, whatever their date or lock, so a set keeps one tag per kind and text.
 */
package org.solrefen.mycpd.appraisal;

import java.util.Date;

/**
 * A tag of an activity.
 */
public class Tag implements org.solrefen.mycpd.rules.api.Tag
{
   public String text;
   public Date date;
   public TagKind type;
   public boolean locked;

   @Override
   public String getText()
   {
      return text;
   }

   @Override
   public TagKind getKind()
   {
      return type;
   }

   @Override
   public boolean isLocked()
   {
      return locked;
   }

   @Override
   public boolean equals(Object object)
   {
      if (!(object instanceof org.solrefen.mycpd.rules.api.Tag)) return false;

      org.solrefen.mycpd.rules.api.Tag other = (org.solrefen.mycpd.rules.api.Tag)object;
      // Text must not be null here. Any other tag interface type with the same kind and text also
      // counts as equal.
      return this.type == other.getKind() && this.text.equals(other.getText());
   }

   @Override
   public int hashCode()
   {
      // Built only from kind and text, as equals is, so equal tags hash alike.
      return ("Type:" + getKind().toString() + "\nText:" + getText()).hashCode();
   }
}
