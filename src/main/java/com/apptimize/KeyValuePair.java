/*
 * Mutable holder that pairs a key name and index with a value name and index; the constructor only
 * copies its four arguments.
 */
package com.apptimize;

class KeyValuePair {
    public String keyName;
    public int keyIndex;
    public String valueName;
    public int valueIndex;

    public KeyValuePair(String keyName, int keyIndex, String valueName, int valueIndex) {
        this.keyName = keyName;
        this.keyIndex = keyIndex;
        this.valueName = valueName;
        this.valueIndex = valueIndex;
    }
}
