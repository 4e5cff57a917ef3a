/*
 * Signature of four Long parts, read through a Moshi-generated adapter.
 */
package ir.dorravo

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal class SDKSignature(val part1: Long = 0, val part2: Long = 0, val part3: Long = 0, val part4: Long = 0)
