// Stand-in for uni-app's UTS runtime (io.dcloud.uts), which no registry serves: the object, array, JSON object
// and callback types that JS values arrive as, only the members that this project, its example and its tests call.
package io.dcloud.uts

import android.app.Activity

/** Base of the typed objects; JSON.stringify writes their properties by name. */
open class UTSObject

/** A plain JS object: entries by key, in the order they were set. */
open class UTSJSONObject {
    internal val entries = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = entries[key]

    operator fun set(key: String, value: Any?) {
        entries[key] = value
    }
}

open class UTSArray<T> : ArrayList<T>() {
    val length: Number get() = size

    /**
     * An index out of range throws, and 1.5 reads item 1; in JavaScript both give undefined.
     */
    operator fun get(index: Number): T = get(index.toInt())
}

/** A JS function handed to native code; fnJS caches a native wrapper of it. */
open class UTSCallback(private val function: () -> Any?) {
    var fnJS: Any? = null

    operator fun invoke(): Any? = function()
}

/** Marks a property that JS must always supply. */
annotation class JsonNotNull

/** The host's Android side; the app sets uniActivity when it starts. */
object UTSAndroid {
    var uniActivity: Activity? = null
}
