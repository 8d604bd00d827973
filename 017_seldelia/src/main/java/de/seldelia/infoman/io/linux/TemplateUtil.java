package de.seldelia.infoman.io.linux;

import de.seldelia.infoman.io.linux.exec.ExecService;
import de.seldelia.infoman.io.util.InfomanIOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an utility class that implements some simple static methods that handle templates that
 * are used by the services.
 */
public final class TemplateUtil {

    private static final Log log =
            LogFactory.getLog(
                    TemplateUtil.templateUtilClass == null ?
                    (TemplateUtil.templateUtilClass = loadClass("de.seldelia.infoman.io.linux.TemplateUtil")) :
                        TemplateUtil.templateUtilClass);

    /**
     * Protocol prefix for file ressources
     */
    private static final String FILE_RES_PREFIX = "file://";

    /**
     * exec service that is used
     */
    private static ExecService execService = null;

    /**
     * name of the temp folder
     */
    private static final String TEMP_FOLDER = "/var/run/infoman/linuxIO/";

    /**
     * Utility class: private constructor
     */
    private TemplateUtil() {
    }

    /**
     * Creates a temp folder for storing temporary files the implementation produces. It is created in
     * <code>/var/run/infoman/linuxIO/</code>.
     * @return created temp folder for storing temporary files (never <code>null</code>)
     * @throws IOException if temp folder cannot be created
     */
    public static File createTempFolder() throws IOException {
        File folder = new File(TEMP_FOLDER);
        FileUtils.forceMkdir(folder);
        return folder;
    }

    /**
     * Writes a template content to an output stream. Templates could be stored on the file system and
     * or as ressource.
     * @param out output stream where to write the template
     * @param templateName template name file source should start with <code>file://</code>, everything else will be handled
     * as ressource name. Ressource name could be a full qualifed ressource name or a relative one
     * from <code>de.seldelia.infoman.io.linux</code> package.
     * @param params param object array for substitutions, if any parameter's are needed. If null no substitution
     * happens.
     * @throws IOException if template could not read or written to out
     */
    public static void writeTemplate(OutputStream out, String templateName, Object[] params) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("writeTemplate() templateName: '"+templateName+"'");
        }
        String template;
        if (isFileRessource(templateName)) {
            template = FileUtils.readFileToString(new File(getFilenameFromRessource(templateName)));
        } else {
            final InputStream in =
                    (TemplateUtil.templateUtilClass == null ?
                     (TemplateUtil.templateUtilClass = loadClass("de.seldelia.infoman.io.linux.TemplateUtil")) :
                       TemplateUtil.templateUtilClass).getResourceAsStream(templateName);
            try {
                template = IOUtils.toString(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
        template = MessageFormat.format(template, params);
        out.write(template.getBytes());
    }

    /**
     * Gets the filename from ressource name
     * @param resName ressource name
     * @return filename
     */
    protected static String getFilenameFromRessource(String resName) {
        return resName.substring(FILE_RES_PREFIX.length());
    }

    /**
     * Initialize the exec service that has to be used.
     * @throws Exception if it initialization fails
     */
    protected static void initExecService() throws Exception {
        if (execService == null) {
            execService = (ExecService)InfomanIOUtil.getSharedInstance().getServiceImpl("infoman.service.exec");
        }
    }

    protected static boolean isFileRessource(String resName) {
        return resName.startsWith(FILE_RES_PREFIX);
    }

    static Class templateUtilClass;

    /**
     * Loads a class.
     * @param className classname to load
     * @return loaded class
     * @throws NoClassDefFoundError if classes are not exists in the system
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
