package org.solrefen.mycpd.rules.api;

import java.io.FileInputStream;
import java.util.Date;

/**
 * An attachment whose contents are delivered through callbacks.
 */
public interface Document {

    String getName();

    void setProgressListener(ByteCallback callback);

    void setCallback(Document.Callback callback);

    String getPath();

    Date getModifiedDate();

    Long getSize();

    String getMimeType();

    interface ByteCallback {

        void onStart();

        void onBytes(byte[] bytes);
    }

    /**
     * Contents arrive either as byte buffers or as a file stream.
     */
    interface Callback {

        void onStart();

        void onBytes(byte[] buf);

        void onStream(FileInputStream stream);

    }
}
