/*
 * Describes a stored file attachment and two callback styles for reading it: a whole byte array,
 * or either bytes or a FileInputStream, each with a failure signal.
 */
package org.solrefen.mycpd.rules.api;

import java.io.FileInputStream;
import java.util.Date;

public interface Document {

    String getName();

    void readBytes(ByteCallback callback);

    void readStream(Document.Callback callback);

    String getDescription();

    Date getModifiedDate();

    Long getSize();

    String getExtension();

    interface ByteCallback {

        void onFailed();

        void onBytes(byte[] bytes);
    }

    interface Callback {

        void onFailed();

        void onBytes(byte[] buf);

        void onStream(FileInputStream stream);

    }
}
