package unnamed;

/** Receives the progress of a long task. */
public interface ProgressListener {
    /**
     * Answers whether the long task is still in progress.
     */
    boolean isRunning();

    void setMessage(String message);
}
