package com.veldario.vpn.ui.store

/** The checks a [StoreController.Host] runs before it saves; the store reads none of them. */
interface SaveChecks
