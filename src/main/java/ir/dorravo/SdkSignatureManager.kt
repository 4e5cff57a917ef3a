/*
 * Decodes an SDK signature keyed by the app id, stores it, and uses its four parts to hash event
 * maps. verifyAndStoreSignature reverses a letter shift, decodes the result as URL-safe Base64 and
 * parses it as SDKSignature JSON with Moshi. Any failure becomes a MetrixException and leaves
 * isSigned and the stored signature unchanged. computeHash relies on the stored signature.
 */
package ir.dorravo

import android.util.Base64
import com.squareup.moshi.Moshi
import ir.dorravo.core.MetrixConfig
import ir.dorravo.core.MetrixUtils
import ir.dorravo.internal.MetrixException
import ir.dorravo.utils.MetrixStorage
import java.security.MessageDigest
import javax.inject.Inject

internal class SdkSignatureManager @Inject constructor(metrixStorage: MetrixStorage) {

    private val isSdkSignedStorage = metrixStorage.storedBoolean("is_SDK_signed", false)
    var isSigned by isSdkSignedStorage

    private val sdkSignatureStorage =
        metrixStorage.storedObject("sdk_signature", SDKSignature(), SDKSignature::class.java)
    var sdkSignature by sdkSignatureStorage
        private set

    fun verifyAndStoreSignature(sdkSignatureEncoded: String) {
        val key = MetrixConfig.appId
        val signatureLength = sdkSignatureEncoded.length

        var longKey = ""
        var index = 0

        // Repeats the app id to the signature's length, so an app id of "abc" and a 7-character
        // signature give "abcabca".
        while (longKey.length < signatureLength) {
            if (index == key.length) {
                index = 0
            }

            longKey += key[index++]
        }

        var base64Value = ""

        // Undo the per-letter shift keyed by the repeated app id; other characters pass through
        for (i in 0 until signatureLength) {
            val char = sdkSignatureEncoded[i]
            val keyChar = longKey[i]

            // Case is kept, because upper-case letters are shifted in lower case and then
            // upper-cased again. Adding 26 keeps the value non-negative before % 26, so every
            // result lands in 'a'..'z'.
            val decodedChar = when {
                Character.isLowerCase(char) -> {
                    ((char.lowercaseChar() - keyChar.lowercaseChar() + 14 + 26) % 26 + 'a'.code).toChar()
                }

                Character.isUpperCase(char) -> {
                    val decodedLowerCaseChar =
                        (char.lowercaseChar() - keyChar.lowercaseChar() + 14 + 26) % 26 + 'a'.code
                    decodedLowerCaseChar.toChar().uppercaseChar()
                }

                else -> char
            }

            base64Value += decodedChar
        }

        // A null Moshi result and any decode or parse exception end in the same MetrixException,
        // so the signature is replaced only on success.
        sdkSignature = try {
            val base64DecodedByteArray =
                Base64.decode(base64Value, Base64.URL_SAFE)
            val base64DecodedString = String(base64DecodedByteArray)

            Moshi.Builder().build().adapter(SDKSignature::class.java).fromJson(base64DecodedString)
                ?: throw MetrixException("Invalid SDK signature was provided")
        } catch (_: Exception) {
            throw MetrixException("Invalid SDK signature was provided")
        }
        isSigned = true
    }

    // Return hash of given map with signature of that sdk
    fun computeHash(map: Map<String, Any>, sdkStartTime: Long): String {
        // Sorting makes the chosen values independent of map order. The start time and each
        // signature part are turned into a position in the key list, and the values at those five
        // positions are appended to the hash input.
        val sortedEventKeys = map.keys.sorted()
        val size = sortedEventKeys.size
        val indices = listOf(
            MetrixUtils.indexFor(sdkStartTime, size),
            MetrixUtils.indexFor(sdkSignature.part1, size),
            MetrixUtils.indexFor(sdkSignature.part2, size),
            MetrixUtils.indexFor(sdkSignature.part3, size),
            MetrixUtils.indexFor(sdkSignature.part4, size)
        )

        val input =
            "$sdkStartTime${sdkSignature.part1}${sdkSignature.part2}${sdkSignature.part3}${sdkSignature.part4}${indices.joinToString(
                ""
            ) {
                map[sortedEventKeys[it]].toString()
            }}"

        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())

        val HEX_CHARS = "0123456789ABCDEF"
        val result = StringBuilder(bytes.size * 2)

        // Each byte becomes two uppercase hex digits, high nibble first. The mask drops sign
        // extension, so byte -1 gives 15 and 15, written "FF". The 32 digest bytes give 64
        // characters.
        bytes.forEach {
            val i = it.toInt()
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
}
