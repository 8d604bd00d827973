package de.seldelia.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * I/O helper class
 */
public final class LazyIOUtil {
    /**
     * Lazy file update.
     * <p/>
     * File will be writen only if new content differs from old content
     *
     * @param oldContent where content is to updated
     * @param newContent representing the new content
     * @param out        destination output stream (will not be closed automatically)
     */
    public static boolean writeIfNecessary(byte[] oldContent, byte[] newContent, OutputStream out) throws IOException {
        if ((oldContent == null) || (!Arrays.equals(oldContent, newContent))) {
            out.write(newContent);

            return true;
        }

        return false;
    }

    /**
     * Lazy file update.
     * <p/>
     * File will be writen only if new content differs from old content
     *
     * @param fileToUpdate where content is to updated
     * @param newContent   representing the new content
     */
    public static boolean writeIfNecessary(File fileToUpdate, byte[] newContent) throws IOException {
        byte[] oldContent = null;

        if (fileToUpdate.exists()) {
            oldContent = FileUtils.readFileToByteArray(fileToUpdate);
        }

        if ((oldContent == null) || (!Arrays.equals(oldContent, newContent))) {
            OutputStream out = new FileOutputStream(fileToUpdate);

            out.write(newContent);
            out.close();

            return true;
        }

        return false;
    }
}
