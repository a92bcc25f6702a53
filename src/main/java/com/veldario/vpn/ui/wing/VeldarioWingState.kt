package com.veldario.vpn.ui.wing

/**
 * One state per connection state; the binding layer maps them by name.
 */
enum class VeldarioWingState {
        /** Tunnel down, a tap will bring it up. */
        Disconnected,
        /** No subscription yet; a tap goes to adding one. */
        NeedsSubscription,
        /**
         * A tap here cancels, as in Preparing and Connecting.
         */
        Choosing,
        Preparing,
        /** Walking the route ladder. */
        Connecting,
        Verifying,
        /**
         * A tap here disconnects, as in Verifying.
         */
        Connected,
        /** Back through the ladder. */
        Reconnecting,
        /** Tear-down. The tap is dead while this runs. */
        Disconnecting,
        /** The ladder is spent. */
        Failed,
        /** VPN up but no tunnel; nothing may leave the device. */
        KillSwitchBlocked,
        /** Nothing to connect to; a tap goes to choosing a location. */
        Disabled,
        /**
         * A tap retries, as in Failed.
         */
        Error,
}
