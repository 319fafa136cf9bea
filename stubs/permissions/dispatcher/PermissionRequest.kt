// Stand-in for PermissionsDispatcher 3.x's PermissionRequest, which the registry does not serve.
// The request a rationale dialog holds: proceed() asks the system for the permissions, cancel() gives up.
// cancel() defaults to doing nothing, as the generated requests do when no @OnPermissionDenied is declared.
package permissions.dispatcher

interface PermissionRequest {
    fun proceed()

    fun cancel() {}
}
