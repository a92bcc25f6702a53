package com.veldario.vpn.core.network

// Pairing status as reported by the server.
enum class TelegramPairServerStatus { Pending, Approved, Expired, Rejected, Consumed, Cancelled }
