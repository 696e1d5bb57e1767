/*
 * A screen that may take over the back press reports whether it would through canHandleBackPress
 * and acts in handleBackPress.
 */
package backpress

interface BackPressHandler {
    fun canHandleBackPress(): Boolean
    fun handleBackPress()
}
