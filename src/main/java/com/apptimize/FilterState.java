package com.apptimize;

/**
 * A node whose rules gate the keyed settings inside it.
 */
public interface FilterState extends Component {
}
