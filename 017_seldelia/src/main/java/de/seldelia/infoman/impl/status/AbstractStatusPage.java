/*
 * Renders a status page by filling a template string with key/value replacements through a
 * StatusPageTemplateUtil. init copies the configuration into a prebuilt map and adds a formatted
 * unit list. Each getPage call copies that map, lets fillMap add the current date and every
 * blackboard item, and hands the template and map to the template util. Subclasses set the
 * template in their own init and extend fillMap, so init must run before getPage.
 */
package de.seldelia.infoman.impl.status;

import de.seldelia.infoman.Main;
import de.seldelia.util.text.TextUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Page that holds a normalized answer and the basic methods.
 * 
 */
public abstract class AbstractStatusPage implements StatusPageFactory
{

    /**
     * One util instance is shared by every page until a subclass installs its own through
     * setStatusTemplateUtil, so keys registered on it affect all such pages.
     */
    private static final StatusPageTemplateUtil sharedTemplateUtil = new StatusPageTemplateUtil();

    /**
     * Holds configuration and derived values that stay the same across requests; it is only read
     * by being copied in createReplacementMap.
     */
    private final Properties preBuildReplacementMap = new Properties();

    private StatusPageTemplateUtil statusTemplateUtil;

    private String template;

    /**
     * {@inheritDoc}
     */
    public final String getPage() throws IOException
    {
        Properties replacementMap = createReplacementMap();

        return getPage(replacementMap);
    }

    public AbstractStatusPage()
    {
        super();
        statusTemplateUtil = sharedTemplateUtil;
    }

    public StatusPageTemplateUtil getStatusPageTemplateUtil()
    {
        return statusTemplateUtil;
    }

    public String getTemplate()
    {
        return template;
    }

    /**
     * {@inheritDoc}
     */
    public void init(Properties configuration) throws Exception
    {
        // Clearing first means a repeated init drops keys left from an earlier configuration.
        preBuildReplacementMap.clear();
        preBuildReplacementMap.putAll(configuration);
        addToPreBuildReplacementMap("wwt.unitIds.txt", getUnits(configuration));
    }

    public void setStatusTemplateUtil(StatusPageTemplateUtil statusTemplateUtil)
    {
        this.statusTemplateUtil = statusTemplateUtil;
    }

    public void setTemplate(String template)
    {
        this.template = template;
    }

    protected void addToPreBuildReplacementMap(String key, String value)
    {
        preBuildReplacementMap.setProperty(key, value);
    }

    protected void addToPreBuildReplacementMap(Properties properties)
    {
        preBuildReplacementMap.putAll(properties);
    }

    protected Properties createReplacementMap()
    {
        Properties replacementMap = new Properties();
        // Working on a copy keeps per-request values out of the prebuilt map; entries added by
        // fillMap overwrite prebuilt ones with the same key.
        replacementMap.putAll(preBuildReplacementMap);
        fillMap(replacementMap);

        return replacementMap;
    }

    protected void fillMap(Properties replacementMap)
    {
        replacementMap.setProperty("date", new Date().toString());
        replacementMap.putAll(Main.blackboard.getItems());
    }

    protected String getPage(Properties replacementMap) throws IOException
    {
        return statusTemplateUtil.fill(template, replacementMap);
    }

    /**
     * Requires the whitespace-separated wwt.unitIds property; ids "a b" with wwt.unitId.a=1 and
     * wwt.unitId.b=2 give "a(1), b(2)", and a missing per-unit key gives "a(null)".
     */
    protected String getUnits(Properties properties)
    {
        StringBuffer buffer = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(properties
                .getProperty("wwt.unitIds"));

        while (tokenizer.hasMoreTokens())
        {
            String aliasSuffix = tokenizer.nextToken();
            String key = new StringBuffer().append("wwt.unitId.").append(
                    aliasSuffix).toString();
            buffer.append(aliasSuffix);
            buffer.append('(');
            buffer.append(properties.getProperty(key));
            buffer.append(')');

            if (tokenizer.hasMoreTokens())
            {
                buffer.append(", ");
            }
        }

        return buffer.toString();
    }

    /**
     * Null becomes the text null, and Double and Float values are formatted by TextUtil instead of
     * their own toString.
     */
    protected static String itemToString(Object obj)
    {
        String result;

        if (obj == null)
        {
            result = "null";
        }
        else if ((obj instanceof Double) || (obj instanceof Float))
        {
            result = TextUtil.toString(obj);
        }
        else
        {
            result = obj.toString();
        }

        return result;
    }
}
