/*
 * Renders the download status page. The header values from the configuration are computed once in
 * the constructor, and each getPage call fills the template with them and the current time.
 */
package de.seldelia.infoman.impl.status;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public class DownloadImpl extends BaseStatusPageImpl implements StatusPageFactory {

	private String pageTemplate;
	private String unitName;
	private String customerUnitName;
	private Object[] pageParams;
	
	public DownloadImpl(Properties properties) throws IOException{
		super(properties);

		pageTemplate = new String(TemplateUtil.readRessource("/statusPage/xmlTemplates/download/page.xml"));
		unitName = getPropertyLazy("wwt.unitName");
		customerUnitName = getPropertyLazy("wwt.customerUnitName");
		pageParams =  new Object[] {getPropertyLazy("statusserver.local"), customerUnitName, unitName, getUnits(), null}; 
	}

	public String getPage() throws IOException{
		return createPage();
	}
	
	protected String createPage() throws IOException {
		// Slot 4 is overwritten on each call, so the page shows when it was built.
		pageParams[pageParams.length - 1] = new Date();
		return TemplateUtil.fillTemplate(pageTemplate, pageParams);
	}
}
