package de.seldelia.infoman.handler.wwt;

import de.seldelia.infoman.util.blackboard.rule.Rule;

/**
 * Maps an optional condition to the event type of a measurement event. The
 * {@link MeasurementEventHandler} keeps an ordered list of them and uses the type
 * of the first entry whose condition is missing or evaluates to "true".
 */
class TypeMapper {

    /**
     * Event type (id) used when the condition matches.
     */
    int type;

    /**
     * Condition for this type; <code>null</code> matches always.
     */
    Rule condition;
}
