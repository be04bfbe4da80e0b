package com.apptimize;

public interface ValueCallback {

    void accept(Object value, int attribute_id);

}
