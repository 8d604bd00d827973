package de.seldelia.infoman.io.linux.file;

import de.seldelia.infoman.io.linux.NativeInitUtil;
import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.util.lang.NotResetableBoolean;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * helper class for create and read symbolic links.<br>
 * Use native library or, as fallback, external process (ln, readlink) to create or read symbolic links. 
 */
public final class SymbolicLinkUtil {
   
   private static final Log log = LogFactory.getLog(SymbolicLinkUtil.class);

   static {
      if (NativeInitUtil.isTargetPlatform()) {
         NativeInitUtil.loadLibraries();
      }
      else {
         log.warn("native libraries not loaded");
      }
   }
   
   protected SymbolicLinkUtil() {
   }
   
   /**
    * helper functions for create symbolic link with target.
    * @param link name and path of symbolic link
    * @param target target file
    * @return true if target of link changed, else false
    * @throws IOException if creation is interrupted
    */
   public static boolean create(final File link, final File target) throws IOException {
      if (log.isTraceEnabled()) {
         log.trace("create()");
      }
      
      // create URLs of link and target
      final String linkUrl = link.getAbsolutePath();
      final String targetUrl = target.getAbsolutePath();
      
      NotResetableBoolean modified = new NotResetableBoolean();
      if (isSymbolicLink(link)) {
         final File existingLink = readlink(link);
         // check if link already exists with same target
         if (existingLink.getAbsolutePath().equals(target.getAbsolutePath())) {
            // is the same file --> do nothing
            if (log.isTraceEnabled()) {
               log.trace("create() link file already exists, already pointing to target file, nothing to do!");
            }
            return false;
         }
         // delete link
         if (log.isTraceEnabled()) {
            log.trace("create() symbolic link file already exists, trying to delete it " + link.getAbsolutePath());
         }
         modified.setValue(FileUtils.deleteQuietly(link));
      }
      else if (link.exists()) {
         // delete file if already exists and is no symbolic link
         if (log.isTraceEnabled()) {
            log.trace("create() link file already exists, trying to delete it " + link.getAbsolutePath());
         }
         modified.setValue(FileUtils.deleteQuietly(link));
      }
        
      // create symbolic link
      try {
         createSymLinkNative(linkUrl, targetUrl);
         modified.setValue(true);
      } catch (LinkageError ex) {
         log.error("create(..) runs during create native symbolic link into LinkageError", ex);
         /*
       * LinkageError but lets try to call process
         */
         try {
            // use system process for symbolic link
            createSymLinkExtProcess(linkUrl, targetUrl);
            modified.setValue(true);
         }
         catch (Exception e) {
            log.error("create(..) runs during create symbolic link into", e);
            throw new IOException(ex.getMessage());
         }
      }
      if (log.isTraceEnabled()) {
         log.trace("Symbolic link created: " + link.getName() + " -> " + target.getName());
      }
      return modified.isValue();
   }
   
   /**
    * check if file is symbolic link 
    * @param file file to check if symbolic link
    * @return true if symbolic link
    */
   public static boolean isSymbolicLink(final File file) {
      try {
         readlink(file);
         return true;
      } catch (IOException ex) {
         return false;
      }
   }
   
   /**
    * read link target file.
    * @param symlink symbolic link file
    * @return target of symbolic link
    * @throws IOException if symbolic link is broken or not a symbolic link at all
    */
   public static File readlink(final File symlink) throws IOException {
      
      String targetPath = null;
      try {
         targetPath = readLinkNative(symlink.getAbsolutePath());
      } catch (LinkageError ex) {
         log.error("native readLink runs into LinkageError:", ex);
      /*
       * LinkageError but lets try to call process
       */
         targetPath = null;
         try {
            // use system process for symbolic link
            targetPath = readLinkExtProcess(symlink);
         }
         catch (Exception e) {
            log.error("readlink extProcess runs into", e);
            throw new IOException(ex.getMessage());
         }
      }
      if (log.isTraceEnabled()) {
         log.trace("readlink() " + symlink.getName() + " -> " + targetPath);
      }
      return( new File(targetPath));
   }
   
   /**
    * call ln process to create new symbolic link on target system.
    * 
    * @param link URL of link to create
    * @param target target URL of link file (which exists)
    * @return trimmed standard output of the ln process
    * @throws IOException if creation was unsuccessful
    */
   protected static String createSymLinkExtProcess(final String link, final String target) throws IOException {
      
      if (link == null || target == null) {
         throw new IllegalArgumentException("parameters cannot be null");
      }
      
      try {
         ExecService exec = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
         final ExecService.Response response = exec.executeResponse(new String[] {
            "ln", "-s", target, link
         });
         if (response.getExitCode() != 0) {
            throw new IOException(response.getErr());
         }
         return response.getStd().trim();
       } catch (IOException ex) {
          throw ex;
       }
       catch (Exception ex) {
         throw new IOException(ex);
       }
   }
   
   /**
    * use native code to create new symbolic link.
    * @param link URL of link to create
    * @param target URL of link file (which exists)
    * @throws IOException if the symbolic link cannot be created
    */
   protected static native void createSymLinkNative(final String link, final String target) throws IOException;
   
   /**
    * use readlink external process to read target of symbolic link.
    * 
    * @param link link of file with could be a symbolic link
    * @return target of link
    * @throws IOException if file is not a symbolic link
    */
   protected static String readLinkExtProcess(final File link) throws IOException {
         
      if (link == null) {
         throw new IllegalArgumentException("parameter cannot be null");
      }
      
      try {
         ExecService exec = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
         final ExecService.Response response = exec.executeResponse(new String[] {
            "readlink", link.getAbsolutePath()
         });
         if (response.getExitCode() != 0) {
            throw new IOException(response.getErr().trim());
         }
         return response.getStd().trim();
       } catch (IOException ex) {
          throw ex;
       }
       catch (Exception ex) {
         throw new IOException(ex);
       }
   }
   
   /**
    * call native C-Code to read symbolic link.
    * @param path path of symbolic link
    * @return target of symbolic link
    * @throws IOException call throws exception, if file is not a symbolic link
    */
   protected static native String readLinkNative(final String path) throws IOException;
}
