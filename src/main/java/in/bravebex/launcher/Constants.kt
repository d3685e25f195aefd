/*
 * Declares the PERMISSIONS_SHOWN key string as a compile-time constant reachable as
 * Constants.PERMISSIONS_SHOWN.
 */
package `in`.bravebex.launcher

interface Constants {
    companion object {
        const val PERMISSIONS_SHOWN = "PERMISSIONS_SHOWN"
    }
}
