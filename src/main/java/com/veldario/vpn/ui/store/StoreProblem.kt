/*
 * Enumerates the distinct kinds of problem the store flow reports.
 */
package com.veldario.vpn.ui.store

enum class StoreProblem { Offline, RateLimited, Server, Insufficient, ImportFailed, PairExpired, ReceiptUnreadable, Preparing }
