package com.apptimize;

/**
 * A node that admits only a share of the devices.
 */
public interface FilterComponent extends Component {
    /** Share of devices admitted, 0..1. */
    double getAllocation();

    /** Stable seed that, with the client id, decides a device's place in the allocation. */
    String getAllocationSeed();
}
