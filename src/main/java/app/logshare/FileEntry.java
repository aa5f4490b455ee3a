package app.logshare;

import java.io.File;

/**
 * A file and the name it is stored under.
 */
public final class FileEntry {
    public final File file;
    /**
     * Name the file is stored under; neither field is checked for null.
     */
    public final String name;

    public FileEntry(File file, String name) {
        this.file = file;
        this.name = name;
    }
}
