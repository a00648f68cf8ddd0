/*
 * Carries a required affected-row count and an optional insert id and row list, both null unless
 * given.
 */
package uts.sdk.modules.xihaxiSqlcipher

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class ResultSet (
    
    @JsonNotNull
    var rowsAffected: Number,

    var insertId: Number? = null,

    var rows: UTSArray<Any>? = null
) : UTSObject()
