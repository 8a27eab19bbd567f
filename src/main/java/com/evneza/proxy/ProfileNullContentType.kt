/*
 * Content type function for profiles that returns null for any item given.
 */
package com.evneza.proxy

object ProfileNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
