// Stand-in for the UTS runtime's untyped JSON object.
package io.dcloud.uts

open class UTSJSONObject {
  private val values = LinkedHashMap<String, Any?>()
  val entries: Set<Map.Entry<String, Any?>> get() = values.entries

  operator fun get(key: String): Any? = values[key]

  operator fun set(key: String, value: Any?) {
    values[key] = value
  }
}

/** Builds a UTSJSONObject from its entries. */
fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject =
  UTSJSONObject().also { o -> entries.forEach { (k, v) -> o[k] = v } }
