/*
 * Exposes the tamper detector's nullable string result through the client.
 */
package ir.callarex.app.security

internal fun SecurePublicationClient.tamperCheck(): String? = TamperDetector.detect()
