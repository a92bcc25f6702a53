package com.veldario.vpn.ui.shell

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The desktop shell's navigation core. Builds on the [DesktopSections] taxonomy, which decides where a
 * route belongs and which route a destination leads to; the navigator keeps the routes as a stack:
 * entering a root replaces the stack; entering a child stacks only when it shares the current owner.
 *
 * Overlays are a separate presentation level: they delegate to [VeldarioAppViewModel] and do not
 * rewrite the desktop stack.
 *
 * The stack is bounded at [MAX_DEPTH] entries; a longer stack drops its oldest entries.
 */
@Stable
class ShellNavigator(
  private val vm: VeldarioAppViewModel
) {
  /** Route stack, bottom = root. `private set` keeps all mutation inside this class. */
  var stack: List<String> by mutableStateOf(listOf("connect"))
    private set

  val currentRoute: String? get() = stack.lastOrNull()

  val currentSection: String get() = DesktopSections.owning(currentRoute)

  /**
   * Mirrors back(): false only when the stack is connect alone, where back() changes nothing.
   */
  val canGoBack: Boolean get() = stack.size > 1 || stack.last() != "connect"

  /**
   * Enter [destination]. Overlays are handed to the VM; everything else goes through [perform].
   */
  fun go(destination: AppDestination) {
    if (destination.isOverlay()) { vm.navigate(destination); return }
    perform(destination)
  }

  /**
   * Step up one level; a lone non-connect root falls back to connect, and connect alone stays as it is.
   */
  fun back() {
    if (stack.size > 1) { stack = stack.dropLast(1); return }
    if (stack.last() != "connect") { stack = listOf("connect"); return }
  }

  fun dismissOverlay() {
    vm.dismissOverlay()
  }

  fun openSection(section: String) {
    // Makes the section the sole entry, skipping the isRoot check and depth limit of push.
    stack = listOf(section)
  }

  /**
   * Performs [destination]: overlays go to the VM; a renewal first selects its target; everything else
   * is pushed by its [DesktopSections.routeOf] route.
   */
  internal fun perform(destination: AppDestination) {
    if (destination.isOverlay()) { vm.navigate(destination); return }
    if (destination is AppDestination.Renew) {
      // The target is selected before the stack changes, even when the route is already on top.
      vm.selectRenewTarget(destination.subscriptionId)
    }
    push(DesktopSections.routeOf(destination))
  }

  /**
   * A root replaces the whole stack. A child of the current owner is moved to the top of the stack; a
   * child of another owner starts a new stack at that owner. The result keeps the last [MAX_DEPTH] entries.
   */
  private fun push(route: String) {
    stack = when {
      DesktopSections.isRoot(route) -> listOf(route)
      else -> {
        val owner = DesktopSections.owning(route)
        // Ownership is judged by the top entry: with [s, a, b] owned by s, pushing a gives [s, b,
        // a]; a child c of t gives [t, c].
        val base = if (DesktopSections.owning(stack.last()) == owner) stack.filterNot { it == route } else listOf(owner)
        (base + route).takeLast(MAX_DEPTH)
      }
    }
  }

  /** Drains [VeldarioAppViewModel.navigationRequests] and performs each request in order. */
  internal fun drainRequests() {
    if (vm.navigationRequests.isEmpty()) return
    // Removes only the snapshotted count, so requests queued while performing wait for the next
    // drain.
    val pending = vm.navigationRequests.toList()
    vm.navigationRequests.subList(0, pending.size).clear()
    pending.forEach { perform(it) }
  }

  private companion object {
    /** Maximum number of entries kept on the stack. */
    const val MAX_DEPTH = 6
  }
}
