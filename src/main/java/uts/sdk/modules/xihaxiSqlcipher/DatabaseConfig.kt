/*
 * Holds the settings passed to openDatabase. Only databaseName is required and marked
 * @JsonNotNull; createIfNotExists defaults to true and every other field defaults to null.
 */
package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DatabaseConfig(
  @JsonNotNull
  open var databaseName: String,
  open var databasePath: String? = null,
  open var password: String? = null,
  open var keyHandle: String? = null,
  open var createIfNotExists: Boolean? = true,
  open var version: Number? = null,
  open var cipherConfig: CipherConfig? = null,
  open var pragmas: PragmaConfig? = null
  ) : UTSObject()
