package measurement;

import android.app.job.JobParameters;

/** The app's measurement job service, told when a job's work is done. */
public interface JobOwner {

    /**
     * Called once the work started for params has finished.
     */
    void jobFinished(JobParameters params);
}
