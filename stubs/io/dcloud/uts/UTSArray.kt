// Stand-in for the UTS runtime's array.
package io.dcloud.uts

class UTSArray<T> : ArrayList<T>() {
  val length: Number get() = size
}
