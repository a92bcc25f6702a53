/*
 * LISTS THE THREE AUTHORS A THREADMESSAGE CAN BE CREDITED TO.
 */
package com.veldario.vpn.ui.help

enum class ThreadAuthor { You, Support, Automatic }
