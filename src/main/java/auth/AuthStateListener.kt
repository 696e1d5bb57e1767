/*
 * A callback for a change of authorization, given as whether the user is now authorized.
 */
package auth

interface AuthStateListener {
    fun onAuthStateChanged(isAuthorized: Boolean)
}
