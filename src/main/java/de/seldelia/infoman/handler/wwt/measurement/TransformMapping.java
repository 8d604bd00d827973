package de.seldelia.infoman.handler.wwt.measurement;

public class TransformMapping {
  double transformedValue;

  int value;

  /**
   * @return the transformedValue
   */
  public double getTransformedValue() {
    return transformedValue;
  }

  /**
   * @return the value
   */
  public int getValue() {
    return value;
  }

  /**
   * @param transformedValue
   *          the transformedValue to set
   */
  public void setTransformedValue(double transformedValue) {
    this.transformedValue = transformedValue;
  }

  /**
   * @param value
   *          the value to set
   */
  public void setValue(int value) {
    this.value = value;
  }

}
