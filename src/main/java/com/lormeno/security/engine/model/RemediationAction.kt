/*
 * Lists the remediation paths a guidance record can name.
 */
package com.lormeno.security.engine.model

/** Actionable remediation paths. */
enum class RemediationAction {
    UNINSTALL_PACKAGE,
    DELETE_FILE,
    REVOKE_PERMISSIONS,
    ADJUST_SETTING,
    DISMISS_WARNING
}
