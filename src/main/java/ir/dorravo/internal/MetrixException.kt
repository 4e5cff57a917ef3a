/*
 * Thrown by verifyAndStoreSignature when its input fails verification.
 */
package ir.dorravo.internal

class MetrixException(message: String) : Exception(message)
