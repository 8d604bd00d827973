package de.seldelia.infoman.impl.io;

import de.seldelia.infoman.InfomanMain;
import de.seldelia.infoman.Main;
import de.seldelia.infoman.impl.DefaultThreadGroup;
import de.seldelia.infoman.impl.io.analog.AnalogInputHandler;
import de.seldelia.infoman.impl.io.analog.AnalogInputHandlerFactory;
import de.seldelia.infoman.io.CounterConfiguration;
import de.seldelia.infoman.io.DigitalInputConfiguration;
import de.seldelia.infoman.io.DigitalOutputConfiguration;
import de.seldelia.infoman.io.InfomanIO;
import de.seldelia.infoman.io.InfomanIOEvent;
import de.seldelia.infoman.io.InfomanIOListener;
import de.seldelia.infoman.io.util.InfomanIOUtil;
import de.seldelia.infoman.util.blackboard.BlackboardItemObserver;
import de.seldelia.util.blackboard.Blinker;
import de.seldelia.util.blackboard.BlinkerListener;
import de.seldelia.util.config.ConfigParserUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** adapter and controller between the {@link de.seldelia.infoman.io.InfomanIO} implementation
 * and the infoman system.
 * this class implements the {@link de.seldelia.infoman.io.InfomanIOListener} callback
 * interface and forwards {@link de.seldelia.infoman.io.InfomanIOEvent}s
 * to the infoman blackboard.<br> <br>
 * this class is the controller to the infoman IO devices, which can be:<br>
 *      <ul>
 *          <li>digital inputs</li>
 *          <li>digital outputs</li>
 *          <li>analog inputs</li>
 *          <li>temperature inputs</li>
 *          <li>counter inputs</li>
 *          <li>frequency counter inputs</li>
 *      </ul>
 * all these IO devices have one thing in common: each of them has
 * an input or output port address which is given a blackboard alias by configuration.<br>
 * <br>
 * <u>temperature input configuration</u><br>
 * a temperature input is configured by one line containing words delimited by whitespace:
 * <ol>
 *      <li>temperature input alias</li>
 *      <li>polling interval of the temperature measurement</li>
 *      <li>raise delta float value</li>
 *      <li>fall delta float value</li>
 * </ol>
 * optionally two further values switch on the average mode:
 * <ol start="5">
 *      <li>average base count, that is the number of measurements used to calculate the average temperature</li>
 *      <li>average base wait interval (in ms), that is the timespan waited between two average measurements</li>
 * </ol>
 * example in the format 'alias polling-interval raise-delta fall-delta avg-base-count avg-base-interval':
 * <blockquote><pre>
 * io.temp0=temperatureOutside 5000 0.5 0.5 10 100
 * </pre></blockquote>
 *
 * @see de.seldelia.infoman.io.InfomanIO
 */

public class InfomanIOAdapter implements InfomanIOListener {

	// === Constants =====================================================


	//################## class fields ################################################################################

	private static final Log log = LogFactory.getLog(InfomanIOAdapter.infomanIOAdapterClass == null ? (InfomanIOAdapter.infomanIOAdapterClass=classForName("de.seldelia.infoman.impl.io.InfomanIOAdapter")) : InfomanIOAdapter.infomanIOAdapterClass);

	//################## number constants for digital and analog inputs ##############################################

	// number of configured analog inputs
	private static final int ANALOG_INPUT_COUNT = 2;
	//number of temperature inputs
	private static final int TEMP_INPUT_COUNT = 1;
	//number of digital inputs
	private static final int DIGITAL_INPUT_COUNT = 16;
	//number of configured digital outputs
	private static final int DIGITAL_OUTPUT_COUNT = 4;
	//number of counter inputs
	private static final int COUNTER_INPUT_COUNT = 2;
	// prefix for negated alias (in infoman config)
	protected static final String NEGATED_PREFIX = "!";

    // === Fields ========================================================
	//################## handler fields ##############################################################################

	//implemented InfomanIO
	private InfomanIO infomanIO;
	//registered analog inputs
	private Map analogInputs;
	//registered counter inputs
	private Map counterInputs;
	//registered digital inputs
	private Map digitalInputs;
	//temperature average handler
	private Map temperatureAvgHandlers;
	//temperature input handler
	private Map temperatureInputs;

    // === Methods =======================================================

	/** callback method for events. dispatches the event by its type to the digital, analog,
	 * temperature or counter input handling.
	 * @param event event to be handled by this callback
	 */
	public void infomanIOEvent(InfomanIOEvent event) {

		if (log.isTraceEnabled()) {
			long currentTime = System.currentTimeMillis();
			long eventAge = currentTime - event.getEventTime();
			long notifyAge = currentTime - event.getNotifyTime();
			log.trace("infomanIOEvent() " + event+" eventAge: "+eventAge+" notifyAge: "+notifyAge);
		}

		switch (event.getType()) {
			case 0:
				handleDigitalInputEvent(event);
				break;
			case 1:
				handleAnalogInputEvent(event);
				break;
			case 2:
				handleTemperatureInputEvent(event);
				break;
			case 3:
			case 4:
				handleCounterInputEvent(event);
				break;
			default:
				log.warn("unkown or currently not supported event type");
		}
	}

	/** initialisation method.
	 * configures all inputs and outputs and registers this adapter as listener at the IO implementation.
	 */
	public void init() throws Exception {
		infomanIO = InfomanIOUtil.getSharedInstance().getInfomanIOImpl();

		configureDigitalInputs();
		configureDigitalOutputs();
		configureCounterInputs();
        buildAnalogInputAliases();
		configTemperatureInputs();

		infomanIO.addInfomanIOListener(this);
		infomanIO.beginEventListening();
    }

	/**
	 * build {@link de.seldelia.infoman.impl.io.analog.AnalogInputHandler}s from configuration
	 */
    @SuppressWarnings("unchecked")
	protected void buildAnalogInputAliases() {
		log.trace("buildAnalogInputAliases()");

		Map inputs = MapUtils.predicatedMap(new HashMap(ANALOG_INPUT_COUNT), PredicateUtils.instanceofPredicate(integerClass == null ? (integerClass=classForName("java.lang.Integer")) : integerClass), PredicateUtils.instanceofPredicate(analogInputHandlerClass == null ? (analogInputHandlerClass=classForName("de.seldelia.infoman.impl.io.analog.AnalogInputHandler")) : analogInputHandlerClass));

		for (int addressNumber = 0; addressNumber<ANALOG_INPUT_COUNT; addressNumber++) {
			try {
				AnalogInputHandler inputHandler = configureInput(addressNumber);
				if(log.isTraceEnabled())
					log.trace("buildAnalogInputAliases() "+inputHandler);
				if (inputHandler!=null)
					inputs.put(new Integer(addressNumber), inputHandler);
			}
			catch(Exception ex) {
				log.error("buildAnalogInputAliases() runs into", ex);
			}
		}
		analogInputs = Collections.unmodifiableMap(inputs);
	}

	/**
	 * configures temperature inputs and their optional average handlers from configuration.
	 */
	@SuppressWarnings("unchecked")
	protected void configTemperatureInputs() {
		log.trace("configTemperatureInputs()");

		Map temperatureInputs = MapUtils.predicatedMap(new HashMap(TEMP_INPUT_COUNT), PredicateUtils.instanceofPredicate(integerClass == null ? (integerClass=classForName("java.lang.Integer")) : integerClass), PredicateUtils.instanceofPredicate(stringClass == null ? (stringClass=classForName("java.lang.String")) : stringClass));
		Map temperatureAvgHandler = MapUtils.predicatedMap(new HashMap(TEMP_INPUT_COUNT), PredicateUtils.instanceofPredicate(integerClass == null ? (integerClass=classForName("java.lang.Integer")) : integerClass), PredicateUtils.instanceofPredicate(temperatureAvgerageHandlerClass == null ? (temperatureAvgerageHandlerClass=classForName("de.seldelia.infoman.impl.io.InfomanIOAdapter$TemperatureAvgerageHandler")) : temperatureAvgerageHandlerClass));

		for (int addressNumber = 0; addressNumber<TEMP_INPUT_COUNT; addressNumber++) {
			String configStr = InfomanMain.getConfiguration().getProperty("io.temp"+addressNumber);
			if (configStr!=null && !configStr.trim().equals("")) {
				StringTokenizer tokenizer = new StringTokenizer(configStr.trim());
				String alias = tokenizer.nextToken().trim();

				Long pollingInterval = Long.valueOf(tokenizer.nextToken().trim());
				Float deltaUp = Float.valueOf(tokenizer.nextToken().trim());
				Float deltaDown = Float.valueOf(tokenizer.nextToken().trim());

				Map params = new HashMap();
				params.put("pollingInterval", pollingInterval);
				params.put("fallDelta", deltaDown);
				params.put("raiseDelta", deltaUp);
				if (tokenizer.hasMoreTokens())
					try {
						TemperatureAvgerageHandler avgHandler = new TemperatureAvgerageHandler(addressNumber, Integer.parseInt(tokenizer.nextToken().trim()), Long.parseLong(tokenizer.nextToken().trim()));
						temperatureAvgHandler.put(new Integer(addressNumber), avgHandler);
					}
					catch (Exception ex) {
						log.error("runs during setup average parameters into configuration error", ex);
					}

				try {
					infomanIO.configTemperatureInput(addressNumber, params);
				}
				catch(IOException ex) {
					log.error("runs during config analog input into", ex);
				}

				temperatureInputs.put(new Integer(addressNumber), alias);
			}
		}
		this.temperatureInputs = Collections.unmodifiableMap(temperatureInputs);
		this.temperatureAvgHandlers = Collections.unmodifiableMap(temperatureAvgHandler);
	}

    /**
     * processes counter input configuration and configures the counter inputs
     * of the IO implementation from the corresponding configuration string.
     */
    @SuppressWarnings("unchecked")
	protected void configureCounterInputs() throws IOException {
        log.trace("configureCounterInputs()");

		Map counterInputs = MapUtils.predicatedMap(new HashMap(COUNTER_INPUT_COUNT), PredicateUtils.instanceofPredicate(integerClass == null ? (integerClass=classForName("java.lang.Integer")) : integerClass), PredicateUtils.instanceofPredicate(stringClass == null ? (stringClass=classForName("java.lang.String")) : stringClass));

		for (int address = 0; address<COUNTER_INPUT_COUNT; address++) {
            String configStr = InfomanMain.getConfiguration().getProperty("io.counter"+address, "").trim();
            if (configStr.length()>0) {
				CounterConfiguration config = parseCounterInput(configStr);
				config.setAddress(address);
				if(config.getType().equals("frequency")) {
					//try to determine frequency precision divisor
					try {
						config.setFrequencyPrecisionDivisor(Integer.parseInt(InfomanMain.getConfiguration().getProperty("io.counter"+address+".frequencyPrecisionDivisor").trim()));
					}
					catch(NumberFormatException ex) {
						if(log.isErrorEnabled())
							log.error("io.counter" + address+".frequencyPrecisionDivisor is not a number", ex);
					}
					catch(Exception ex) {
						if(log.isErrorEnabled())
							log.error("io.counter" + address+".frequencyPrecisionDivisor is not a valid divisor", ex);
					}
				}
				if(log.isTraceEnabled())
					log.trace("configureCounterInputs() "+config);
				counterInputs.put(new Integer(config.getAddress()), config.getAlias());
				infomanIO.configCounterInput(config);
            }
        }
        this.counterInputs = Collections.unmodifiableMap(counterInputs);

		log.trace("configureCounterInputs() done");
    }

	/**
	 * sets configuration for digital inputs. see {@link #parseDigitalInput(String)}
	 * for parsing details.
	 */
	@SuppressWarnings("unchecked")
	protected void configureDigitalInputs() throws IOException {
        log.trace("configureDigitalInputs()");
		Map digitalInputs = MapUtils.predicatedMap(new HashMap(DIGITAL_INPUT_COUNT), PredicateUtils.instanceofPredicate(integerClass == null ? (integerClass=classForName("java.lang.Integer")) : integerClass), PredicateUtils.instanceofPredicate(stringClass == null ? (stringClass=classForName("java.lang.String")) : stringClass));
		for (int address = 0; address<DIGITAL_INPUT_COUNT; address++) {
            String configStr = InfomanMain.getConfiguration().getProperty("io.in"+address, "").trim();
            if (configStr.length()>0) {
				DigitalInputConfiguration config = parseDigitalInput(configStr);
				config.setAddress(address);
				if(log.isTraceEnabled())
					log.trace("configureDigitalInputs() "+config);
				digitalInputs.put(new Integer(config.getAddress()), config.getAlias());
				infomanIO.configDigitalInput(config);
            }
        }
        this.digitalInputs = Collections.unmodifiableMap(digitalInputs);

		log.trace("configureDigitalInputs() done");
    }

	/**
	 * configures digital outputs.<br>
	 * <br>
	 * <u>digital outputs</u>
	 *
	 * the following syntax is expected for a digital output port: <blockquote><pre> blackboard-alias</pre></blockquote>
	 * a {@link DigitalOutputHandler} is registered as observer of this alias at the default blackboard.
	 * <br><br>
	 * <u>notes</u><br>
	 * <ul>
	 *      <li>if you have to negate the digital output value, write a '<code>!</code>' char in front (!) of the
	 *      blackboard alias.</li>
	 * </ul>
	 */
	@SuppressWarnings("unchecked")
	protected void configureDigitalOutputs() throws IOException{
        log.trace("configureDigitalOutputs()");
        for (int address = 0; address<DIGITAL_OUTPUT_COUNT; address++) {
            String configStr = InfomanMain.getConfiguration().getProperty("io.out"+address, "").trim();
            if (configStr.length()>0) {
                DigitalOutputConfiguration config = parseDigitalOutput(configStr);
				config.setAddress(address);
				if(log.isTraceEnabled())
					log.trace("configureDigitalOutputs() "+config);
				DigitalOutputHandler handler = new DigitalOutputHandler(config.getAddress());
				Main.blackboard.addObserver(handler, config.getAlias());
				infomanIO.configDigitalOutput(config);
            }
        }
    }

	/** factory method creating an {@link de.seldelia.infoman.impl.io.analog.AnalogInputHandler}
	 * and subsequently configures the handler based on configuration values.
	 * the value of <code>io.ina.<i>number</i></code> is the alias, all properties with this
	 * prefix are handed over to the handler factory, e.g.:<br>
	 * <blockquote><pre>io.ina.1=test
	 * io.ina.1.pollingInterval=1000</pre></blockquote>
	 * @param addressNumber address of ADC which should be configured by the returning handler.
     * this parameter must be less then {@link #ANALOG_INPUT_COUNT}.
	 * @return the configured handler or <code>null</code> if the input is not configured
	 */
	protected AnalogInputHandler configureInput(int addressNumber) {
		String key = "io.ina."+addressNumber;
		if(log.isTraceEnabled())
			log.trace("configureInput() addressNumber: "+addressNumber+" key: "+key);

		convertAnalogInputConfiguration(addressNumber);
		String configStr = StringUtils.trimToNull(InfomanMain.getConfiguration().getProperty(key));
		if (configStr == null)
			return null;

		Properties subConfiguration = ConfigParserUtil.getAllPropertiesByPrefix(InfomanMain.getConfiguration(), key);
		subConfiguration.setProperty("alias", configStr);
		subConfiguration.setProperty("addressNumber", Integer.toString(addressNumber));
		AnalogInputHandler inputHandler = AnalogInputHandlerFactory.create(subConfiguration);

		inputHandler.setInfomanIO(infomanIO);
		inputHandler.init();

		return inputHandler;
    }

	/** converts the old configuration syntax into the new properties configuration. if old syntax is detected
	 * and no new syntax is given a conversion will be done.<br><br>
	 * old syntax is:<br>
	 * <code>io.ina<i>number</i>=alias pollingInterval fireDeltaUp fireDeltaDown [measurementCount measurementInterval] [condition]</code><br>
	 * new syntax looks as follows:<br>
	 * <code>io.ina.<i>number</i>=alias<br>
	 * io.ina.<i>number</i>.pollingInterval=value</code><br>
	 * and so on for the properties:
	 * <code>
	 *      <li>pollingInterval</li>
	 *      <li>fireDeltaUp</li>
	 *      <li>fireDeltaDown</li>
	 *      <li>mode.avgTimeInterval.measurementCount</li>
	 *      <li>mode.avgTimeInterval.measurementInterval</li>
	 *      <li>condition</li>
	 * </code>
	 *
	 * @param addressNumber port address of analog input
	 */
	protected void convertAnalogInputConfiguration(int addressNumber) {
		//###########################################################
		//new syntax available -> nothing to convert
		//###########################################################

			if(isConfigurationAvailable("io.ina."+addressNumber))
				return;

		//###########################################################
		//not available
		//###########################################################

			//old syntax is given -> convert old to new configuration

			if (isConfigurationAvailable("io.ina"+addressNumber)) {
				Properties configuration = InfomanMain.getConfiguration();
				String configStr = StringUtils.trimToNull(configuration.getProperty("io.ina"+addressNumber));
				StringTokenizer tokenizer = new StringTokenizer(configStr.trim());

				String prefix = "io.ina."+addressNumber;

				//configure new property set with old properties
				configuration.setProperty(prefix, tokenizer.nextToken().trim());
				configuration.setProperty(prefix+".pollingInterval", tokenizer.nextToken().trim());
				configuration.setProperty(prefix+".fireDeltaUp", tokenizer.nextToken().trim());
				configuration.setProperty(prefix+".fireDeltaDown", tokenizer.nextToken().trim());
				if (tokenizer.hasMoreTokens()) {
					configuration.setProperty(prefix+".mode.avgTimeInterval.measurementCount", tokenizer.nextToken().trim());
					configuration.setProperty(prefix+".mode.avgTimeInterval.measurementInterval", tokenizer.nextToken().trim());
				}
					//condition is an optional parameter
					if (tokenizer.hasMoreTokens()) {
					configuration.setProperty(prefix+".condition", tokenizer.nextToken().trim());
				}
			}
	}

	/**
	 * callback method handling analog input events by delegating them to the
	 * registered {@link de.seldelia.infoman.impl.io.analog.AnalogInputHandler} of the event address.
	 * @param event event to be handled
	 */
	protected void handleAnalogInputEvent(InfomanIOEvent event) {
		Integer key = new Integer(event.getAddress());
		if(this.analogInputs.containsKey(key)) {
			AnalogInputHandler inputHandler = (AnalogInputHandler) this.analogInputs.get(key);
			inputHandler.handleAnalogInputEvent(event);
		}
	}

	/**
	 * puts the counter value, or the frequency for frequency counter events,
	 * into the blackboard under the alias registered for the event address.
	 * @param event event to be handled
	 */
	protected void handleCounterInputEvent(InfomanIOEvent event) {
		Integer key = new Integer(event.getAddress());
		if(this.counterInputs.containsKey(key)) {
			if(log.isDebugEnabled())
				log.debug("handleCounterInputEvent() handle event "+event);
			String alias = (String) this.counterInputs.get(key);
			Object value;
			if (event.getType() == 4)
				value = new Float(event.getCounterFrequency());
			else
				value = new Integer(event.getCounterValue());
			Main.blackboard.put(alias, value);
		}
		else {
			if(log.isTraceEnabled())
				log.trace("handleCounterInputEvent() unhandled event "+event);
		}
	}

	/**
	 * handle digital input events by setting
	 * the mapped infoman framework blackboard key for this digital input to the new value of the
	 * corresponding digital input port. keys get initialised in {@link #configureDigitalInputs()}.
	 * @param event to be handled
	 */
	protected void handleDigitalInputEvent(InfomanIOEvent event) {
		Integer key = new Integer(event.getAddress());
		if(this.digitalInputs.containsKey(key)) {
			if(log.isDebugEnabled())
				log.debug("handleDigitalInputEvent() handle event "+event);

			String alias = (String) this.digitalInputs.get(key);
			boolean value = event.isBooleanValue();
			Main.blackboard.put(alias, (value ? Boolean.TRUE : Boolean.FALSE));
		}
		else {
			if(log.isTraceEnabled())
				log.trace("handleDigitalInputEvent() unhandled event "+event);
		}
	}

	/**
	 * handles temperature input events. if an average handler is configured for the address
	 * the average is built in a separate daemon thread, otherwise the value is put into the blackboard directly.
	 * @param event event to be handled
	 */
	protected void handleTemperatureInputEvent(InfomanIOEvent event) {
		Integer key = new Integer(event.getAddress());
		if (this.temperatureInputs.containsKey(key)) {
			String alias = (String) temperatureInputs.get(key);
			if (this.temperatureAvgHandlers.containsKey(key)) {
				final TemperatureAvgerageHandler avgHandler =(TemperatureAvgerageHandler) temperatureAvgHandlers.get(key);
				Runnable tempHandlerRunner = new Runnable() {
					public void run() {
						avgHandler.buildAvg(event.getTempValue());
					}
				};
				Thread thread = new Thread(DefaultThreadGroup.getSharedInstance(), tempHandlerRunner);
				thread.setDaemon(true);
				thread.start();
			}
			else
				Main.blackboard.put(alias, new Float(event.getTempValue()));
		}
	}

	/** checks whether a configuration for the given key is available.
	 */
	protected boolean isConfigurationAvailable(String key) {
		return ConfigParserUtil.isConfigurationAvailable(InfomanMain.getConfiguration(), key);
	}

	/**
	 * parse counter input configuration parameters into a {@link de.seldelia.infoman.io.CounterConfiguration}.
	 * @param configStr configuration string
	 * @return config object - is build and returned.
	 */
	protected CounterConfiguration parseCounterInput(String configStr) {
		StringTokenizer configTokenizer = new StringTokenizer(configStr.trim());
		CounterConfiguration config = new CounterConfiguration();

		config.setAlias(configTokenizer.nextToken());
		if (configTokenizer.hasMoreTokens())
				try {
					config.setType(configTokenizer.nextToken());
				}
				catch (IllegalArgumentException ex) {
					log.error("parseCounterInput() unkown counter type", ex);
				}

		try {
			if (configTokenizer.hasMoreTokens())
				config.setFireDelta(Integer.parseInt(configTokenizer.nextToken()));
		}
		catch(NumberFormatException ex) {
			log.error("parseCounterInput() runs during fire delta parsing into", ex);
		}

		return config;
	}

	/**
	 * parse digital input config - the configuration fields are separated by spaces or
	 * tabulators.
	 * @param configStr configuration string
	 * @return build configuration
	 */
	protected DigitalInputConfiguration parseDigitalInput(String configStr) {
		StringTokenizer configTokenizer = new StringTokenizer(configStr.trim());
		DigitalInputConfiguration config = new DigitalInputConfiguration();

			//determine negated flag
			String alias = configTokenizer.nextToken();
			if (alias.startsWith(NEGATED_PREFIX)) {
				config.setNegated(true);
				alias = alias.substring(1);
			}
			config.setAlias(alias);

			if (configTokenizer.hasMoreTokens())
				config.setDebounce(Long.parseLong(configTokenizer.nextToken()));
			if (configTokenizer.hasMoreTokens())
				config.setTriggerEdge(configTokenizer.nextToken());

		return config;
	}

	/**
	 * parse digital output config.
	 * @param configStr configuration string
	 * @return build configuration
	 */
	protected DigitalOutputConfiguration parseDigitalOutput(String configStr) {
		StringTokenizer configTokenizer = new StringTokenizer(configStr.trim());
		DigitalOutputConfiguration config = new DigitalOutputConfiguration();

			//determine negated flag
			String alias = configTokenizer.nextToken();
			if (alias.startsWith(NEGATED_PREFIX)) {
				config.setNegated(true);
				alias = alias.substring(1);
			}
			config.setAlias(alias);

		return config;
	}

	// === Inner classes =================================================


	/**
	 * builds an average of a fired temperature value by taking further
	 * measurements of the same temperature input.
	 */
	class TemperatureAvgerageHandler extends AnalogAverageHandler {
		public TemperatureAvgerageHandler(int address, int baseCount, long baseInterval) {
			super(address, baseCount, baseInterval);
		}

		/** measure 'average' temperature value, i.e. calculate temperature average after
		 * retrieving and adding further values from the same temperature input
		 * with a sleep in between of 'baseInterval'. the sum of all 'baseCount' values,
		 * the given one included, is divided by 'baseCount' and fired.
		 */
		@SuppressWarnings("synthetic-access")
		protected void buildAvg(float currentValue) {
			float avg = currentValue;

			for (int index = 1; index<baseCount; index++) {
				//wait given 'baseInterval' for another temp value measurement
				try{
					Thread.sleep(baseInterval);
				}
				catch(InterruptedException ex) {
					log.error("runs during sleep into", ex);
				}

				//add temperature to avg
				try {
					avg += infomanIO.getTemperature(address);
				}
				catch(IOException ex) {
					log.error("runs during getAnalogInput into", ex);

						//on exception the current value is used instead
						avg += currentValue;
				}
			}

			avg /= baseCount;
			fire(avg);
		}

		protected void fire(float value) {
			String alias = (String)temperatureInputs.get(new Integer(address));
			if (alias!=null)
				Main.blackboard.put(alias, new Float(value));
		}

	}

	/**
	 * sets a digital output on blackboard value changes. a <code>java.lang.Boolean</code>
	 * value sets the output directly, a {@link de.seldelia.util.blackboard.Blinker} switches the
	 * output on and off in timed mode.
	 */
	class DigitalOutputHandler implements BlackboardItemObserver, BlinkerListener {

		// === Fields ===============================================

		private Blinker currentBlinker;
		/**digital output address*/
		private  int digitalOutputAddress;

		// === Constructors of inner class DigitalOutputHandler =====

		/**
		 * constructor sets with given digital output address.
		 * @param digitalOutputAddress
		 */
		public DigitalOutputHandler(int digitalOutputAddress) {
			this.digitalOutputAddress = digitalOutputAddress;
		}

		// === Public /Protected Methods ============================

		/**
		 * implements change behaviour. if item is a <code>java.lang.Boolean</code> instance
		 * <code>InfomanIO#setDigitalOutput(int, boolean)</code> will
		 * be called syncronously. other currently suported item object is an instance of
		 * {@link de.seldelia.util.blackboard.Blinker}.
		 * @param key name of the item to be changed
		 * @param item new item to be watched
		 */
		public void blackboardItemChanged(String key, Object item) {
			if (item instanceof Boolean) {
				blinkerFinished(currentBlinker);

				Boolean value = (Boolean) item;

				if(log.isTraceEnabled())
					log.trace("setDigitalOutput() before, key: "+key+" value: "+item);
				try {
					infomanIO.setDigitalOutput(digitalOutputAddress, value);
				}
				catch(IOException ex) {
					log.error("runs during set digital output into", ex);
				}
				if(log.isTraceEnabled())
					log.trace("setDigitalOutput() after, key: "+key+" value: "+item);
			}
			else if (item instanceof Blinker) {
				synchronized(this) {
					blinkerFinished(currentBlinker);
					currentBlinker = (Blinker)item;
					currentBlinker.addListener(this);
					currentBlinker.execute(Main.timer);
				}
			}
			else if (log.isErrorEnabled()) {
				if (item!=null)
					log.error("DigitalOutputHandler can't deal with "+item+" class: "+item.getClass());
				else
					log.error("DigitalOutputHandler item set to null. key: "+key);
			}
		}

		// === Implemented Methods from BlinkerListener =============

		/**
		 * value switch method used in timed mode for digital outputs.
		 * this method switches on and off the digital output using the {@link de.seldelia.infoman.io.InfomanIO}
		 * implementation.
		 * @param value new value of the output
		 */
		public void blinkerChange(boolean value) {
			try {
				infomanIO.setDigitalOutput(digitalOutputAddress, value);
			}
			catch(IOException ex) {
				log.error("runs during set digital output into", ex);
			}
		}

		/**
		 * this method deregistres the given blinker if it is the current blinker and
		 * cancels it if it is empty.
		 */
		public void blinkerFinished(Blinker blink) {
			synchronized(this) {
				if (currentBlinker!=null && currentBlinker == blink) {
					currentBlinker.removeListener(this);
					if (currentBlinker.isEmpty())
						currentBlinker.cancel();
					currentBlinker=null;
				}
			}
		}

	}

	/**
	 * class processes average measurement based on given average parameters.
	 * <code>baseCount</code> indicates the
	 * number of measurements, <code>baseInterval</code> is the interval of these
	 * measurements. a base count 5 and a base interval 20 thus indicates five
	 * measurements each 20 ms.<br>
	 * the added values are divided by the base count value using int arithmetic.
	 */
	class AnalogAverageHandler {

		// === Fields ===============================================

			/**average base count*/
			protected int baseCount;

			/**average base interval in ms */
			protected long baseInterval;

			/**port address of the handler*/
			protected int address;

		// === Constructors/Destructor ===============================

			public AnalogAverageHandler(int address, int baseCount, long baseInterval) {
				if (baseCount<0||baseInterval<0)
					throw new IllegalArgumentException("parameter baseCount or baseInterval cannot be less then 0");

				this.address = address;
				this.baseCount = baseCount;
				this.baseInterval = baseInterval;
			}

		// === Public/Protected Methods ==============================

			/**
			 * measure 'average' analog value, i.e. calculate the average after
			 * retrieving and adding further values from the same analog input
			 * with a sleep in between of 'baseInterval'. the sum of all 'baseCount' values,
			 * the given one included, is divided by 'baseCount' and fired.
			 */
			@SuppressWarnings("synthetic-access")
			protected void buildAvg(int currentValue) {
				int avg = currentValue;

				for (int index = 1; index<baseCount; index++) {
					//wait given 'baseInterval' for another measurement
					try{
						Thread.sleep(baseInterval);
					}
					catch(InterruptedException ex) {
						log.error("runs during sleep into", ex);
					}

					//add analog value to avg
					try {
						avg += infomanIO.getAnalogInput(address);
					}
					catch(IOException ex) {
						log.error("runs during getAnalogInput into", ex);

						//on exception the current value is used instead
						avg += currentValue;
					}
				}

				avg /= baseCount;
				fire(avg);
			}

			protected void fire(int value) {
				AnalogInputHandler inputHandler = (AnalogInputHandler)analogInputs.get(new Integer(address));
				if (inputHandler!=null)
					Main.blackboard.put(inputHandler.getAlias(), new Integer(value));
			}

	}
	
	// cached class objects used for the class lookups above
	static Class infomanIOAdapterClass;
	static Class integerClass;
	static Class analogInputHandlerClass;
	static Class stringClass;
	static Class temperatureAvgerageHandlerClass;
	
	static Class classForName(String className) {
 		try {
 			return Class.forName(className);
 		} catch (ClassNotFoundException e) {
 			throw new NoClassDefFoundError(e.getMessage());
 		}
 		
 	}
}
