package com.apptimize;

public class ValueHolder2 {

  private Object value;

  private ValueHolder2(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ValueHolder2 && value.equals(((ValueHolder2) obj).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  ValueHolder2(Object value, HolderAccess access) {
    this(value);
  }
}
