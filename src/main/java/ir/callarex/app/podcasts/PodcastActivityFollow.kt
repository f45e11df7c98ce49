/*
 * Saves follow settings. Choice 2 unfollows, choice 1 follows with notifications, and any other
 * value follows without notifications; a toast then confirms.
 */
package ir.callarex.app.podcasts

import android.widget.Toast

internal suspend fun PodcastActivity.follow(choice: Int) { api("follow", mapOf("podcast_id" to podcastId.toString(), "follow" to if (choice == 2) "0" else "1", "notify" to if (choice == 1) "1" else "0")); Toast.makeText(this, "تنظیمات ذخیره شد", Toast.LENGTH_SHORT).show() }
