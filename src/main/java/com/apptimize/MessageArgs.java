package com.apptimize;

class MessageArgs {

    public MessageArgs(String message, Object[] args){
        this.message = message;
        this.args = args;
    }

    private String message;
    private Object[] args;

    static String _access$100(MessageArgs messageArgs) {
        return messageArgs.message;
    }

    static Object[] _access$200(MessageArgs messageArgs) {
        return messageArgs.args;
    }
}
