/*
 * Under the store's lock, installs the staged result and processes the update only when there is
 * no active result or the active rollout's revision is not newer. super.run() is called whether or
 * not the result was installed.
 */
package com.apptimize;

import java.util.Set;

/** End of the onEnter chain: makes a staged config active and evaluates it, unless a newer one won meanwhile. */
class StagedUpdateTask extends CallbackTask {
    private final int revision;
    private final ConfigResult staged;
    private final ExperimentConfig config;
    private final ConfigUpdate update;
    private final Set<Long> ids;
    private final boolean processVariants;
    private final EvaluationContext context;

    StagedUpdateTask(final ConfigStore store, final int revision, final ConfigResult staged, final ExperimentConfig config,
                     final ConfigUpdate update, final Set<Long> ids, final boolean processVariants,
                     final EvaluationContext context, final Task task) {
        super(store, task);
        this.revision = revision;
        this.staged = staged;
        this.config = config;
        this.update = update;
        this.ids = ids;
        this.processVariants = processVariants;
        this.context = context;
    }

    @Override
    public void run() {
        synchronized (this.store) {
            final ConfigResult active = this.store.activeState.getResult();
            // Equal revisions still win, so restaging the same revision applies it again: active 5
            // with staged 5 installs, but active 6 with staged 5 does not.
            if (active == null || active.getRollout().getRevision() <= this.revision) {
                this.store.activeState.setResult(this.staged);
                this.store.processUpdate(this.config, this.update, this.staged, this.ids, this.processVariants, this.context);
            }
        }
        super.run();
    }
}
