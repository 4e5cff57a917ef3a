/*
 * Attribution answer parsed by Moshi; a missing status stays null.
 */
package ir.dorravo

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AttributionData(val attributionStatus: AttributionStatus? = null)

enum class AttributionStatus { ATTRIBUTED, NOT_ATTRIBUTED_YET }
