// Stand-in for the UTS runtime's base of typed objects, its JsonNotNull marker and its number comparison.
package io.dcloud.uts

open class UTSObject

@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class JsonNotNull

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()
