package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** Whether this device falls into the share of devices each allocation node admits (stable per device and node). */
class FlagSource extends ScopedStateStack<FilterComponent, Boolean> {
    private static final String SEPARATOR = ":";

    RuleEvaluator evaluator;

    FlagSource() {
        super(FilterComponent.class, true);
    }

    boolean isActive() {
        return this.current();
    }

    @Override
    protected Boolean convert(final FilterComponent filter) {
        final String id = this.evaluator.getClientId() != null ? this.evaluator.getClientId() : this.evaluator.getSessionId();
        return draw(id, filter.getAllocationSeed()) < filter.getAllocation();
    }

    /** A stable fraction in [0, 1) drawn from a device id and a seed. */
    static double draw(final String id, final String seed) {
        final CRC32 crc = new CRC32();
        crc.update((id + SEPARATOR + seed).getBytes(StandardCharsets.UTF_8));
        return crc.getValue() / (double) (1L << 32);
    }
}
