package org.solrefen.mycpd.models;

import java.util.Date;

/**
 * One file's state on the server, as sent in the file index and in reply to an upload or delete.
 */
public class FileMetadata {
    public String name;
    public Long version;
    public Boolean deleted;
    public Date lastModified;
    public Long size;
}
