/*
 * Declares a file-private enum with three values: Form, Sent and Queued.
 */
package com.veldario.vpn.ui.help

private enum class ComposerFace { Form, Sent, Queued }
