/*
 * Maps an index to index / 3, so 0–2 give 0 and 3–5 give 1.
 */
package com.pc.olcrtcandroid

private object MainScreenIndexKey : (Int) -> Int {
    override fun invoke(index: Int): Int = index / 3
}
