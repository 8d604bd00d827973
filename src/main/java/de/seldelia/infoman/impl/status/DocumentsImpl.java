/*
 * Renders the documents status page from a single template. The server setting, customer unit
 * name, unit name and unit list are read once at construction, and a timestamp is refreshed on
 * each getPage call.
 */
package de.seldelia.infoman.impl.status;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentsImpl extends BaseStatusPageImpl implements StatusPageFactory {

	private static final Log log = LogFactory.getLog(DocumentsImpl.class);

	private String pageTemplate;
	private String unitName;
	private String customerUnitName;
	private Object[] pageParams;
	
	public DocumentsImpl(Properties properties) throws IOException{
		super(properties);
		
		pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/documents/page.xml"));
		unitName = getPropertyLazy("wwt.unitName");
		customerUnitName = getPropertyLazy("wwt.customerUnitName");
		pageParams =  new Object[] {getPropertyLazy("statusserver.local"), customerUnitName, unitName, getUnits(), null}; 
	}

	public String getPage() throws IOException{
		return createPage();
	}
	
	protected String createPage() throws IOException {
		// The last of the five slots holds the render time; the first four stay fixed after
		// construction.
		pageParams[pageParams.length - 1] = new Date();
		return TemplateUtil.fillTemplate(pageTemplate, pageParams);
	}
}
