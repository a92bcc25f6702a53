/*
 * Enumerates the seven phases a locations state can take, Loading through Offline.
 */
package com.veldario.vpn.ui.locations

enum class LocationsPhase { Loading, Ready, NoSubscription, Expired, Unavailable, Error, Offline }
