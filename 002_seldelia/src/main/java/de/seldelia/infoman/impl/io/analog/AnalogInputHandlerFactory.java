/*
 * Builds an AnalogInputHandler subtype from one properties block. The trimmed "mode" value picks
 * the subtype and its mode-specific settings, then the settings shared by every handler are
 * written straight into the handler's fields. A missing or "interval" mode yields the plain
 * handler, and any other unrecognised text throws IllegalArgumentException.
 */
package de.seldelia.infoman.impl.io.analog;

import de.seldelia.util.config.ConfigParserUtil;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public final class AnalogInputHandlerFactory {

    private AnalogInputHandlerFactory() {
    }

    /**
     * Factory method to create an <code>AnalogInputHandler</code> object using the provided
     * Properties instance as configuration input.
     *
     * @param subConfiguration Properties instance containing a valid configuration.
     */
    public static AnalogInputHandler create(final Properties subConfiguration) {
        final AnalogInputHandler handler;
        // Mode names are compared case-sensitively after trimming, and a blank value becomes null,
        // so it falls to the default handler.
        String mode = StringUtils.trimToNull(subConfiguration.getProperty("mode"));

        if ((mode == null) || mode.equals("interval")) {
            handler = new AnalogInputHandler();
        } else if (mode.equals("avgOverCondition")) {
            handler = new AvgOverConditionAnalogInputHandler();
        } else if (mode.equals("avgTimeInterval")) {
            final AvgAnalogInputHandler avgHandler = new AvgAnalogInputHandler();
            handler = avgHandler;
            // Both averaging settings are read only for this mode; the other modes ignore these
            // keys.
            avgHandler.setMeasurementCount(ConfigParserUtil.getInteger(subConfiguration,
                    "mode.avgTimeInterval.measurementCount"));
            avgHandler.setMeasurementInterval(ConfigParserUtil.getInteger(subConfiguration,
                    "mode.avgTimeInterval.measurementInterval"));
        } else if (mode.equals("deltaEndMinusBegin")) {
            handler = new DeltaAnalogInputHandler();
        } else if (mode.equals("deltaBeginMinusEnd")) {
            // This uses the same class as deltaEndMinusBegin; the true constructor argument is the
            // only difference between the two modes.
            handler = new DeltaAnalogInputHandler(true);
        } else if (mode.equals("measureWhenConditionChange")
                || mode.equals("measureOnConditionRaisingEdge")
                || mode.equals("measureOnConditionFallingEdge")) {
            final MeasureOnConditionChangeAnalogInputHandler conditionHandler =
                    new MeasureOnConditionChangeAnalogInputHandler();
            // The combined mode enables both edges and each single-edge mode enables only its own:
            // for example, measureOnConditionFallingEdge gives raising false and falling true.
            conditionHandler.setMeasureRaisingEdge(mode.equals("measureWhenConditionChange")
                                                   || mode.equals("measureOnConditionRaisingEdge"));
            conditionHandler.setMeasureFallingEdge(mode.equals("measureWhenConditionChange")
                                                   || mode.equals("measureOnConditionFallingEdge"));
            handler = conditionHandler;
        } else {
            throw new IllegalArgumentException("unkown input handler type: '" + mode + "'");
        }

        // common properties
        handler.alias = subConfiguration.getProperty("alias");
        // addressNumber and pollingInterval are required. An absent or non-numeric value makes
        // Integer.parseInt throw NumberFormatException, and no handler is returned.
        handler.addressNumber = Integer.parseInt(subConfiguration
                .getProperty("addressNumber"));
        handler.pollingInterval = Integer.parseInt(subConfiguration
                .getProperty("pollingInterval"));

        // The delta thresholds are optional; when a key is absent, the handler's field keeps its
        // initial value.
        if (ConfigParserUtil.isConfigurationAvailable(subConfiguration, "fireDeltaUp")) {
            handler.fireDeltaUp = Integer.parseInt(subConfiguration
                    .getProperty("fireDeltaUp"));
        }

        if (ConfigParserUtil.isConfigurationAvailable(subConfiguration, "fireDeltaDown")) {
            handler.fireDeltaDown = Integer.parseInt(subConfiguration
                    .getProperty("fireDeltaDown"));
        }
        // condition is stored as given and is null when the key is unset.
        handler.condition = subConfiguration.getProperty("condition");

        return handler;
    }
}
