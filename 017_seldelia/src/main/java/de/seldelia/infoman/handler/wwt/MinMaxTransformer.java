/*
 * Maps a number linearly from the base range of min and max onto their transformed range, and
 * clamps inputs outside the base range to the end values.
 */
package de.seldelia.infoman.handler.wwt;

class MinMaxTransformer extends Transformer {
    
    TransformMapping max;
    TransformMapping min;
    
    Number transform(Number number) {
        // intValue truncates the input before comparing, so 4.9 counts as 4.
        if (number.intValue() < min.value) return new Double(min.transformedValue);
        if (number.intValue() > max.value) return new Double(max.transformedValue);
        
        //relative position in base range with [0,1]
        double value = number.intValue() - min.value;
        double range = max.value - min.value;
        double factor = value / range;
        //scale transformation range
        int transformedRange = max.transformedValue - min.transformedValue;
        //add offset
        double transformedValue = transformedRange * factor + min.transformedValue;
        
        // With min 0→10 and max 100→30, input 50 gives factor 0.5 and 20*0.5+10 = 20.0.
        return new Double(transformedValue);
    }
}
