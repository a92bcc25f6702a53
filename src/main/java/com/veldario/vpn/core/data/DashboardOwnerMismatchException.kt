/*
 * IllegalStateException subtype for owner mismatches, catchable by its own type.
 */
package com.veldario.vpn.core.data

internal class DashboardOwnerMismatchException(message: String) : IllegalStateException(message)
