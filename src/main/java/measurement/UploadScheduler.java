/*
 * Reports whether client-side upload can run, and schedules uploads through the platform
 * JobScheduler for the app's measurement job service. Eligibility first asks the package manager
 * whether that service is declared, then whether a JobScheduler has been set. Scheduling assumes
 * both.
 */
package measurement;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import com.google.android.gms.internal.measurement.zzih;

/** Schedules client-side uploads as jobs of the app's measurement job service. */
public final class UploadScheduler extends ScionComponent {

    public JobScheduler jobScheduler;

    public UploadScheduler(MeasurementHost host) {
        super(host);
    }

    private ComponentName jobService() {
        return new ComponentName(host.context, MeasurementUtils.JOB_SERVICE);
    }

    public zzih getUploadEligibility() {
        try {
            host.context.getPackageManager().getServiceInfo(jobService(), 0);
            return jobScheduler != null ? zzih.CLIENT_UPLOAD_ELIGIBLE : zzih.MISSING_JOB_SCHEDULER;
        } catch (PackageManager.NameNotFoundException e) {
            return zzih.MISSING_JOB_SERVICE;
        }
    }

    /** Replaces any pending upload job with one that runs after the delay. */
    public void scheduleUpload(Long delay) {
        // The job id is a hash of a fixed prefix plus the package name. It is the same on every
        // call for the same app, so a new job takes the pending one's place.
        int jobId = ("measurement-client" + host.context.getPackageName()).hashCode();
        // The deadline is twice the minimum latency: a 10000 ms delay lets the job run between 10
        // and 20 seconds from now.
        jobScheduler.schedule(new JobInfo.Builder(jobId, jobService()).setMinimumLatency(delay).setOverrideDeadline(delay * 2).build());
        host.logger.verbose.logValue(delay, "Scheduled upload job, delay");
    }
}
