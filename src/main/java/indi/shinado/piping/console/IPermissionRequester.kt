/*
 * Lets the console ask whether a permission request is in progress.
 */
package indi.shinado.piping.console

interface IPermissionRequester {
    val isRequestingPermission: Boolean
}
