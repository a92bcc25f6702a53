@file:JvmName("DataStoresKt")

package com.veldario.vpn.platform

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlin.properties.ReadOnlyProperty

/**
 * Preferences DataStore delegate. Resolves through [DataStores], so every call site with
 * the same [name] gets the same instance.
 */
fun preferencesDataStore(name: String): ReadOnlyProperty<Context, DataStore<Preferences>> =
    ReadOnlyProperty { thisRef, _ -> DataStores.get(thisRef.applicationContext, name) }
