package io.evdezo.tasks;

/**
 * Stand-in for the Evdezo SDK's task type (no registry serves it); TaskRunner only takes it, so it
 * has no members.
 */
public interface Task {
}
