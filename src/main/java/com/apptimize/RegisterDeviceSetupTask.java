/*
 * Holds the registrar, API client and device guid for one registration. When run, it wraps a
 * RegisterDeviceTask around itself and passes it, with lookupKey, to SafeRunner.run under the
 * registrar's tag. The inner task reads these fields through its owner, and the constructor sets
 * all of them before any run.
 */
package com.apptimize;

/** @exclude */
class RegisterDeviceSetupTask extends Task {

    final DeviceRegistrar registrar;

    final ApiClient apiClient;

    final String guid;

    private static final String lookupKey = decode("");

    RegisterDeviceSetupTask(DeviceRegistrar registrar,
                            ApiClient apiClient,
                            String guid) {
        this.registrar = registrar;
        this.apiClient = apiClient;
        this.guid = guid;
    }

    // Reverses the XOR encoding of the embedded string.
    private static String decode(String encoded) {
        // Uses position-keyed XOR with this class's five keys; for example, index 6 gives 6 % 5 =
        // 1 and key 55.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        SafeRunner.run(DeviceRegistrar.tag, new RegisterDeviceTask(this), lookupKey);
    }

}
