/*
 * Wraps a screen identifier as a map key; equality and hash delegate to the wrapped value, which
 * must be non-null.
 */
package com.apptimize;

public class ScreenKey {

  private Object value;

  ScreenKey(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ScreenKey && value.equals(((ScreenKey) obj).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }
}
