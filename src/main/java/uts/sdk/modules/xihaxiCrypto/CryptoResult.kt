/*
 * Holds each helper call's outcome: success flag, returned data, error message.
 */
package uts.sdk.modules.xihaxiCrypto

data class CryptoResult(
	var success: Boolean = false,
	var data: String = "",
	var error: String = "",
	var keyBase64: String = ""
)
