/*
 * Classifies throwables: a Ktor 401 or 403 client response is an authentication failure, and that
 * or an IllegalArgumentException with exactly "invalid mobile session token" is a credential
 * failure.
 */
package com.veldario.vpn.core.network

import io.ktor.client.plugins.ClientRequestException
import io.ktor.http.HttpStatusCode

fun Throwable.isMobileSessionAuthenticationFailure(): Boolean =
  this is ClientRequestException &&
    (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden)

fun Throwable.isMobileSessionCredentialFailure(): Boolean =
  isMobileSessionAuthenticationFailure() ||
    this is IllegalArgumentException && message == "invalid mobile session token"
