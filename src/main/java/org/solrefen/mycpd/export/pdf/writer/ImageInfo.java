/*
 * Holds an image's size and name, set once in the constructor and read through getters.
 */
package org.solrefen.mycpd.export.pdf.writer;

public class ImageInfo {

    String name;
    long size;

    public ImageInfo(long size, String name) {
        this.size = size;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
