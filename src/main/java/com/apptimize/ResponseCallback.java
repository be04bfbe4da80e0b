/*
 * Handles the HTTP reply to a device registration made by a RegisterDeviceTask. onStart, onError
 * and onComplete only log fixed messages from a static string table under DeviceRegistrar.tag.
 * onResponse reads one field of the JSON body: a value equal to a table constant sets the
 * registered flag on the registrar reached through the task's owner and logs at debug level, while
 * any other value is logged as a warning with the whole body appended. The table is built once at
 * class load by decode.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResponseCallback implements ResponseHandler<JSONObject> {

    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    final RegisterDeviceTask registerTask;

    ResponseCallback(RegisterDeviceTask registerTask) {
        this.registerTask = registerTask;
    }

    /** Decodes an entry of the XOR-encoded string table. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Same scheme as the other tables: each character is XORed with one of five keys picked by
        // index modulo 5, and the result is interned.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void onResponse(JSONObject response, HttpURLConnection request) {
        // optString gives empty text instead of null when the field is absent, so a missing field
        // is compared like any other value rather than throwing; calling equals on the table
        // constant also keeps a null off the left side.
        final String result = response.optString(strings[4]);
        if (strings[3].equals( result )) {
            // Success is recorded on the registrar through registerTask.owner; nothing in this
            // class sets the flag back to false.
            registerTask.owner.registrar.registered.set(true);
            Logger.debug( DeviceRegistrar.tag, strings[2]);
            if (AsyncProvider.state == 0) {
                return;
            }
        }
        Logger.warning(DeviceRegistrar.tag, strings[1] + response.toString());
    }

    @Override
    public void onError(HttpURLConnection request) {
        Logger.errorAltTag(DeviceRegistrar.tag, strings[6]);
    }

    @Override
    public void onStart() {
        Logger.debugAltTag(DeviceRegistrar.tag, strings[0]);
    }

    @Override
    public void onComplete() {
        Logger.errorAltTag(DeviceRegistrar.tag, strings[5]);
    }
}
