package com.veldario.vpn.desktop.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.veldario.vpn.platform.Log
import java.awt.GraphicsEnvironment
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Puts Veldario in the desktop system tray: one [TrayIcon] carrying the rendered glyph, a tooltip,
 * a click action, a popup menu and system notifications.
 *
 * The first [show] installs the icon; later calls only update the existing icon's image and tooltip.
 *
 * Installing, updating, notifying and removing the icon run on [executor]. Publishing the glyph uses
 * [LatestOnly], so rapid updates coalesce to the newest look.
 *
 * The host is best-effort: if the platform has no tray, or adding the icon fails, it logs a warning
 * and does nothing further.
 */
internal class TrayHost(
    private val onAction: () -> Unit,
    private val executor: Executor,
    private val supported: () -> Boolean,
) {
    /** Default wiring: a dedicated daemon thread and the platform's own tray probe. */
    constructor(onAction: () -> Unit) : this(onAction, defaultExecutor(), Companion::traySupported)

    /** The one tray icon, installed once the tray is known to support it; null until then. */
    @Volatile
    private var icon: TrayIcon? = null

    /** The tray's native popup menu, built lazily on first use and mutated thereafter. */
    private val popup: PopupMenu by lazy { PopupMenu() }

    /** The entries currently rendered into [popup], used to make updates a no-op when unchanged. */
    private var shownMenu: List<TrayMenuEntry> = emptyList()

    /** Action dispatched by position: the AWT menu carries no id, so the index selects the click. */
    private var actions: List<() -> Unit> = emptyList()

    /** Coalescing slot for the published glyph; only the newest look is ever applied to the tray. */
    private val lookUpdates = LatestOnly<Look>(executor) { look ->
        val host = icon ?: return@LatestOnly
        // Identity check on the image avoids reassigning an unchanged instance; the tooltip
        // compares by value.
        if (host.image !== look.image) host.image = look.image
        if (host.toolTip != look.tooltip) host.toolTip = look.tooltip
    }

    /** Latest look handed to [show], used when the icon is installed. */
    @Volatile
    private var lastLook: Look? = null

    /** An immutable snapshot of what to draw and say; published as a unit so they stay in step. */
    private data class Look(val image: Image, val tooltip: String)

    /**
     * Adds the tray icon on first call and publishes the latest [image] and [tooltip].
     * Safe to invoke repeatedly: later calls coalesce to the newest look instead of rebuilding the icon.
     */
    fun show(image: Image, tooltip: String) {
        /**
         * Image and tooltip travel as one Look, so the tray never shows one call's image with
         * another's tooltip.
         */
        val look = Look(image, tooltip)
        /**
         * lastLook is written before install is queued, so the install task reads whatever look is
         * newest when it runs, not only this one.
         */
        val first = lastLook == null
        lastLook = look
        if (first) install() else this.lookUpdates.submit(look)
    }

    /**
     * Raises a best-effort system notification with [title] and [body]. Returns true when the message
     * was handed off, or false when the host has already been removed.
     */
    fun notify(title: String, body: String): Boolean {
        // After remove() nothing new is queued. A message sent before the icon exists is dropped
        // on the executor, but still returns true.
        if (removed) return false
        executor.execute {
            runCatching { icon?.displayMessage(title, body, TrayIcon.MessageType.INFO) }
                .onFailure { Log.w(TAG, "toast failed: ${it.javaClass.simpleName}") }
        }
        return true
    }

    /**
     * Renders [entries] into the tray's native popup, rebuilding only when they changed. Actions are
     * dispatched by the clicked item's position: [actions] mirrors the entries with a no-op for each
     * separator, so an index lands on the matching lambda.
     */
    fun menu(entries: List<TrayMenuEntry>) {
        // Actions are replaced even when the entries compare equal. Listeners read this list by
        // index at click time, so they always run the newest lambdas.
        actions = entries.map { (it as? TrayMenuEntry.Item)?.onClick ?: {} }
        if (entries == shownMenu) return
        shownMenu = entries
        runCatching {
            popup.removeAll()
            entries.forEachIndexed { index, entry ->
                when (entry) {
                    TrayMenuEntry.Separator -> popup.addSeparator()
                    is TrayMenuEntry.Item -> {
                        val item = MenuItem(entry.label)
                        item.isEnabled = entry.enabled
                        // getOrNull tolerates a later, shorter list. runCatching keeps a throwing
                        // action from escaping into the AWT listener.
                        item.addActionListener { runCatching { actions.getOrNull(index)?.invoke() } }
                        popup.add(item)
                    }
                }
            }
        }.onFailure { Log.w(TAG, "tray menu not built: ${it.javaClass.simpleName}") }
    }

    /** Removes the tray icon if it was installed (safe to call repeatedly). The host is not reusable. */
    fun remove() {
        // Set before queuing, so a notify or install called after this returns sees it at once.
        removed = true
        executor.execute {
            // The icon is cleared first, so look updates that run later find null and skip the
            // tray.
            val installed = icon ?: return@execute
            icon = null
            runCatching { SystemTray.getSystemTray().remove(installed) }
        }
    }

    @Volatile
    private var removed: Boolean = false

    /**
     * On the executor, adds the tray icon for the latest look once; skipped when the host was removed,
     * the icon already exists, no look was shown yet, or the tray probe fails or reports no tray.
     */
    fun install() {
        executor.execute {
            // install is public and may be queued more than once. These checks make every run
            // after the first a no-op.
            if (removed || icon != null) return@execute
            val look = lastLook ?: return@execute
            // A probe that throws counts as no tray.
            if (!runCatching { supported() }.getOrDefault(false)) {
                Log.w(TAG, "the system tray is not available")
                return@execute
            }
            runCatching {
                val tray = TrayIcon(look.image, look.tooltip)
                tray.isImageAutoSize = true
                // An exception thrown by onAction is swallowed here.
                tray.addActionListener { runCatching { onAction() } }
                tray.popupMenu = popup
                SystemTray.getSystemTray().add(tray)
                // Assigned only after add succeeds. A failed add leaves icon null, so updates and
                // notifications skip it.
                icon = tray
            }.onFailure { Log.w(TAG, "tray icon not added: ${it.javaClass.simpleName}") }
        }
    }

    companion object {
        private const val TAG = "VeldarioTray"

        /** Logical size the tray glyph is rendered at. */
        private val ICON_SIZE = Size(16f, 16f)

        /** Default executor: one daemon thread named "veldario-tray". */
        private fun defaultExecutor(): Executor =
            Executors.newSingleThreadExecutor { task -> Thread(task, "veldario-tray").apply { isDaemon = true } }

        /** True when the OS reports a usable system tray. */
        private fun traySupported(): Boolean = SystemTray.isSupported()

        /**
         * Rasterises a [Painter] (the tray glyph) to an AWT [Image] for the system tray.
         * Rendered at the primary display's scale; falls back to 1x when the scale can't be read,
         * isn't finite, or is below 1.
         */
        fun render(painter: Painter): Image {
            // For example, a transform scaleX of 2.0 gives Density(2f). A reading of 0.5 or NaN,
            // or a lookup that throws, gives 1f.
            val scale = runCatching {
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX.toFloat()
            }.getOrNull()?.takeIf { it.isFinite() && it >= 1f } ?: 1f
            return painter.toAwtImage(Density(scale), LayoutDirection.Ltr, ICON_SIZE)
        }
    }
}
