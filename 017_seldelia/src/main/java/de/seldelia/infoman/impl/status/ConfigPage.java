/*
 * Renders the configuration page: init keeps the configuration it was given and loads the page and
 * config-item templates. Each request renders one config-item fragment per configuration entry, in
 * sorted key order, and stores the joined fragments under infoman.configuration.
 */
package de.seldelia.infoman.impl.status;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigPage extends AbstractStatusPage implements StatusPageFactory
{
    private static final Log log = LogFactory.getLog(ConfigPage.class);

    private Properties infomanConfiguration;

    private String loopConfigItemTemplate;

    public void init(Properties configuration) throws Exception
    {
        super.init(configuration);
        // The same object is kept, so fillConfigMap reads its entries at request time.
        this.infomanConfiguration = configuration;

        setTemplate(IOUtils.toString(UnitStatusPage.class
                .getResourceAsStream("/statusPage/xmlTemplates/config/configStatusPageTemplate.xml")));
        
        loopConfigItemTemplate = IOUtils.toString(UnitStatusPage.class
                .getResourceAsStream("/statusPage/xmlTemplates/config/configItemTemplate.xml"));
        
        // This page installs no util of its own, so the key is registered on the util shared with
        // every page that keeps the default.
        getStatusPageTemplateUtil().addNotEncodedKey("infoman.configuration");
    }
    
    protected void fillMap(Properties replacementMap)
    {
        try
        {
            super.fillMap(replacementMap);
            fillConfigMap(replacementMap);
        }
        catch (IOException ex)
        {
            log.error("runs into:", ex);
        }
    }

    /**
     * Null-safe string form for keys and values; unlike itemToString it does not format floating
     * values specially.
     */
    protected static String toString(Object obj)
    {
        if (obj == null)
        {
            return "null";
        }

        return obj.toString();
    }
    
    private void fillConfigMap(Properties replacementMap) throws IOException {
        // A TreeMap orders the entries by the keys' natural order, so the keys must be mutually
        // comparable, as String keys are.
        Map sortedMap = new TreeMap();
        sortedMap.putAll(infomanConfiguration);
        
        // A separate map holds only loopItem.name and loopItem.value, so the item template sees
        // none of the page's other keys.
        Properties keyProperties = new Properties();
        StringBuffer buffer = new StringBuffer();
        
        for (Iterator it = sortedMap.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            keyProperties.setProperty("loopItem.name", toString(entry.getKey()));
            keyProperties.setProperty("loopItem.value", toString(entry.getValue()));
            buffer.append(getStatusPageTemplateUtil().fill(loopConfigItemTemplate, keyProperties));
            buffer.append('\n');
        }
        
        replacementMap.setProperty("infoman.configuration", buffer.toString());
    }
}
