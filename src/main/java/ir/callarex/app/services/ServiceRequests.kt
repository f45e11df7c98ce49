/*
 * Creates one Volley queue lazily with double-checked locking, bound to the application context so
 * it outlives every fragment.
 */
package ir.callarex.app.services

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** صف شبکهٔ مشترک خدمات تا هر زیرمسیر صف جداگانه نسازد */
object ServiceRequests {
    @Volatile private var queue: RequestQueue? = null

    fun queue(context: Context): RequestQueue = queue ?: synchronized(this) {
        queue ?: Volley.newRequestQueue(context.applicationContext).also { queue = it }
    }
}
