// Stand-in for uni-app's UTS runtime (io.dcloud.uts), which no registry serves: JSON and the number helpers,
// only the members that this project, its example and its tests call. Numbers print as JS prints them.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
    /**
     * A UTSObject's properties by name (a null one is left out, as JS leaves out undefined), a UTSJSONObject's
     * entries, a UTSArray's items.
     */
    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    /** Arrays come back as UTSArray, objects as UTSJSONObject. */
    fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

    private fun write(out: StringBuilder, value: Any?) {
        // NaN and infinities are written bare, where JavaScript's JSON.stringify writes null.
        when (value) {
            null -> out.append("null")
            is Number -> out.append(jsNumber(value))
            is Boolean -> out.append(value)
            is UTSArray<*> -> {
                out.append('[')
                value.forEachIndexed { i, item -> if (i > 0) out.append(','); write(out, item) }
                out.append(']')
            }
            is UTSJSONObject -> writeObject(out, value.entries)
            is UTSObject -> writeObject(out, properties(value).filterValues { it != null })
            else -> out.append(JSONObject.quote(value.toString()))
        }
    }

    private fun writeObject(out: StringBuilder, entries: Map<String, Any?>) {
        out.append('{')
        entries.entries.forEachIndexed { i, (key, item) ->
            if (i > 0) out.append(',')
            out.append(JSONObject.quote(key)).append(':')
            write(out, item)
        }
        out.append('}')
    }

    private fun properties(value: UTSObject): Map<String, Any?> {
        val fields = LinkedHashMap<String, Any?>()
        var type: Class<*> = value.javaClass
        while (type != UTSObject::class.java) {
            for (field in type.declaredFields) {
                if (java.lang.reflect.Modifier.isStatic(field.modifiers) || field.isSynthetic) continue
                field.isAccessible = true
                fields.putIfAbsent(field.name, field.get(value))
            }
            type = type.superclass
        }
        return fields
    }

    /**
     * org.json's JSONTokener is lenient, so input such as single-quoted strings parses here, where
     * JavaScript's JSON.parse throws.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONArray -> UTSArray<Any?>().also { list -> for (i in 0 until value.length()) list.add(fromJson(value.get(i))) }
        is JSONObject -> UTSJSONObject().also { obj -> value.keys().forEach { obj[it] = fromJson(value.get(it)) } }
        JSONObject.NULL -> null
        else -> value
    }
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

/** Numbers compare by value, anything else by equals. */
fun numberEquals(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

/** The text that JS's String(value) gives. */
fun toString_number_nullable(value: Any?, radix: Int): String = if (value is Number) jsNumber(value, radix) else "$value"

internal fun jsNumber(value: Number, radix: Int = 10): String {
    val d = value.toDouble()
    // 1e18 and larger whole numbers print as 1.0E18 and the like, where JavaScript's String gives
    // all the digits below 1e21.
    return if (d % 1.0 == 0.0 && Math.abs(d) < 1e18) value.toLong().toString(radix) else d.toString()
}
