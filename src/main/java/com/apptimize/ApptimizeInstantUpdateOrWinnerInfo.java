package com.apptimize;

/** A setting that applies to every user: an instant update, or the declared winner of a test. */
public class ApptimizeInstantUpdateOrWinnerInfo {
    private final String name;
    private final boolean instantUpdate;
    private final String winningVariantName;

    ApptimizeInstantUpdateOrWinnerInfo(String name, boolean instantUpdate, String winningVariantName) {
        this.name = name;
        this.instantUpdate = instantUpdate;
        this.winningVariantName = winningVariantName;
    }

    public String getName() {
        return name;
    }

    /** @return true for an instant update, false for a declared winner */
    public boolean isInstantUpdate() {
        return instantUpdate;
    }

    /** @return the winning code block of a test, null for an instant update */
    public String getWinningVariantName() {
        return winningVariantName;
    }
}
