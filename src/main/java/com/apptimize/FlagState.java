/*
 * Non-instantiable holder of one package-visible static boolean flag, initially false.
 */
package com.apptimize;

final class FlagState {
    static boolean flag = false;

    private FlagState() {
    }
}
