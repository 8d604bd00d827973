package de.seldelia.infoman.io.linux;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class TemplateUtil {
    private static final Log log = LogFactory.getLog(TemplateUtil.class);
    private static final String FILE_RES_PREFIX = "file://";
    private static ExecService execService;
    private static final String TEMP_FOLDER = "/var/run/infoman/linuxIO/";
    
    private TemplateUtil() { };
    
    /**
     * Finds <code>key</code> to replace in <code>line</code> and replaces it with <code>replace</code> content.
     * <code>key<code> must be on the form ${&lt;name&gt;}, e. g. ${ROUTE_LOG_FILE}
     * Example: replaceKey(new StringBuffer("/var/run/${ROUTE_LOG_FILE}"), new Properties(ROUTE_LOG_FILE=routes.log)); 
     * @param line
     * @param replace Hash map of key/replacement
     * @param start Search start index (0 indexed)
     */
    public static void findReplaceKey(final StringBuffer line, final Properties replace, int start) {
        // Search is again a method intended for recursion ...
        int index = line.indexOf("${", start);
        if (index != -1) {
            int indexOfKeyEnd = line.indexOf("}", index);
            // Searched key starts with "${" and ends with "}"
            String key = line.substring(index + 2, indexOfKeyEnd);
            if (replace.containsKey(key)) {
                String keyChange = replace.getProperty(key);                
                // Replace key with its content
                line.replace(index, indexOfKeyEnd + 1, keyChange);
                // Search for further key expressions
                findReplaceKey(line, replace, start);
            } else {
                // Try to find new key after the previous index
                start = indexOfKeyEnd + 1;
                findReplaceKey(line, replace, start);
            }
        }
    }
    
    /**
     * @return Temporary folder
     * @throws <code>IOException</code> if the temporary folder could not be created
     */
    public static File createTempFolder() throws IOException {
        File folder = new File(TEMP_FOLDER);
        FileUtils.forceMkdir(folder);
        return folder;
    }
    
    /**
     * Not exactly simple template, see <code>findReplaceKey</code>
     * @param template
     * @param replace
     * @param out
     * @throws java.io.IOException
     */
    public static void fill(final Reader template, final Properties replace, final Writer out) throws IOException {
        try {
            LineIterator it = IOUtils.lineIterator(template);
            while (it.hasNext()) {
                StringBuffer line = new StringBuffer(it.nextLine());
                int start = 0;
                findReplaceKey(line, replace, start);
                out.write(line.toString());
                out.write("\n");
            }
        } finally { 
            out.flush();
            IOUtils.closeQuietly(template);
        }
    }

    /**
     * @param templateName File resource (file://&lt;fileName&gt;) or class path resource
     * @return True iff the template can be found
     */
    public static boolean isTemplateExist(final String templateName) throws IOException {
        if (isFileRessource(templateName)) {
            File file = new File(getFilenameFromRessource(templateName));
            return file.exists();
        } else {
            InputStream in = TemplateUtil.class.getResourceAsStream(templateName);
            return (in != null);
        }
    }
    
    /**
     * Formats the template <code>templateName</code> with <code>params</code> and writes it to <code>out</code>.
     * @param templateName File resource (file://&lt;fileName&gt;) or class path resource
     */
    public static void writeTemplate(final OutputStream out, final String templateName, 
            final Object[] params) throws IOException {
        
        if (log.isTraceEnabled()) {
            log.trace(new StringBuffer().append("writeTemplate() templateName: '").append(templateName).append("'").toString());
        }
        String template;
        if (isFileRessource(templateName)) {
            template = FileUtils.readFileToString(new File(getFilenameFromRessource(templateName)));
        } else {
            InputStream in = TemplateUtil.class.getResourceAsStream(templateName);
            try {
                template = IOUtils.toString(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        
        template = MessageFormat.format(template, params);
        out.write(template.getBytes());
    }
    
    /** @return Filename for <code>resName</code> url */
    protected static String getFilenameFromRessource(final String resName) {
        return resName.substring(FILE_RES_PREFIX.length());
    }

    /** 
     * Initialize ExecService
     * @throws Exception if exec service can't be located
     */
    protected static void initExecService() throws Exception {
        if (execService == null) {
            execService = (ExecService) InfomanIOUtil.getSharedInstance().getServiceImpl(
                "infoman.service.exec");
        }
    }
   
    /**
     * @param resName 
     * @return True if <code>resName</code> is on the form file://&lt;fileName&gt;
     */
    protected static boolean isFileRessource(final String resName) {
        return resName.startsWith(FILE_RES_PREFIX);
    }

}
