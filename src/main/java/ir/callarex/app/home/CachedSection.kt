/*
 * Reads a cached JSON object from a file, giving null when missing or unreadable.
 */
package ir.callarex.app.home

import java.io.File

import org.json.JSONObject

private suspend fun cachedSection(cacheFile: File): JSONObject? =
  try {
    if (cacheFile.isFile) JSONObject(cacheFile.readText(Charsets.UTF_8)) else null
  } catch (_: Throwable) {
    null
  }
