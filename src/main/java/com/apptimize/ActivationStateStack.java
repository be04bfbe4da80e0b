package com.apptimize;

/**
 * Stack of activation flags, one derived from each matching component.
 */

class ActivationStateStack extends ScopedStateStack<Component, Boolean> {
  private SettingsResolver stateSource;
  private FlagSource flagSource;
  private IdSetFilter configSource;

  public ActivationStateStack() {
    super(Component.class, true);
  }

  @Override
  protected Boolean convert(Component val) {
    if (configSource.hasIds() && val instanceof EntityRef) {
      return configSource.evaluate();
    } else {
      boolean parent = this.current();
      if (!stateSource.isAllowed()) {
        parent = false;
      }
      if (val instanceof FilterComponent && !flagSource.isActive()) {
        parent = false;
      }
      if (stateSource.isRestricted()) {
        parent = true;
      }
      if (configSource.isForced()) {
        parent = true;
      }
      return parent;
    }
  }

  static FlagSource _access$1102(ActivationStateStack stack, FlagSource flagSource) {
    stack.flagSource = flagSource;
    return flagSource;
  }

  static SettingsResolver _access$1202(ActivationStateStack stack, SettingsResolver stateSource) {
    stack.stateSource = stateSource;
    return stateSource;
  }

  static IdSetFilter _access$1302(ActivationStateStack stack, IdSetFilter configSource) {
    stack.configSource = configSource;
    return configSource;
  }
}
