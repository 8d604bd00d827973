/*
 * Writes bytes only when they differ from the current content, so an unchanged target is left
 * untouched; each method returns whether it wrote.
 */
package de.seldelia.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public final class LazyIOUtil {

  public static boolean writeIfNecessary(byte[] oldContent, byte[] newContent, OutputStream out)
      throws IOException {
    if (oldContent != null && Arrays.equals(oldContent, newContent)) {
      // no change
      return false;
    }
    out.write(newContent);
    return true;
  }

  /**
   * Reads the whole existing file to compare, so a missing file counts as changed and gets
   * created; parent directories are made first.
   */
  public static boolean writeIfNecessary(File fileToUpdate, byte[] newContent) throws IOException {
    byte[] oldContent = null;
    if (fileToUpdate.exists()) {
      oldContent = FileUtils.readFileToByteArray(fileToUpdate);
    }
    if (oldContent != null && Arrays.equals(oldContent, newContent)) {
      // no change
      return false;
    }
    FileUtils.forceMkdir(fileToUpdate.getAbsoluteFile().getParentFile());
    OutputStream out = new FileOutputStream(fileToUpdate);
    out.write(newContent);
    out.close();
    return true;
  }
}
