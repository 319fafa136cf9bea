// Stand-in for PermissionsDispatcher 3.x's annotations, which the registry does not serve.
// Markers only: there is no annotation processor; the tree holds the dispatchers it would generate.
package permissions.dispatcher

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class RuntimePermissions

/**
 * Has no maxSdkVersion parameter, unlike PermissionsDispatcher's.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class NeedsPermission(vararg val value: String)

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class OnNeverAskAgain(vararg val value: String)
