/*
 * Wraps a task so that running it goes through SafeRunner.run under TaskRunner.tag with lookupKey.
 * The call passes a RunnableDelegate, which in turn calls the wrapped task's run.
 */
package com.apptimize;

/** @exclude */
class ScheduledRunner extends Task {

    final TaskRunner taskRunner;

    final Task runnable;

    private static final String lookupKey = decode("");

    ScheduledRunner(TaskRunner taskRunner,
                    Task runnable) {
        this.taskRunner = taskRunner;
        this.runnable = runnable;
    }

    // Reverses the XOR encoding of the embedded string.
    private static String decode(String encoded) {
        // Uses position-keyed XOR with this class's five keys; for example, index 8 gives 8 % 5 =
        // 3 and key 110. Applying it twice returns the input, and intern makes equal results share
        // one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        SafeRunner.run(TaskRunner.tag, new RunnableDelegate(this), lookupKey);
    }

}
