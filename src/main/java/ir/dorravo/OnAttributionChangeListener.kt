/*
 * Callback for each attribution result; as a fun interface it accepts a Kotlin lambda.
 */
package ir.dorravo

fun interface OnAttributionChangeListener {
    fun onAttributionChanged(attributionData: AttributionData)
}
