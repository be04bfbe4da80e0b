/*
 * Callback that receives a value together with the integer attribute id it belongs to.
 */
package com.apptimize;

public interface ValueCallback {

    void accept(Object value, int attributeId);

}
