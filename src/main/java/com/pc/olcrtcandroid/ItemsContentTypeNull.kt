/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.pc.olcrtcandroid

private object ItemsContentTypeNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
