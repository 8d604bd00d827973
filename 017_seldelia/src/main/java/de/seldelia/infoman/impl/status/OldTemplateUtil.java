/*
 * Static helpers, with no instances, for filling a MessageFormat pattern and for reading a
 * classpath resource into a byte array.
 */
package de.seldelia.infoman.impl.status;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class OldTemplateUtil {

    /**
     * Logging
     */
    private static final Log log = LogFactory.getLog(OldTemplateUtil.oldTemplateUtilClass == null ?
                                                     (OldTemplateUtil.oldTemplateUtilClass = loadClass("de.seldelia.infoman.impl.status.OldTemplateUtil")):OldTemplateUtil.oldTemplateUtilClass);


    private OldTemplateUtil() {

    }

    /**
     * Fills the template with the parameters using MessageFormat.
     *
     * @param template String
     * @param params Object[]
     * @return String the filled template, empty if formatting fails
     */
    public static String fillTemplate(String template, Object[] params) {

        log.trace("fillTemplate()");

        String result = "";

        // The parameter dump is only built when trace logging is on; each value is followed by a
        // comma, including the last.
        if (log.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();

            for (int i=0; i < params.length; i++) {
                buffer.append(params[i]);
                buffer.append(',');
            }

            log.trace(new StringBuffer().append("fillTemplate() template: ").append(template).append(" params: ").append(buffer.toString()).toString());
        }

        // Any formatting failure, for example a pattern with an unmatched brace, is logged and the
        // method returns the empty string it started with instead of throwing.
        try {
            result = MessageFormat.format(template, params);
            if (log.isTraceEnabled()) {
                log.trace(new StringBuffer().append("fillTemplate() - done result: ").append(result).toString());
            }
        } catch (Exception e) {
           log.error("fillTemplate() runs into:", e);
        }

        return result;
    }


    /**
     * Reads a ressource from the classpath.
     *
     * @param ressourceName String ressource filename
     * @return byte[] content of the ressource
     * @throws IOException ressource cannot be read or ressource not found
     */
    public static byte[] readRessource(String ressourceName) throws IOException {
        // Blank names are rejected as well as null ones, since the name is trimmed before the
        // comparison.
        if (ressourceName == null || ressourceName.trim().equals("")) {
            throw new IllegalArgumentException("parameter ressourceName cannot be null or empty");
        }
        // Class.getResourceAsStream resolves names without a leading slash relative to this
        // class's package, and names with a leading slash from the classpath root.
        InputStream is = (oldTemplateUtilClass == null ? (oldTemplateUtilClass = loadClass("de.seldelia.infoman.impl.status.OldTemplateUtil")):oldTemplateUtilClass).getResourceAsStream(ressourceName);

        if (is == null) {
            throw new FileNotFoundException(new StringBuffer().append("ressource not found. ressource: '").append(ressourceName).append("'").toString());
        }
        // The stream is closed in the finally block whether or not the read succeeds; any error
        // while closing is ignored.
        try {
            return IOUtils.toByteArray(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }




    static Class oldTemplateUtilClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
