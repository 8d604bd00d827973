package de.seldelia.infoman.impl.status;

import de.seldelia.util.xml.XMLTemplateUtil;

public class StatusPageTemplateUtil extends XMLTemplateUtil {

    /**
     * Keys without a value are shown as " - ".
     */
    protected String replaceNotFoundKey(String key) {
        return " - ";
    }
}
