package org.solrefen.mycpd.network.responses;

import org.solrefen.mycpd.models.FileMetadata;

/**
 * Model for a file PUT response from the server.
 */
@SuppressWarnings("unused")
public class PutFileResponse {
    public FileMetadata fileMetadata;
    /**
     * Set when the server reports a conflict for the upload.
     */
    public boolean conflict;
}
