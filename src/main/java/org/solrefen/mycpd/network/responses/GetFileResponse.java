package org.solrefen.mycpd.network.responses;

import org.solrefen.mycpd.models.FileMetadata;

/**
 * Model for a file GET response from the server.
 */
@SuppressWarnings("unused")
public class GetFileResponse {
    /**
     * Metadata of the requested file.
     */
    public FileMetadata fileMetadata;
    /**
     * Raw bytes of the file content.
     */
    public byte[] data;
    public boolean conflict;
}
