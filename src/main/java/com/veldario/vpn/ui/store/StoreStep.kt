package com.veldario.vpn.ui.store

/** Which part of the ordering flow the store shows: plans, then checkout. */
enum class StoreStep { Plans, Checkout }
