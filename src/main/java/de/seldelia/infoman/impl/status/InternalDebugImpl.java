/*
 * Builds a debug status page that lists every blackboard item as an escaped key/value XML entry,
 * sorted by key. The constructor loads both templates and fills a shared seven-slot parameter
 * array with the fixed values. Each getPage call renders the items into one string. It then writes
 * that content, the current time and the time zone into the same array before filling the page
 * template.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.Main;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InternalDebugImpl extends BaseStatusPageImpl implements StatusPageFactory {
	
	final static private Log log = LogFactory.getLog(InternalDebugImpl.class);
	/**
	 * Renders Double and Float values with two decimals, so 3.14159 shows as "3.14" and 0.5 shows
	 * as "0.50".
	 */
	final static private MessageFormat floatDigitFormat = new MessageFormat("{0,number,#0.00}");
	
	private String blackboardItemTemplate;
	private String customerUnitName;
	private String pageTemplate;
	private Object[] pageParams;
	private String unitName;

	public InternalDebugImpl(Properties props) throws IOException {
		
		super(props);

		this.blackboardItemTemplate = new String(
				TemplateUtil.readRessource("/statusPage/xmlTemplates/debug/blackboardItem.xml")
				);
			
		this.pageTemplate = new String(
				TemplateUtil.readRessource("/statusPage/xmlTemplates/debug/page.xml")
				);
		this.unitName = getPropertyLazy("wwt.unitName");
		this.customerUnitName = getPropertyLazy("wwt.customerUnitName");
		// Slots 4 to 6 stay null here; createPage fills them on every render.
		this.pageParams = new Object[] {
			getPropertyLazy("statusserver.local"),
			this.customerUnitName,
			this.unitName,
			getUnits(),
			null,
			null,
			null					
		};
	}

	/* (non-Javadoc)
	 * @see de.seldelia.infoman.impl.status.StatusPageFactory#getPage()
	 */
	public String getPage() throws IOException {
		
		return createPage(getBlackboardItems());
	}

	protected String createPage(String content) throws IOException {
		
		// Index 6 holds the item content, 4 the render time and 5 the zone name. The shared array
		// is overwritten on each call, so it holds only the latest values.
		this.pageParams[this.pageParams.length - 1] = content;
		this.pageParams[4] = new Date();
		this.pageParams[5] = TimeZone.getDefault().getDisplayName();
		
		return TemplateUtil.fillTemplate(this.pageTemplate, this.pageParams);
	}

	protected static void formatBlackboardEntry(Map.Entry entry, Object[] params) {

		params[0] = StringEscapeUtils.escapeXml(toString(entry.getKey()));
		params[1] = StringEscapeUtils.escapeXml(toString(entry.getValue()));
	}

	protected String getBlackboardItems() throws IOException {

		// Copying into a TreeMap orders entries by their natural key order, so all keys must be
		// mutually comparable.
		final Map items = new TreeMap();
		items.putAll(Main.blackboard.getItems());

		final StringBuffer sb = new StringBuffer();
		// One two-slot array is reused for every entry, because formatBlackboardEntry overwrites
		// both slots before each fill.
		final Object[] params = new Object[2];

		for (Iterator it = items.entrySet().iterator(); it.hasNext(); ) {
			
			formatBlackboardEntry((Map.Entry) it.next(), params);
			sb.append(
					TemplateUtil.fillTemplate(this.blackboardItemTemplate, params)
			);
			sb.append('\n');
		}

		return sb.toString();
	}

	protected static String toString(Object obj) {
		
		if ( obj == null ) {
			// Null keys or values render as the literal text "null" instead of failing.
			return "null";
		}
		
		if ( obj instanceof Double || obj instanceof Float ) {
			return floatDigitFormat.format(new Object[] { obj });
		}
		
		return obj.toString();
	}
}
