package org.solrefen.mycpd.models;

import java.util.List;

/**
 * The server's index of a user's files, with the storage allowance and what is used of it.
 */
public class FileIndexMetadata {
    public Long storageAllowance;
    public Long storageUsed;
    public List<FileMetadata> files;
}
