/*
 * Mirrors DatabaseConfig's fields and defaults as a JSON object received from JS. databaseName is
 * lateinit, so reading it before it is set throws.
 */
package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.UTSJSONObject

open class DatabaseConfigJSONObject : UTSJSONObject() {
    open lateinit var databaseName: String
    open var databasePath: String? = null
    open var password: String? = null
    open var keyHandle: String? = null
    open var createIfNotExists: Boolean? = true
    open var version: Number? = null
    open var cipherConfig: CipherConfig? = null
    open var pragmas: PragmaConfig? = null
   }
