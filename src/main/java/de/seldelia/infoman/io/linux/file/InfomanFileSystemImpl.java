/*
 * Gives a FileSystem subclass whose access check and permission change are native methods, backed
 * by native code rather than Java. A static initializer runs once, when the class is initialized:
 * on the target platform it loads the native libraries and then runs the native setup, and
 * elsewhere it only logs a warning. A native method can run only after a library that provides it
 * has been loaded.
 */
package de.seldelia.infoman.io.linux.file;

import de.seldelia.infoman.io.linux.NativeInitUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Package-private, so only code in this package can create or name it directly; it inherits the
 * FileSystem contract it overrides.
 */
class InfomanFileSystemImpl extends FileSystem {

   /**
    * Shared by all instances; its only use is the warning when the native libraries are skipped.
    */
   private static final Log log = LogFactory.getLog(InfomanFileSystemImpl.class);
   
   /**
    * if executed in target target environment load and initialize native libraries.
    */
   static {
      // The platform check decides once, for the whole class, whether any native code is set up.
      if (NativeInitUtil.isTargetPlatform()) {
         NativeInitUtil.loadLibraries();
         // Must follow loadLibraries, because nativeInit is itself native and cannot run until the
         // library that provides it is loaded.
         nativeInit();
      }
      else {
         log.warn("native libraries not loaded");
      }
   }
   
   /**
    * @inheritDoc
    */
   @Override
   public String canonicalize(final String path) throws IOException {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   /**
    * Both arguments go unchanged to native code, which alone computes the boolean answer.
    */
   public native boolean checkAccess(final File f, final int access);
   
   public int compare(final File f0, final File f1) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public boolean createDirectory(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public boolean createFileExclusively(final String pathname) throws IOException {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public boolean delete(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public String fromURIPath(final String path) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public int getBooleanAttributes(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public String getDefaultParent() {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public long getLastModifiedTime(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public long getLength(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public char getPathSeparator() {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public char getSeparator() {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public long getSpace(final File f, final int t) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public int hashCode(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public boolean isAbsolute(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public String[] list(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public File[] listRoots() {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public String normalize(final String path) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public int prefixLength(final String path) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public boolean rename(final File f0, final File f1) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public String resolve(final String parent, final String child) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public String resolve(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   public boolean setLastModifiedTime(final File f, final long time) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   /**
    * All four arguments go unchanged to native code, whose boolean result is returned as is.
    */
   public native boolean setPermission(final File f, final int access, boolean enable, boolean owneronly);
   
   public boolean setReadOnly(final File f) {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   
   /**
    * Its only caller is the static initializer, so it runs at most once each time this class is
    * loaded and initialized.
    */
   private static native void nativeInit();
}
