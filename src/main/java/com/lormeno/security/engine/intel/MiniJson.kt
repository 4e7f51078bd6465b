package com.lormeno.security.engine.intel

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads JSON text into plain maps, lists, numbers, booleans and strings, so the parser can check
 * types with `as?` instead of the org.json accessors.
 */
object MiniJson {
    /**
     * Null when the text is valid JSON but not an object; malformed text throws JSONException.
     */
    fun parseObject(text: String): Map<String, Any?>? {
        val root = JSONTokener(text).nextValue()
        return if (root is JSONObject) toPlain(root) as Map<String, Any?> else null
    }

    // JSONObject.NULL becomes null, so a JSON null reads the same as a missing key.
    private fun toPlain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toPlain(value.opt(it)) }
        is JSONArray -> (0 until value.length()).map { toPlain(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
