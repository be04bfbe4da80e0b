/*
 * Availability comes from the global developer-mode flag, while pausing depends only on the
 * boolean fixed at construction.
 */
package com.apptimize;

final class DeveloperModeProbe implements StatusSource {

  final boolean mightBeDeveloperMode;

  DeveloperModeProbe(boolean mightBeDeveloperMode) {
    this.mightBeDeveloperMode = mightBeDeveloperMode;
  }

  @Override
  public boolean isAvailable() {
    return FeatureFlags.isDeveloperMode();
  }

  @Override
  public boolean isPaused() {
    return mightBeDeveloperMode;
  }
}
