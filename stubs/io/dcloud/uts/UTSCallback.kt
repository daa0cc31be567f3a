// Stand-in for the UTS runtime's untyped JS callback.
package io.dcloud.uts

fun interface UTSCallback {
  fun invoke(result: Any?)
}
