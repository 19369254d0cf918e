/*
 * Wraps the tag string that Logger attaches to every Android log call, and compares tags by value.
 */
package com.calnenix.dc.settings;

/**
 * 
 * Holds the tag used when writing data to the log.
 */
public class LogTag {
    private String tag;

    public LogTag() {
        // Every no-argument instance gets this same fixed tag, so such instances compare equal to
        // each other.
        tag = "acmestats";
    }

    public LogTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        final LogTag other = (LogTag) obj;

        // A null tag equals only another null tag, and this branch avoids calling equals on null.
        if (this.tag == null) {
            if (other.tag != null) {
                return false;
            }
        } else if (!this.tag.equals(other.tag)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + (this.tag == null ? 0 : this.tag.hashCode());

        return result;
    }
}
