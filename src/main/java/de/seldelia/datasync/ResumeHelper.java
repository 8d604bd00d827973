/*
 * Resumes an HTTP download into a local file: buildRequest asks the server only for the bytes
 * beyond the file's current length, and appendContent writes the response body onto the end of
 * that same file.
 */
package de.seldelia.datasync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResumeHelper {
	
    private static final Log log = LogFactory
        .getLog(ResumeHelper.resumeHelperClass == null ? (ResumeHelper.resumeHelperClass = loadClass("de.seldelia.datasync.ResumeHelper")) : ResumeHelper.resumeHelperClass);

	static void appendContent(GetMethod method, File localFile) throws IOException {
		// Opening in append mode keeps the bytes already downloaded.
		FileOutputStream fos = new FileOutputStream(localFile,true);
		
		IOUtils.copy(method.getResponseBodyAsStream(),fos);
		fos.flush();
		fos.close();
	}

	/**
	 * For example, a 1000-byte file adds "Range: bytes=1000-" and returns true; a file that does
	 * not exist adds no header and returns false.
	 */
	static boolean buildRequest(GetMethod method, File localFile) {
		if ( localFile.exists()) {
			long fileSize = localFile.length();
			method.addRequestHeader(new Header("Range","bytes="+fileSize+"-"));
			log.trace("buildResumeRequest: existing filelength:"+fileSize);
			return true;
		} 
		return false;		 
	}

    static Class resumeHelperClass;

    static Class loadClass(String className) {
        try {
            return (Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
