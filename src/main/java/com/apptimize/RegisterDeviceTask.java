/*
 * Performs the registration request for its owning setup task. It logs the registrar's appKey
 * after a fixed prefix, then calls registerDevice with that appKey and the owner's guid, passing a
 * ResponseCallback built around this task to handle the reply.
 */
package com.apptimize;

/** @exclude */
class RegisterDeviceTask extends Task {

    final RegisterDeviceSetupTask owner;

    private static final String lookupKey = decode("");

    RegisterDeviceTask(RegisterDeviceSetupTask owner) {
        this.owner = owner;
    }

    // Reverses the XOR encoding of the embedded string.
    private static String decode(String encoded) {
        // Uses position-keyed XOR with this class's keys; for example, index 4 falls to the
        // default case and uses key 28.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {

        Logger.debug(DeviceRegistrar.tag, lookupKey + this.owner.registrar.appKey);

        // appKey is read again here, so the log line and the request each use the registrar's
        // value at the moment of their read.
        this.owner.apiClient.registerDevice(this.owner.registrar.appKey, this.owner.guid, new ResponseCallback(this));

    }

}
