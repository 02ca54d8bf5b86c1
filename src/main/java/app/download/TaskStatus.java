/*
 * Mutable outcome of a task: cancel and success flags, byte count and a code.
 */
package app.download;

public final class TaskStatus {
    public boolean cancelled;
    public boolean success;
    public long bytes;
    public int code;
}
