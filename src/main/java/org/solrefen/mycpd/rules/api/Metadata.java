package org.solrefen.mycpd.rules.api;

/**
 * A link of an activity. The text and URL can be edited; the id is read-only through this interface.
 */
public interface Metadata {

    String getText();

    void setText(String text);

    String getUrl();

    void setUrl(String url);

    String getId();



}
