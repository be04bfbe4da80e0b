/*
 * Holds everything one config update needs and, when run, passes it to the store's processIfNewest
 * in a single call before the wrapped task runs through CallbackTask.
 */
package com.apptimize;

import java.util.Set;

/** End of the onExit chain: evaluates the active config if still the newest, then runs the caller's task. */
class ProcessUpdateTask extends CallbackTask {
    private final BaseConfig rollout;
    private final ConfigUpdate update;
    private final ConfigResult result;
    private final Set<Long> ids;
    private final boolean forced;
    private final EvaluationContext context;

    ProcessUpdateTask(final ConfigStore store, final BaseConfig rollout, final ConfigUpdate update, final ConfigResult result,
                      final Set<Long> ids, final boolean forced, final EvaluationContext context, final Task task) {
        super(store, task);
        this.rollout = rollout;
        this.update = update;
        this.result = result;
        this.ids = ids;
        this.forced = forced;
        this.context = context;
    }

    @Override
    public void run() {
        this.store.processIfNewest(this.rollout, this.update, this.result, this.ids, this.forced, this.context);
        // Runs after the store call, so the caller's task sees the state left by processing this
        // update.
        super.run();
    }
}
