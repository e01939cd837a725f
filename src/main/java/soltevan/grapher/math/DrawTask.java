package soltevan.grapher.math;

/**
 * A drawing task, flagged as major or not.
 */
public abstract class DrawTask implements Runnable {
    /**
     * Fixed when the task is created and never changed.
     */
    private final boolean major;

    public DrawTask(boolean major) {
        this.major = major;
    }

    public boolean isMajor() {
        return major;
    }

}
