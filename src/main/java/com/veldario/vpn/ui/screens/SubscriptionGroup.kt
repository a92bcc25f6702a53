/*
 * Holds a set of subscriptions under one key and display name.
 */
package com.veldario.vpn.ui.screens

import com.veldario.vpn.core.model.Subscription

data class SubscriptionGroup(
    val key: String,
    val name: String,
    val subscriptions: List<Subscription>,
)
