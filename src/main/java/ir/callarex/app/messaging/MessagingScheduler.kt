/*
 * Schedules background message checks with JobScheduler: a persisted periodic job every fifteen
 * minutes (900,000 ms) on any network, and a one-off job about one second after a request. Both
 * jobs run the same job service under separate IDs, and an immediate request first makes sure the
 * periodic job exists.
 */
package ir.callarex.app.messaging

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.util.Log

object MessagingScheduler {
    private const val JOB_ID = 19255
    private const val IMMEDIATE_JOB_ID = 19256
    private const val PERIOD_MS = 15L * 60L * 1000L

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        // A pending periodic job is left alone, so repeated calls do not reset its schedule.
        if (scheduler.getPendingJob(JOB_ID) != null) return
        val info = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, MessagingJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(PERIOD_MS)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        if (scheduler.schedule(info) == JobScheduler.RESULT_FAILURE) {
            Log.w("KetabestanMessaging", "Android declined the periodic notification job")
        }
    }

    fun requestImmediate(context: Context) {
        schedule(context)
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        // Only one immediate job is queued at a time; a request while one is pending only checks
        // the periodic job.
        if (scheduler.getPendingJob(IMMEDIATE_JOB_ID) != null) return
        val info = JobInfo.Builder(
            IMMEDIATE_JOB_ID,
            ComponentName(context, MessagingJobService::class.java),
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(1_000L)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        scheduler.schedule(info)
    }
}
