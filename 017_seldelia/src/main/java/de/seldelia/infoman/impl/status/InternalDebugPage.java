/*
 * Renders a debug page listing every blackboard item. init loads the page template and a per-item
 * template. Each fillMap call fills the item template once per blackboard entry, sorted by key,
 * and joins the results into one value that is inserted without encoding.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.Main;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Page shows the Blackboard only.
 */
public class InternalDebugPage extends AbstractStatusPage implements StatusPageFactory {

    /**
     * Logging
     */
    private static final Log log = LogFactory.getLog(InternalDebugPage.internalDebugPageClass == null ?
                                                     (InternalDebugPage.internalDebugPageClass = loadClass("de.seldelia.infoman.impl.status.InternalDebugPage")):InternalDebugPage.internalDebugPageClass);


    /**
     * Filled once per blackboard entry with the keys loopItem.name and loopItem.value.
     */
    private String loopBlackboardItemTemplate;


    /**
     * Both templates are resolved from the classpath root through the UnitStatusPage class,
     * because the paths start with a slash.
     */
    public void init(Properties configuration) throws Exception {
        super.init(configuration);

        this.setTemplate(IOUtils.toString((unitStatusPageClass == null ?
                                           (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")):unitStatusPageClass).getResourceAsStream("/statusPage/xmlTemplates/debug/debugBlackboardPageTemplate.xml")));
        // BlackboardItem template
        this.loopBlackboardItemTemplate = IOUtils.toString((unitStatusPageClass == null ?
                                                            (unitStatusPageClass = loadClass("de.seldelia.infoman.impl.status.UnitStatusPage")):unitStatusPageClass).getResourceAsStream("/statusPage/xmlTemplates/debug/blackboardItemTemplate.xml"));


        // BlackboardItems are inserted without encoding
        this.getStatusPageTemplateUtil().addNotEncodedKey("infoman.blackboard");
    }


    /**
     * Adds the display name of the JVM default time zone to the base class entries. An IOException
     * while rendering the blackboard is only logged, which leaves infoman.blackboard unset.
     */
    protected void fillMap(Properties replacementMap) {
        try {
            super.fillMap(replacementMap);

            // Timezone
            replacementMap.setProperty("infoman.date.timeZone" , TimeZone.getDefault().getDisplayName());
            this.fillBlackboardMap(replacementMap);

        } catch (IOException ex) {
            log.error("runs into:", ex);
        }
    }

    private void fillBlackboardMap(Properties replacementMap) throws IOException {
        // Copying into a TreeMap orders entries by the natural order of their keys, so all keys
        // must be mutually comparable or putAll throws a ClassCastException.
        Map sortedMap = new TreeMap();
        sortedMap.putAll(Main.blackboard.getItems());
        Properties keyProperties = new Properties();

        StringBuffer buffer = new StringBuffer();


        for (Iterator it = sortedMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();

            // The same Properties object is reused for every entry; both keys are overwritten each
            // time, so no value carries over from the previous item.
            keyProperties.setProperty("loopItem.name", itemToString(entry.getKey()));
            keyProperties.setProperty("loopItem.value", itemToString(entry.getValue()));
            buffer.append(this.getStatusPageTemplateUtil().fill(this.loopBlackboardItemTemplate, keyProperties));
            buffer.append('\n');
        }

        // An empty blackboard produces an empty string; otherwise each rendered item ends with a
        // newline.
        replacementMap.setProperty("infoman.blackboard", buffer.toString());
    }


    static Class internalDebugPageClass;
    static Class unitStatusPageClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
} // InternalDebugPage
