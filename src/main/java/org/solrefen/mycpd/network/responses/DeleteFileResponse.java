package org.solrefen.mycpd.network.responses;

import org.solrefen.mycpd.models.FileMetadata;

/**
 * Model for a file deletion response from the server.
 */
@SuppressWarnings("unused")
public class DeleteFileResponse {
    /**
     * Filled from the server's reply to a file delete.
     */
    public FileMetadata fileMetadata;
    /**
     * Set when the server reports a conflict for the delete.
     */
    public boolean conflict;
}
