/*
 * Enumerates three mutually exclusive states, Form, Sent and Queued, for the bug-report UI.
 */
package com.veldario.vpn.ui.bugreport

internal enum class Face {
  Form,
  Sent,
  Queued,
}
