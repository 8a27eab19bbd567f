/*
 * Pairs a launcher app's visible label with its package name.
 */
package com.evneza.proxy

data class AppItem(val name: String, val packageName: String)
