/*
 * Maps a lazy list index to the key that key gives the profile at that position in items.
 */
package com.evneza.proxy

class ProfileKeyItems(
    private val key: (ProxyProfile) -> Any,
    private val items: List<ProxyProfile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
