/*
 * Pairs a message with its argument array, stored as given without copying, and read back only
 * through the static messageOf and argsOf, which throw NullPointerException when passed null.
 */
package com.apptimize;

class MessageArgs {

    public MessageArgs(String message, Object[] args){
        this.message = message;
        this.args = args;
    }

    private String message;
    private Object[] args;

    static String messageOf(MessageArgs messageArgs) {
        return messageArgs.message;
    }

    static Object[] argsOf(MessageArgs messageArgs) {
        return messageArgs.args;
    }
}
