/*
 * Serves a download page whose template is loaded in init; fillMap adds nothing beyond the
 * inherited configuration, date and blackboard values.
 */
package de.seldelia.infoman.impl.status;

import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class DownloadPage extends AbstractStatusPage implements
        StatusPageFactory
{
    public void init(Properties configuration) throws Exception
    {
        super.init(configuration);

        setTemplate(IOUtils
                .toString(UnitStatusPage.class
                        .getResourceAsStream("/statusPage/xmlTemplates/download/page.xml")));
    }

    protected void fillMap(Properties replacementMap)
    {
        super.fillMap(replacementMap);
    }
}
