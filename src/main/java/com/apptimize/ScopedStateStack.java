package com.apptimize;

import java.util.Stack;

/**
 * Keeps a stack of states: a matching object pushes the state converted from it, and a matching
 * object pops the top state.
 */
public abstract class ScopedStateStack<V, S> {
  public static boolean enabled = false;

  private Class<V> valueType;
  private Stack<S> stack = new Stack<>();

  public ScopedStateStack(Class<V> valueType, S defaultState) {
    this.valueType = valueType;
    stack.push(defaultState);
  }

  public void pushIfMatch(Composite comp) {
    if (valueType.isInstance(comp)) {
      stack.push(convert(valueType.cast(comp)));
    }
  }

  public S current() {
    return stack.peek();
  }

  public void popIfMatch(Composite comp) {
    if (valueType.isInstance(comp)) {
      stack.pop();
    }
  }

  protected abstract S convert(V value);
}
