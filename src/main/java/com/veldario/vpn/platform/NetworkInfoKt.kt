package com.veldario.vpn.platform

import com.veldario.vpn.brand.WindowsIdentity

// Tunnel adapter names of the current Windows identity.
internal val TUNNEL_ADAPTERS = WindowsIdentity.current.tunnelAdapterNames
