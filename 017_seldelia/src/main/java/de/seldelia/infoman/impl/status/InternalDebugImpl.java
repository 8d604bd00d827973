/*
 * Builds the internal debug status page as XML: each blackboard item is rendered through an item
 * template in key order, and the joined items are placed into a page template together with unit
 * data, the current time and the default time zone's display name. Both templates are read once in
 * the constructor. getPage calls getBlackboardItems and hands the result to createPage, which
 * fills a parameter array that is kept and reused across calls.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.Main;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to present internal informations like blackboard items.
 */
public class InternalDebugImpl extends BaseStatusPageImpl
    implements StatusPageFacotry {

    private static final Log log = LogFactory.getLog(InternalDebugImpl.class);

    private String blackboardItemTemplate;

    private String customerUnitName;

    private String pageTemplate;

    /**
     * Seven page template arguments: 0 local status server setting, 1 customer unit name, 2 unit
     * name, 3 units, 4 render time, 5 time zone name, 6 page content; slots 4 to 6 start as null
     * and are filled by createPage.
     */
    private Object[] pageParams;

    private String unitName;

    /**
     * Creates a new instance of this class.
     * @param properties the current configuration.
     * @throws IOException if an error occourse.
     */
    public InternalDebugImpl(Properties properties) throws IOException {
        super(properties);
        this.blackboardItemTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/debug/blackboardItem.xml"));
        this.pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/debug/page.xml"));

        this.unitName = this.getPropertyLazy("wwt.unitName");
        this.customerUnitName = this.getPropertyLazy("wwt.customerUnitName");
        this.pageParams = new Object[]{ getPropertyLazy("statusserver.local"),
            this.customerUnitName, this.unitName, getUnits(), null, null, null };
    }

    /**
     * Returns the status page.
     * @return the status page a XML string.
     * @throws IOException if an error occoures.
     * @see de.seldelia.infoman.impl.status.StatusPageFacotry#getPage()
     */
    public String getPage() throws IOException {
        return createPage(getBlackboardItems());
    }

    protected String createPage(String content) throws IOException {
        // With seven slots the last index is 6, so the content lands right after the time zone
        // name at index 5; every call overwrites these three slots.
        this.pageParams[this.pageParams.length - 1] = content;
        this.pageParams[4] = new Date();
        this.pageParams[5] = TimeZone.getDefault().getDisplayName();

        return TemplateUtil.fillTemplate(this.pageTemplate, this.pageParams);
    }

    protected String getBlackboardItems() throws IOException {
        // Copying into a TreeMap sorts the items by the natural order of their keys, so the keys
        // must be comparable with each other; an empty blackboard yields an empty string.
        Map sortedMap = new TreeMap();
        sortedMap.putAll(Main.blackboard.getItems());

        StringBuffer buffer = new StringBuffer();
        Object[] params = new Object[2];
        for (Iterator it = sortedMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry =(Map.Entry) it.next();
            params[0] = entry.getKey();
            params[1] = entry.getValue();

            buffer.append(TemplateUtil.fillTemplate(this.blackboardItemTemplate, params));
            buffer.append('\n');
        }

        return buffer.toString();
    }
}
