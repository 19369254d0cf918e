/*
 * Models the app-update details for Android, a version code and a message reached through
 * getUpdate(). The constructor always creates a default AndroidUpdate, so getUpdate() is non-null
 * unless the field is replaced.
 */
package org.solrefen.mycpd.network.responses;

import java.io.Serializable;

/**
 * Model for the required app update information.
 */
public class RequiredUpdateResponse implements Serializable {

    private AndroidUpdate android;

    public RequiredUpdateResponse() {
        this.android = new AndroidUpdate();
    }

    public AndroidUpdate getUpdate() {
        return android;
    }

    /**
     * This is an inner class, not a static one, so every instance holds a reference to its
     * enclosing RequiredUpdateResponse.
     */
    public class AndroidUpdate implements Serializable {

        private int version_code;
        private String message;

        public AndroidUpdate(){
            // These defaults stay in place until the setters run: -99 and an empty message.
            this.version_code = -99;
            this.message = "";
        }

        public String getMessage() {
            return message;
        }

        public int getVersionCode() {
            return version_code;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setVersionCode(int version_code) {
            this.version_code = version_code;
        }
    }
}
