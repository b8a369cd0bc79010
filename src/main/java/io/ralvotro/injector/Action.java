package io.ralvotro.injector;

import org.gradle.api.Task;

/**
 * A build step that hooks itself onto the tasks it belongs to; doAction is offered every task.
 */
public interface Action {
    void doAction(Task task);
}
