/*
 * Four location health grades, declared from Unknown and Healthy down to Poor.
 */
package com.veldario.vpn.core.config

enum class LocationHealthGrade { Unknown, Healthy, Degraded, Poor }
