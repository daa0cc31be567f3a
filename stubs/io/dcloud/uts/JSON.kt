// Stand-in for the UTS runtime's JSON: parse and stringify, handed on to org.json.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
  fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

  /**
   * A bare string comes back as its plain text, without quotes or escapes, unlike JavaScript's
   * JSON.stringify, which quotes it.
   */
  fun stringify(value: Any?): String? = JSONObject.wrap(toJson(value))?.toString()?.replace("\\/", "/")

  private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> UTSJSONObject().also { o -> value.keys().forEach { o[it] = fromJson(value.get(it)) } }
    is JSONArray -> UTSArray<Any?>().also { a -> for (i in 0 until value.length()) a.add(fromJson(value.get(i))) }
    JSONObject.NULL -> null
    else -> value
  }

  /** UTSObject results are written field by field, as the runtime does for its typed objects. */
  private fun toJson(value: Any?): Any? = when (value) {
    null -> JSONObject.NULL
    is UTSJSONObject -> JSONObject().also { o -> value.entries.forEach { (k, v) -> o.put(k, toJson(v)) } }
    is Collection<*> -> JSONArray().also { a -> value.forEach { a.put(toJson(it)) } }
    is UTSObject -> JSONObject().also { o ->
      generateSequence<Class<*>>(value.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
        .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !Function::class.java.isAssignableFrom(it.type) }
        .forEach { it.isAccessible = true; o.put(it.name, toJson(it.get(value))) }
    }
    else -> value
  }
}
