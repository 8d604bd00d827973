/*
 * Maps a number linearly from the range between min.value and max.value onto the range between
 * their transformed values, clamping out-of-range inputs to the nearer endpoint's transformed
 * value. Both mappings must be set before transform is called.
 */
package de.seldelia.infoman.handler.wwt.measurement;

public class MinMaxTransformer extends Transformer {
  TransformMapping max;

  TransformMapping min;

  /**
   * @return the max
   */
  public TransformMapping getMax() {
    return max;
  }

  /**
   * @return the min
   */
  public TransformMapping getMin() {
    return min;
  }

  /**
   * @param max
   *          the max to set
   */
  public void setMax(TransformMapping max) {
    this.max = max;
  }

  /**
   * @param min
   *          the min to set
   */
  public void setMin(TransformMapping min) {
    this.min = min;
  }

  public Number transform(Number number) {

    if (number.intValue() < min.value) {
      return new Double(min.transformedValue);
    }

    if (number.intValue() > max.value) {
      return new Double(max.transformedValue);
    }

    // The input is truncated to int first. For example, with min 0 mapped to 10, max 100 mapped to
    // 20 and input 50, the factor is 0.5 and the result is 15.
    double value = number.intValue() - min.value;
    double range = max.value - min.value;

    double factor = value / range;

    double transformedRange = max.transformedValue - min.transformedValue;

    double transformedValue = (transformedRange * factor) + min.transformedValue;

    return new Double(transformedValue);
  }
}
