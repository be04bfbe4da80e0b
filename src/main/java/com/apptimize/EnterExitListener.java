/*
 * Enter and exit callbacks, each given the config and a completion Task.
 */
package com.apptimize;

public interface EnterExitListener {
    void onEnter(BaseConfig baseConfig, Task completion);
    void onExit(BaseConfig baseConfig, Task completion);
}
