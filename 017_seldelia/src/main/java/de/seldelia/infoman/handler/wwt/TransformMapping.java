/*
 * Pairs a base value with its transformed value, used as range endpoints.
 */
package de.seldelia.infoman.handler.wwt;

class TransformMapping {
    int value;
    int transformedValue;
}
