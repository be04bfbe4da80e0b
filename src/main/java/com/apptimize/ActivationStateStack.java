/*
 * Computes the flag pushed for each matching component: a Variant takes the id filter's evaluation
 * when that filter has ids, and every other case starts from the enclosing flag.
 */
package com.apptimize;

/**
 * Stack of activation flags, one derived from each matching component.
 */

class ActivationStateStack extends ScopedStateStack<Component, Boolean> {
  SettingsResolver stateSource;
  FlagSource flagSource;
  IdSetFilter configSource;

  public ActivationStateStack() {
    super(Component.class, true);
  }

  @Override
  protected Boolean convert(Component val) {
    if (configSource.hasIds() && val instanceof Variant) {
      return configSource.evaluate();
    } else {
      boolean parent = this.current();
      if (!stateSource.isAllowed()) {
        parent = false;
      }
      if (val instanceof FilterComponent && !flagSource.isActive()) {
        parent = false;
      }
      // These checks run last, so restricted or forced settings turn the flag on even after the
      // earlier checks cleared it.
      if (stateSource.isRestricted()) {
        parent = true;
      }
      if (configSource.isForced()) {
        parent = true;
      }
      return parent;
    }
  }
}
