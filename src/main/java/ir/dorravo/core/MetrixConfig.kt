/*
 * App id used in request paths; reading it before it is assigned throws.
 */
package ir.dorravo.core

internal object MetrixConfig {
    lateinit var appId: String
}
