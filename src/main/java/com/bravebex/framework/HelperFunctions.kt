/*
 * Exception-swallowing runner, unchecked list cast and JSONArray-to-List conversion.
 */
package com.bravebex.framework

import org.json.JSONArray

fun safe(action: () -> Unit) {
    try {
        action()
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
}

/**
 * The cast of T is unchecked, so wrong elements fail only when used.
 */
fun <T> List<*>.cast() = mutableListOf<T>().also { list -> forEach { list += it as T } }
fun JSONArray.toList() = mutableListOf<Any>().also { list -> repeat(length()) { list += get(it) } }.toList()
