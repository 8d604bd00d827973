/*
 * Watches the blackboard items named in the "blackboard.debug.event" configuration and turns their
 * values into message events on the event queue. `init` drops earlier registrations and parses
 * each entry into a HandlerConfiguration keyed by item name. It registers this object as observer
 * and sends the item's current value at once. Later changes pass through `blackboardItemChanged`,
 * where boolean values are filtered by the configured edge. `sendEvent` builds the parameter list
 * of item key, value text and optional text for the configured unit id.
 */
package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.config.ConfigParserUtil;
import de.seldelia.util.text.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BlackboardDebugEventHandler implements BlackboardItemObserver
{
    private final static Log log = LogFactory.getLog(BlackboardDebugEventHandler.class);

    /**
     * Maps item key to its HandlerConfiguration; a second entry for the same key replaces the
     * first.
     */
    private final Map handlers;

    /**
     * Edge filters for boolean items: BOTH sends true and false, RAISE only true, FALL only false,
     * and NONE matches neither branch, so booleans are never sent on change.
     */
    public static final int EDGE_BOTH = 1;
    public static final int EDGE_FALL = 2;
    public static final int EDGE_RAISE = 3;
    public static final int EDGE_NONE = 0;

    public BlackboardDebugEventHandler()
    {
        handlers = new HashMap();
    }

    public void blackboardItemChanged(String key, Object item)
    {
        HandlerConfiguration config;
        boolean value;

        config = (HandlerConfiguration) handlers.get(key);

        if(config != null)
        {
            // Example: with edge RAISE, true is sent and false is dropped; non-boolean values skip
            // the filter and are always sent.
            if(item instanceof Boolean)
            {
                value = ((Boolean)item).booleanValue();

                if(value && (config.edge == EDGE_BOTH || config.edge == EDGE_RAISE))
                {
                    sendEvent(config, item);
                }

                else if(!value && (config.edge == EDGE_BOTH || config.edge == EDGE_FALL))
                {
                    sendEvent(config, item);
                }
            }
            else
            {
                sendEvent(config, item);
            }
        }
        else if(log.isWarnEnabled())
        {
            log.warn("no handler registerd for key: " + key);
        }
    }

    // set up and load handlers from external configuration
    public void init(Properties properties)
    {
        String[] values;

        // Removing old observers first keeps a repeated init from leaving items observed that are
        // no longer configured.
        deregisterOldHandlers();

        values = ConfigParserUtil.getStringArray(properties, "blackboard.debug.event");

        for(int index = 0; index < values.length; index++)
        {
            if(values[index] != null)
            {
                values[index] = values[index].trim();
                // Blank entries are skipped.
                if(!values[index].equals(""))
                {
                    try
                    {
                        setupHandler(properties, values[index]);
                    }
                    catch(Exception ex)
                    {
                        // A malformed entry (missing token, unknown alias or non-numeric unit id)
                        // is only logged, and the remaining entries are still set up.
                        log.error("runs during setup handler into", ex);
                    }
                }
            }
        }
    }

    protected void deregisterOldHandlers()
    {
        String itemKey;

        for(Iterator it = handlers.keySet().iterator(); it.hasNext();)
        {
            itemKey = (String) it.next();
            Main.blackboard.removeObserver(this,itemKey);
        }

        // Cleared only after the loop, because the loop iterates over this map's key set.
        handlers.clear();
    }

    protected void sendEvent(HandlerConfiguration config, Object value)
    {
        Properties event;
        Collection params;
        Object[] arr;
        String[] paramsArr;

        params = new ArrayList();
        params.add(config.itemKey);
        // Double and Float values are formatted through TextUtil, and every other value through
        // toString.
        if(value != null && (value instanceof Double || value instanceof Float))
        {
            value = TextUtil.toString(value);
        }
        if(value != null)
        {
            params.add(value.toString());
        }
        else
        {
            // A null value becomes "[null]", so the list always holds at least the key and a
            // value.
            params.add("[null]");
        }
        if(config.text != null)
        {
            params.add(config.text);
        }

        // The copy turns the Object array into the String array the builder takes; every element
        // added above is a String.
        arr = params.toArray();
        paramsArr = new String[arr.length];
        System.arraycopy(arr, 0, paramsArr, 0, arr.length);
        event = WwtEventBuilder.getSharedInstance().createScanmanMsgEvent(new long[] {config.unitId}, 5, paramsArr);
        Main.eventQueue.add(event);
    }

    // setupHandler for each blackboard.debug.event parameter occurrence
    protected void setupHandler(Properties properties, String value)
    {
        StringTokenizer tokenizer;
        String unitIdAlias;
        long unitId;
        int edge;
        String blackboardItem;
        String edgeStr;
        String text;

        // Entries split on whitespace as alias, item, optional edge and optional text. Example
        // "unitA door.open raise Door" uses the unit id stored under property unitA, item
        // door.open, EDGE_RAISE and text "Door". Any text is a single token, and further tokens
        // are ignored.
        tokenizer = new StringTokenizer(value);

        unitIdAlias = tokenizer.nextToken();
        // A missing alias makes getProperty return null, and parseLong then throws
        // NumberFormatException.
        unitId = Long.parseLong(properties.getProperty(unitIdAlias));

        blackboardItem = tokenizer.nextToken();

        text = null;

        if(tokenizer.hasMoreTokens())
        {
            edgeStr = tokenizer.nextToken();

            if(edgeStr.equalsIgnoreCase("none"))
            {
                edge = EDGE_NONE;
            }
            else if(edgeStr.equalsIgnoreCase("both"))
            {
                edge = EDGE_BOTH;
            }
            else if(edgeStr.equalsIgnoreCase("fall"))
            {
                edge = EDGE_FALL;
            }
            else if(edgeStr.equalsIgnoreCase("raise"))
            {
                edge = EDGE_RAISE;
            }
            else
            {
                if(log.isWarnEnabled())
                {
                    log.warn("unkown edge " + edgeStr);
                }
                
                // An unknown edge word falls back to BOTH.
                edge = EDGE_BOTH;
            }

            if(tokenizer.hasMoreTokens())
            {
                text = tokenizer.nextToken();
            }
        }
        else
        {
            // Without an edge token, both edges are reported.
            edge = EDGE_BOTH;
        }

        setupHandler(unitId, blackboardItem, edge, text);
    }

    protected void setupHandler(long unitId, String blackboardItem, int edge, String text)
    {
        HandlerConfiguration config;
        Object value;

        config = new HandlerConfiguration();

        config.unitId = unitId;
        config.edge = edge;
        config.text = text;
        config.itemKey = blackboardItem;

        handlers.put(blackboardItem, config); 

        Main.blackboard.addObserver(this, blackboardItem);

        // The current value is sent once at setup whatever the edge, so the receiver gets an
        // initial state before any change.
        value = Main.blackboard.get(blackboardItem);
        sendEvent(config, value);
    }

    /**
     * Per-item settings: the unit id to address, the edge filter and the optional extra text.
     */
    protected class HandlerConfiguration
    {
        String itemKey;
        String text;
        int edge;
        long unitId;
    }
}
