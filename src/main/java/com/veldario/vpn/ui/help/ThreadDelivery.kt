/*
 * LISTS THE THREE DELIVERY STATES A THREADMESSAGE CAN CARRY.
 */
package com.veldario.vpn.ui.help

enum class ThreadDelivery { Sent, Pending, Failed }
