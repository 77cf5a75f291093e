/*
 * Item click handler that accepts a dev-menu item and does nothing.
 */
package com.pc.olcrtcandroid

private object DevMenuSheetItemClick : (String) -> Unit {
    override fun invoke(item: String) = Unit
}
