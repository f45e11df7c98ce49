/*
 * Runs the messaging background sync as a platform scheduled job.
 */
package ir.callarex.app.messaging

import android.app.job.JobParameters
import android.app.job.JobService

class MessagingJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        MessagingRuntime.backgroundSync { reschedule ->
            jobFinished(params, reschedule)
        }
        // True keeps the job alive until the sync callback calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
