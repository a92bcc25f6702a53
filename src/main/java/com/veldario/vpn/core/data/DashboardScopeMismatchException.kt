/*
 * IllegalStateException subtype for scope mismatches, catchable by its own type.
 */
package com.veldario.vpn.core.data

internal class DashboardScopeMismatchException(message: String) : IllegalStateException(message)
