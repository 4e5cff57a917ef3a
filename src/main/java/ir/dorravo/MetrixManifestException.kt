/*
 * Thrown out of initialize for a missing or blank manifest app id.
 */
package ir.dorravo

class MetrixManifestException(message: String) : Exception(message)
