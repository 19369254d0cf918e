/*
 * Builds and parses attachment and activity file names of the form base_id_type.extension and
 * base.activity. The constructor splits once at the last dot and then splits the rest on
 * underscores, and the getters only read the parts this produces.
 */
package org.solrefen.mycpd.appraisal;

public class FileName {

    public static enum FileType {
        VoiceMemo("voice-memo"),
        Image("image");

        private final String value;

        private FileType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    String fileName;
    String extension;
    String[] parts;

    /**
     * Example: "notes_42_image.jpg" gives extension "jpg" and parts notes, 42, image. With no dot,
     * parts is empty and extension stays null, so each check returns false and each getter returns
     * null.
     */
    public FileName(String fileName) {
        this.fileName = fileName;
        int sep = fileName.lastIndexOf(".");

        String parts[];
        if (sep >= 0) {
            extension = fileName.substring(sep + 1);
            String base = fileName.substring(0, sep);
            parts = base.split("_");
        } else {
            parts = new String[0];
        }
        this.parts = parts;
    }

    public static String getHiddenFileName() {

        return "hidden.json";
    }

    public static String getActivityFileName(String baseName) {

        return baseName + ".activity";
    }

    public static String buildFileName(
            String baseName, String id, FileType fileType, String extension) {

        // The constructor only reads this back as a typed file when neither baseName nor id
        // contains an underscore, because any extra underscore adds a part.
        return baseName + "_" + id + "_" + fileType.toString() + "." + extension;
    }

    public static String voiceMemoPattern(String baseName) {

        // The ".*" between underscores stands for any id, and the escaped dot matches the literal
        // extension separator. baseName is inserted into the regular expression unchanged.
        return baseName + "_.*_" + FileType.VoiceMemo.toString() + "\\..*";
    }

    public static String imagePattern(String baseName) {
        return baseName + "_.*_" + FileType.Image.toString() + "\\..*";
    }

    public static String baseNameOf(String fileName) {

        FileName file = new FileName(fileName);
        return file.getBaseName();
    }

    public static String idOf(String fileName) {

        FileName file = new FileName(fileName);
        return file.getId();
    }

    public boolean isActivity() {

        return "activity".equals(extension);
    }

    public boolean isHiddenFile() {

        return "hidden.json".equals(fileName);
    }

    public boolean hasFileType() {

        // Exactly three parts are needed: "a_b_image.png" passes, but "a_b_c_image.png" has four
        // parts and fails.
        return parts.length == 3 && (parts[2].equals(FileType.VoiceMemo.toString()) ||
                parts[2].equals(FileType.Image.toString()));
    }

    public String getBaseName() {

        // "notes.activity" splits into the single part notes, so the base name is "notes".
        return isActivity() || hasFileType() ? parts[0] : null;
    }

    public String getId() {
        return hasFileType() ? parts[1] : null;
    }

}
