/*
 * Renders a configuration page that lists the directly stored properties, sorted by key, inside a
 * page template that also shows the statusserver.local value, the unit names, the units and a
 * timestamp. The constructor loads both templates and fills the fixed page slots once. Each
 * getPage call builds the item list, then writes the date and the list into the last two slots of
 * the shared parameter array.
 */
package de.seldelia.infoman.impl.status;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigImpl extends BaseStatusPageImpl implements StatusPageFactory {

	private static final Log log = LogFactory.getLog(ConfigImpl.class);
	
	private Properties properties;
	private String itemTemplate;
	private String pageTemplate;
	private String unitName;
	private String customerUnitName; 
	/**
	 * Slots: 0 statusserver.local, 1 customer unit name, 2 unit name, 3 unit list, 4 render time,
	 * 5 item list.
	 */
	private Object[] pageParams;

	public ConfigImpl(Properties properties) throws IOException {
		super(properties);
		this.properties = properties;
		itemTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/config/configItem.xml"));
		pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/config/page.xml"));
		unitName = getPropertyLazy("wwt.unitName");
		customerUnitName = getPropertyLazy("wwt.customerUnitName");
		pageParams =  new Object[] {getPropertyLazy("statusserver.local"), customerUnitName, unitName, getUnits(), null, null}; 
	}

	public String getPage() throws IOException{
		return createPage(getConfigItems());
	}
	
	protected String createPage(String content) throws IOException {
		pageParams[pageParams.length - 1] = content;
		pageParams[4] = new Date();
		return TemplateUtil.fillTemplate(pageTemplate, pageParams);
	}
	
	protected String getConfigItems() throws IOException {
		Map sortedMap = new TreeMap();
		// The TreeMap orders entries by key; putAll copies only the entries held in the Properties
		// table itself, not its defaults.
		sortedMap.putAll(properties);

		StringBuffer buffer = new StringBuffer();
		Object[] params = new Object[2];
	
		Iterator it = sortedMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			params[0] = entry.getKey();
			params[1] = entry.getValue();
			// Keys or values that are not strings pass through unescaped.
			if (params[0] != null && params[0] instanceof String) {
				params[0] = StringEscapeUtils.escapeXml((String)params[0]);
			}
			if (params[1] != null && params[1] instanceof String) {
				params[1] = StringEscapeUtils.escapeXml((String)params[1]);
			}
			buffer.append(TemplateUtil.fillTemplate(itemTemplate, params));
			buffer.append('\n');
		}
		return buffer.toString();
	}
}
