/*
 * Runs each Task on the supplied executor, wrapped in a ScheduledRunner that is also given this
 * runner.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskRunner {

  final static String tag = TaskRunner.class.getSimpleName();

  private final ExecutorService executor;

  public TaskRunner(ExecutorService executor) {
    this.executor = executor;
  }

  public void execute(Task task) {
    executor.submit(new ScheduledRunner(this, task));
  }
}
