/*
 * Holds a url and its callback for a URL load handler. When run, it wraps a UrlResponseHandler
 * around itself and passes it, with lookupKey, to SafeRunner.run under UrlLoadHandler.tag. The
 * handler is given this task, whose fields hold the url and the callback.
 */
package com.apptimize;

/** @exclude */
class UrlCallbackTask extends Task {

    final UrlLoadHandler owner;

    final String url;

    final UrlCallback callback;

    private static final String lookupKey = decode("");

    UrlCallbackTask(UrlLoadHandler owner,
                    String url,
                    UrlCallback callback) {
        this.owner = owner;
        this.url = url;
        this.callback = callback;
    }

    // Reverses the XOR encoding of the embedded string.
    private static String decode(String encoded) {
        // Uses position-keyed XOR with this class's five keys; for example, index 2 uses key 46,
        // and index 5 wraps back to key 78 because 5 % 5 = 0.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        SafeRunner.run(UrlLoadHandler.tag, new UrlResponseHandler(this), lookupKey);
    }

}
