/*
 * Groups indexes by integer division by 3; for example, index 7 gives 2.
 */
package com.pc.olcrtcandroid

private object MainScreenIndexType : (Int) -> Int {
    override fun invoke(index: Int): Int = index / 3
}
