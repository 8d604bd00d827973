package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.Main;
import de.seldelia.infoman.handler.wwt.measurement.MinMaxTransformer;
import de.seldelia.infoman.handler.wwt.measurement.TransformMapping;
import de.seldelia.infoman.handler.wwt.measurement.Transformer;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.infoman.util.blackboard.rule.Rule;
import de.seldelia.infoman.util.blackboard.rule.RuleListener;
import de.seldelia.infoman.util.blackboard.rule.RuleManager;
import de.seldelia.util.config.ConfigParserUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Build a measurement event.
 */
public class MeasurementEventHandler implements BlackboardItemObserver, RuleListener {

    /** logger */
    private static final Log log = LogFactory.getLog(MeasurementEventHandler.class);

    /**
     * Timer instance.
     */
    private final static Timer timer = new Timer();


    /** 
     * Format to format the output. 
     */
    protected MessageFormat format;


    /**
     * Optional value triggered when the condition evaluates to "true", read from the configuration key "onEntry".
     */
    private Integer onEntry;

    /**
     * Optional value triggered when the condition evaluates to "false", read from the configuration key "onExit".
     */
    private Integer onExit;
    
    /**
     * Define a type mapping. The index in list is a sequence of {@link TypeMapper} instances.
     */
    private final List types = ListUtils.predicatedList(new ArrayList(), PredicateUtils.instanceofPredicate(TypeMapper.class));

    /**
     * Reference to the item which provides the value for the event.
     */
    private String valueItem;

    /**
     * Transform the incoming value.
     */
    private Transformer transformer;
    
    /**
     * Read the time stamp from condition.
     */
    private boolean timeStampFromCondition;


    /**
     * Create, configure and register anevent handler.
     */
    public static MeasurementEventHandler parse(Properties config, RuleManager ruleManager) {
        MeasurementEventHandler eventHandler = new MeasurementEventHandler();

        eventHandler.valueItem = StringUtils.trimToNull(config.getProperty("value"));
        if (eventHandler.valueItem == null) {
        	log.warn("value item not configured");
        	return null;
        }

        // read ids
        eventHandler.setTypes(parseTypeMapping(config, ruleManager));

        eventHandler.timeStampFromCondition = ConfigParserUtil.parseBoolean(config.getProperty("timeStampFromCondition"));
 
        // create formatter
        eventHandler.format = parseFormat(config);
        
        // read transforms
        eventHandler.transformer = parseTransformer(config);

        if (ConfigParserUtil.parseBoolean(config.getProperty("triggeredByCondition"))) {
            // register rule listener
            String conditionStr = StringUtils.trimToNull(config.getProperty("condition"));
            if (conditionStr != null) {

                eventHandler.onEntry = overwrite(config, "onEntry");
                eventHandler.onExit = overwrite(config, "onExit");

            	Rule rule = ruleManager.parse(conditionStr);
            	ruleManager.addListening(rule); // to trigger rule on every change
            	rule.addRuleListener(eventHandler); // register on rule changes
            }
        }
        if (ConfigParserUtil.parseBoolean(config.getProperty("triggeredByValueChange"))) {
            // and listen on blackboard to trigger on change
            Main.blackboard.addObserver(eventHandler, eventHandler.valueItem);
        }

        int interval = ConfigParserUtil.getInteger(config, "triggeredInterval", -1);
        if (interval > 0) {
        	eventHandler.initTimer(interval);
        }
        
        return eventHandler;
    }

    public void blackboardItemChanged(String itemId, Object newValue) {
		fireEvent(newValue, null);
	}

    public void initTimer(int interval) {
        if (log.isTraceEnabled()) {
            log.trace("initTimer() interval:" + interval); //$NON-NLS-1$
        }

        // intitate TimerTask
        MeasurementEventHandlerTimerTask mTimer =
            new MeasurementEventHandlerTimerTask(this);

        // Set the delay for first run and register TimerTask
        timer.schedule(mTimer, interval, interval);
    }

    /**
     * Called when registered source rule fires. 
     */
	public void ruleFired(Rule rule, boolean activate, Map metaInfos) {
    	Object value;
    	if (activate && onEntry != null) { // use configured value on entry
    		value = onEntry;
    	} else if (!activate && onExit != null) { // use configured value on exit
    		value = onExit;
    	} else { // read blackboard item
    		value = Main.blackboard.get(valueItem);
    	}
    	fireEvent(value, metaInfos);
	}

    protected void fireEvent(Object source, Map metaInfos) {
        long timeStamp = getTimeStamp(metaInfos);

        Number value = transformValue((Number) source);

        String msg = formatValue(value);

        // Create measurement AVG event
        Properties contentAVG = WwtEventBuilder.getSharedInstance().createMeasurementEvent(getType(), msg, timeStamp);
        Main.eventQueue.add(contentAVG);
    }

    /**
     * Format given value. The measurement event requires a string, the optional format converts the value in a valid
     * output. The "toString" implementation of "value" object is returned when no format is configured..
     * 
     * @param value value to format
     * @return value as string
     */
    protected String formatValue(Number value) {
        String msg;
        if (format != null) {
            msg = StringUtils.trimToEmpty(format.format(new Object[] { value }));
        } else {
            msg = value.toString();
        }
        return msg;
    }

    /**
     * Read the timestamp. Depending on configuration the message time stamp is read from the condition or returned the
     * current time.
     */
    protected long getTimeStamp(Map metaInfos) {
        long timeStamp;
        if (timeStampFromCondition && metaInfos != null) {
            timeStamp = ((Long) metaInfos.get("t")).longValue();
        } else {
            timeStamp = System.currentTimeMillis();
        }
		return timeStamp;
	}

	/**
	 * Returns the type id depending on provided mapping.
	 */
    protected int getType() {
        for (Iterator iter = types.iterator(); iter.hasNext();) {
            TypeMapper type = (TypeMapper) iter.next();
            // use first match (the list is ordered)
            if (type.condition == null || type.condition.evaluate()) {
                return type.type;
            }
        }
        // there must be always a match, the last definition should contain no condition.
        throw new IllegalStateException("can't evaluate type"); //$NON-NLS-1$
    }

    /**
     * Instantiate and configure the format.
     */
    protected static MessageFormat parseFormat(Properties config) {
        MessageFormat format = null;
        // create default format if not configured
        String formatStr = StringUtils.trimToNull(config.getProperty("format", "#0.00")); //$NON-NLS-1$

        if (formatStr != null) {
            format = new MessageFormat("{0,number," + formatStr + "}", Locale.US); //$NON-NLS-1$
        }
        return format;
    }

    protected static Transformer parseTransformer(Properties config) {
        Transformer transformer = null;
        String minStr = StringUtils.trimToNull(config.getProperty("transform.min")); //$NON-NLS-1$
        String maxStr = StringUtils.trimToNull(config.getProperty("transform.max")); //$NON-NLS-1$
        if (minStr != null && maxStr != null) {
            MinMaxTransformer minMaxTransformer = new MinMaxTransformer();
            transformer = minMaxTransformer;
            minMaxTransformer.setMin(parseTransformerMapping(minStr));
            minMaxTransformer.setMax(parseTransformerMapping(maxStr));
        } else { // create default
            transformer = new Transformer();
        }
        return transformer;
    }

    /**
     * Parses a mapping of a value to its transformed value, separated by whitespace.
     */
    protected static TransformMapping parseTransformerMapping(String value) {
        StringTokenizer st = new StringTokenizer(value);

        TransformMapping tm = new TransformMapping();
        tm.setValue(Integer.parseInt(st.nextToken()));
        tm.setTransformedValue(Double.parseDouble(st.nextToken()));
        return tm;
    }

    /**
     * Configuration of event type. The configuration must handle two situation: If only one id is configured this id is
     * used for all events. Independent weather there is a condition attached. If multiple ids are configured, it
     * depends whether the id is attached with condition or not. Only the last element may have no condition (default and
     * matches all).
     * 
     * @param config config
     * @param ruleManager manager to parse conditions
     * @return mapping from condition to event type
     */
    protected static List parseTypeMapping(Properties config, RuleManager ruleManager) {
        List typeMapping = new ArrayList();
        
        String[] rulesConfig = ConfigParserUtil.getStringArray(config, "id"); //$NON-NLS-1$
        for (int i = 0; i < rulesConfig.length; i++) {
            try {
                StringTokenizer st = new StringTokenizer(rulesConfig[i]);
                TypeMapper tm = new TypeMapper();
                String typeStr = st.nextToken();
                tm.type = Integer.parseInt(typeStr);

                String conditionStr = StringUtils.trimToNull(rulesConfig[i].substring(typeStr.length()));
                if (conditionStr != null) {
                    tm.condition = ruleManager.parse(conditionStr);
                }

                typeMapping.add(tm);
            } catch (RuntimeException ex) {
                log.error("parseTypeMapping() runs for '" + rulesConfig[i] + "' index: " + i + " into", ex); //$NON-NLS-1$
                throw ex;
            }
        }
        return typeMapping;
    }

    protected synchronized void setTypes(List types) {
        this.types.clear();
        this.types.addAll(types);
    }

    protected Number transformValue(Number num) {
        Number result;

        if (transformer != null) {
            result = transformer.transform(num);
        } else {
            result = num;
        }
        return result;
    }

    private static Integer overwrite(Properties config, String key) {
        String temp = StringUtils.trimToNull(config.getProperty(key));
        if (temp != null) {
            return Integer.valueOf(temp);
        } else {
            return null;
        }
    }

    /**
     * Helper class for MeasurementEventHandler only.
     */
    static class MeasurementEventHandlerTimerTask extends TimerTask {
        private final MeasurementEventHandler eventHandler;

        MeasurementEventHandlerTimerTask(MeasurementEventHandler eventHandler) {
            this.eventHandler = eventHandler;
        }

        public void run() {
            try {
                // Read value from blackboard
                Object newValue = Main.blackboard.get(eventHandler.valueItem);
                if (newValue != null) {
                    // Put event to event queue
                    eventHandler.fireEvent(newValue, null);
                }
            } catch (Throwable ex) {
                log.error("MeasurementEventHandlerTimerTask run() runs into", ex); //$NON-NLS-1$
            }
        }
    }

}
