/*
 * One value for each pairing path listed in TelegramPairContract.
 */
package com.veldario.vpn.core.network

enum class TelegramPairRoute { Request, Status, Consume, Cancel }
