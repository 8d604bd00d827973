/*
 * Lets an HTTP download resume into a partly written file: buildRequest, called before the GET
 * runs, asks only for the bytes after the file's current length, and appendContent then appends
 * the response body to that file.
 */
package de.seldelia.datasync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.IOUtils;

public class ResumeHelper {

	static void appendContent(GetMethod method, File intermediateFile) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(intermediateFile,true);
		IOUtils.copy(method.getResponseBodyAsStream(),fos);
		
		fos.flush();
		fos.close();
	}

	static void buildRequest(GetMethod method, File intermediateFile) {
		
		if(intermediateFile.exists()){
			long length = intermediateFile.length();
			
			// A 1024-byte file gives Range: bytes=1024-; with no file no header is added and the
			// whole resource is fetched.
			method.addRequestHeader(new Header("Range","bytes="+length+"-"));
		}
	}
}
