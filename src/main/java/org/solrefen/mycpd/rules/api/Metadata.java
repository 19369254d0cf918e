package org.solrefen.mycpd.rules.api;

/**
 * The title and note can be edited; the URL is read-only through this interface.
 */
public interface Metadata {

    String getTitle();

    void setTitle(String title);

    String getNote();

    void setNote(String note);

    String getUrl();



}
