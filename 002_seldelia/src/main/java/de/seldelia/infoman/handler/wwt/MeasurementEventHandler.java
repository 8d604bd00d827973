/*
 * Builds WWT measurement events from a numeric blackboard value. `parse` creates a handler from a
 * sub-configuration. It reads the value item key and an ordered list of type mappings with
 * optional rule conditions. It also reads an optional number format, a min/max transformer and
 * override values. The handler is then registered as a blackboard observer, a rule listener, or
 * both. Both triggers end in `fireEvent`, which takes a timestamp, transforms and formats the
 * value, picks the type from the first matching mapping and queues the event. `parse` returns null
 * when no value item is configured.
 */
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

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Eventhandler for measurement events.
 * It can be triggered on a value change on a blackboard key
 * or on a condition change.
 * Responsibility:
 * 1) Transform the value with a (optional) configured transformer. The default do an indentity transform.
 * 2) Format the value with a (optional) configured MessageFormat
 * 3) Put the type of the measured value by an ordered list of type to condition mapping. The first type with
 *    a matching(or "no") condition is used.
 */
public class MeasurementEventHandler implements BlackboardItemObserver, RuleListener {
	private static final Log log = LogFactory.getLog(MeasurementEventHandler.class);
	/**
	 * Formatter for transformed value
	 */
	protected MessageFormat format;
	
	/**
	 * Values sent instead of the blackboard value when the condition becomes true (onEntry) or
	 * false (onExit). Null means the blackboard value is used.
	 */
	private Integer onEntry, onExit;
	
	/**
	 * The predicated list rejects any element that is not a TypeMapper. Order matters, because
	 * getType uses the first match.
	 */
	private final List types = ListUtils.predicatedList(new ArrayList(), PredicateUtils.instanceofPredicate(TypeMapper.class));
	
	private String valueItem;

	/**
	 * can transform the input value.
	 */
	private Transformer transformer;
	
	/**
	 * When set, the event time comes from the rule's metainfo "t" instead of the clock.
	 */
	private boolean timeStampFromCondition; 
	
	/**
	 * @param subConfiguration
	 * @return
	 */
	public static MeasurementEventHandler parse(Properties subConfiguration, RuleManager ruleManager) {
		MeasurementEventHandler handler = new MeasurementEventHandler();
		handler.valueItem = StringUtils.trimToNull(subConfiguration.getProperty("value"));
		if(handler.valueItem == null){
			log.warn("value item not configured");
			return null;
		}
		// parseTypeMapping rethrows on a bad entry, so parse throws instead of returning null.
		handler.setTypes(parseTypeMapping(subConfiguration, ruleManager));
		handler.timeStampFromCondition = ConfigParserUtil.parseBoolean(subConfiguration.getProperty("timeStampFromCondition"));
		
		handler.format = parseFormat(subConfiguration);
		
		handler.transformer = parseTransformer(subConfiguration);
		
		// Condition triggering also needs a non-blank "condition". Without one, no rule is
		// attached and onEntry and onExit stay null. If neither trigger is enabled, the handler is
		// returned but never called.
		if(ConfigParserUtil.parseBoolean(subConfiguration.getProperty("triggeredByCondition"))){
			String condition = StringUtils.trimToNull(subConfiguration.getProperty("condition"));
			if(condition != null){
				// Non-integer override values throw NumberFormatException here.
				handler.onEntry = overwrite(subConfiguration,"onEntry");
				handler.onExit = overwrite(subConfiguration,"onExit");
				Rule conditionRule = ruleManager.parse(condition);
				ruleManager.addListening(conditionRule);
				conditionRule.addRuleListener(handler);
			}
		}
		if(ConfigParserUtil.parseBoolean(subConfiguration.getProperty("triggeredByValueChange"))){
			Main.blackboard.addObserver(handler, handler.valueItem);
		}
		return handler;
	}

	/**
	 * Called by blackboard
	 *  
	 * @see de.seldelia.infoman.util.blackboard.BlackboardItemObserver#blackboardItemChanged(java.lang.String, java.lang.Object)
	 */
	@Override
	public void blackboardItemChanged(String key, Object item) {
		// Metainfo is null, so value-change events always use the current time.
		fireEvent(item, null);
	}

	
	/**
	 * Called by ruleManager
	 * 
	 * @see de.seldelia.infoman.util.blackboard.rule.RuleListener#ruleFired(de.seldelia.infoman.util.blackboard.rule.Rule, boolean, java.util.Map)
	 */
	public void ruleFired(Rule rule, boolean result, Map metainfo) {
		Object value;
		// With onEntry=1 and onExit unset, a true result sends 1 and a false result sends the
		// current blackboard value.
		if(result && onEntry != null){
			value = onEntry;
		}else if(!result && onExit != null){
			value = onExit;
		}else{
			value = Main.blackboard.get(valueItem);
		}
		fireEvent(value, metainfo);
	}
	
	protected void fireEvent(Object item, Map metainfo) {
		long timeStamp = getTimeStamp(metainfo);
		// The item must be a Number. Type conditions are evaluated only at send time, so they
		// reflect the blackboard at that moment.
		Number number = transformValue((Number) item);
		String value = formatValue(number);
		Properties measurmentAVGEvent = WwtEventBuilder.getSharedInstance().createMeasurementEvent(getType(), value, timeStamp);
		Main.eventQueue.add(measurmentAVGEvent);
	}

	protected String formatValue(Number value){
		// With format "#0.0" and Locale.US, 3.14 is sent as "3.1". Without a format, toString is
		// used.
		if(format != null)
			return StringUtils.trimToEmpty(format.format(new Object[]{value}));
		else
			return value.toString();
	}
	
	protected long getTimeStamp(Map metainfo) {
		if(timeStampFromCondition && metainfo != null){
			// Expects a Long under "t" in the metainfo.
			return ((Long)metainfo.get("t")).longValue();
		}else{
			return System.currentTimeMillis();
		}
	}

	
	protected int getType(){
		Iterator it = types.iterator();
		while(it.hasNext()){
			TypeMapper typeMapper = (TypeMapper)it.next();
			// A mapping without a condition always matches, so mappings after it are never
			// reached. If none match, the exception propagates and no event is queued.
			if(typeMapper.condition == null || typeMapper.condition.evaluate()){
				return typeMapper.type;
			}
		}
		throw new IllegalStateException("can't evaluate type");
	}

	/**
	 * @param subConfiguration
	 * @return
	 */
	protected static MessageFormat parseFormat(Properties subConfiguration) {
		MessageFormat format = null;
		String formatStr = StringUtils.trimToNull(subConfiguration.getProperty("format"));
		if(formatStr != null){
			// The pattern is wrapped as "{0,number,pattern}" with Locale.US, so "#0.00" turns 2.5
			// into "2.50".
			format = new MessageFormat(new StringBuffer().append("{0,number,").append(formatStr).append("}").toString(), Locale.US);
		}
		return format;
	}

	/**
	 * Parse a MinMaxTransformer, or a default Transformer if min or max is not configured
	 * @param subConfiguration
	 * @return
	 */
	protected static Transformer parseTransformer(Properties subConfiguration) {
		Transformer transformer = null;
		String minConfig = StringUtils.trimToNull(subConfiguration.getProperty("transform.min"));
		String maxConfig = StringUtils.trimToNull(subConfiguration.getProperty("transform.max"));
		// Both bounds are needed for a MinMaxTransformer. If only one is given, the plain
		// Transformer is used.
		if(minConfig == null || maxConfig == null){
			transformer = new Transformer();
		}else{
			MinMaxTransformer minMaxTransformer = new MinMaxTransformer();
			transformer = minMaxTransformer;
			minMaxTransformer.setMin(parseTransformerMapping(minConfig));
			minMaxTransformer.setMax(parseTransformerMapping(maxConfig));
		}
		return transformer;
	}

	/**
	 * Expected format example:
	 * 		"0 0";
	 * 
	 * @param config
	 * @return
	 */
	protected static TransformMapping parseTransformerMapping(String config) {
		// The first token is the integer input and the second is the double output, so "0 0" maps
		// 0 to 0.0. Fewer than two tokens throws.
		StringTokenizer tokenizer = new StringTokenizer(config);
		TransformMapping mapping = new TransformMapping();
		mapping.setValue(Integer.parseInt(tokenizer.nextToken()));
		mapping.setTransformedValue(Double.parseDouble(tokenizer.nextToken()));
		return mapping;
	}

	/**
	 * Expected format example:
	 * 		"23 <installierte Leistung>";
	 * 		"21 <Motor n. Arb.>";
	 * 		"13 <Motor arb.>";
	 * 
	 * @param subConfiguration
	 */
	protected static List parseTypeMapping(Properties subConfiguration, RuleManager ruleManager) {
		List typeMapping = new ArrayList();
		String[] mappings = ConfigParserUtil.getStringArray(subConfiguration, "id");
		for( int index = 0; index < mappings.length; index++){
			try{
				StringTokenizer tokenizer = new StringTokenizer(mappings[index]);
				TypeMapper mapper = new TypeMapper();
				String typeStr = tokenizer.nextToken();
				mapper.type = Integer.parseInt(typeStr);
				// The text after the type number is the rule. For example, "23 <installierte
				// Leistung>" gives type 23 with rule "<installierte Leistung>". An entry holding
				// only a number gets no condition.
				String rule = StringUtils.trimToNull(mappings[index].substring(typeStr.length()));
				if(rule != null){
					mapper.condition = ruleManager.parse(rule);
				}
				typeMapping.add(mapper);
			}catch(RuntimeException ex){
				// Logs the failing entry and its index before rethrowing, so the whole
				// configuration fails.
				log.error(new StringBuffer().append("parseTypeMapping() runs for '").append(mappings[index]).append("' index: ").append(index).append(" into").toString(), ex);
				throw ex;
			}
		}
		return typeMapping;
	}
	
	/**
	 * Replaces the whole list under the handler's lock.
	 */
	protected synchronized void setTypes(List newTypes){
		types.clear();
		types.addAll(newTypes);
	}
	
	/**
	 * @param value
	 * @return
	 */
	protected Number transformValue(Number value) {
		// parse always assigns a transformer. When none is set, the value passes through
		// unchanged.
		if(transformer != null){
			return transformer.transform(value);
		}else{
			return value;
		}
	}

	/**
	 * Returns null for an absent or blank key.
	 */
	private static Integer overwrite(Properties subConfiguration, String key){
		String value = StringUtils.trimToNull(subConfiguration.getProperty(key));
		if(value != null){
			return Integer.valueOf(value);
		}else{
			return null;
		}
	}
}
