package de.seldelia.infoman.impl.status;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Template utility to load templates from classpath and fill the values.
 * 
 *
 */
public final class TemplateUtil {

    /** logger for this class */
    private static final Log log = LogFactory.getLog(TemplateUtil.class);
    
    /**
     * default constructor.
     */
    private TemplateUtil() {
        super();
    }

    /**
     * fill an template with the given params.
     * 
     * @param template
     *            the template to fill.
     * @param params
     *            the params to use for the values.
     * 
     * @return the filled template.
     */
    public static String fillTemplate(final String template, final Object[] params) {
        log.trace("fillTemplate()");
        String result = "";
        if (log.isTraceEnabled()) {
            final StringBuffer buffer = new StringBuffer();
            for (int index = 0; index < params.length; index++) {
                buffer.append(params[index]);
                buffer.append(',');
            }
            log.trace("fillTemplate() template: " + template + " params: " + buffer.toString());
        }
        try {
            result = MessageFormat.format(template, params);
            if (log.isTraceEnabled()) {
                log.trace("fillTemplate() - done result: " + result);
            }
        } catch (Exception e) {
            log.error("fillTemplate() runs into:", e);
        }
        return result;
    }

    /**
     * @param ressourceName
     *            the ressource name
     * @return the content of the file in a byte[]
     * @throws IOException
     *             if the template can not be loaded
     */
    public static byte[] readRessource(final String ressourceName) throws IOException {

        if (ressourceName == null || ressourceName.trim().equals("")) {
            throw new IllegalArgumentException("parameter ressourceName cannot be null or empty");
        }

        final InputStream is = TemplateUtil.class.getResourceAsStream(ressourceName);
        if (is == null) {
            throw new FileNotFoundException("ressource not found. ressource: '" + ressourceName + "'");
        } else {
            try {
                return IOUtils.toByteArray(is);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

    }

}
