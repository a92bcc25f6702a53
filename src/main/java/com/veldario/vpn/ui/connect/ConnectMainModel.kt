/*
 * Turns one connection UI state into the Connect screen's presentation: a title and sentence, a
 * globe scene, an identity plate and a pinned strip. `of` works out two inputs once, whether Best
 * location is active and a non-blank selected country code, and passes them to globe, plate and
 * strip. Each of these picks its case by checking in a fixed priority order. A present failure
 * replaces the state's own copy, sets the globe to Failed and puts its recovery on the strip.
 * Nothing is stored between calls, so the helpers can run in any order.
 */
package com.veldario.vpn.ui.connect

import com.veldario.vpn.core.config.CountryResolver
import com.veldario.vpn.core.vpn.ConnectFailureKind
import com.veldario.vpn.ui.connection.ConnectFailureCopy
import com.veldario.vpn.ui.connection.ConnectTapAction
import com.veldario.vpn.ui.connection.ConnectionState
import com.veldario.vpn.ui.connection.DisabledReason
import com.veldario.vpn.ui.connection.ErrorKind
import com.veldario.vpn.ui.copy.Copy
import com.veldario.vpn.ui.copy.HxFormat
import com.veldario.vpn.ui.globe.GlobeCities
import com.veldario.vpn.ui.globe.GlobeMark
import com.veldario.vpn.ui.globe.GlobeMode
import com.veldario.vpn.ui.globe.GlobeScene
import com.veldario.vpn.ui.shell.bestLocationTitle

/**
 * Pure mapping from [ConnectUiState] to the Connect/Main presentation model.
 *
 * It only translates: it never decides to connect, switches lane, or moves a location. A failure
 * carries its own typed recovery.
 */
object ConnectMainModel {

    fun of(state: ConnectUiState): ConnectMain {
        // An existing failure outranks the state's own title and sentence.
        val failure = state.failure
        // Best counts only while enabled and the user has no location or an automatic one, so a
        // manual pick turns it off even if Best stays enabled.
        val bestOn = state.best.enabled && (state.location == null || state.location.automatic)
        // A blank code becomes null so later `?:` fallbacks skip it instead of targeting an empty
        // country.
        val locationCode = state.location?.countryCode?.takeIf { it.isNotBlank() }
        val title = failure?.let { ConnectFailureCopy.title(it.kind) } ?: state.copy.title
        val sentence = failure?.let { ConnectFailureCopy.body(it.kind) } ?: state.copy.sentence
        return ConnectMain(
            title = title,
            sentence = sentence,
            globe = globe(state, bestOn = bestOn, locationCode = locationCode),
            plate = plate(state, bestOn = bestOn, locationCode = locationCode),
            strip = strip(state, bestOn = bestOn),
            failure = failure,
        )
    }

    /**
     * Chooses the live country: the exit's non-blank code first, then the country being tried,
     * then the selected location; null when none is known.
     */
    private fun exitCode(
        state: ConnectUiState,
        locationCode: String?,
    ): String? = state.exit?.countryCode?.takeIf { it.isNotBlank() } ?: state.tryingCountry ?: locationCode

    // The globe scene. Failure facts outrank all country progress.
    internal fun globe(
        state: ConnectUiState,
        bestOn: Boolean,
        locationCode: String?,
    ): GlobeScene {
        val s = state.status.state
        // With a failure, the mark follows its kind; without one, only an offline error or a plan
        // disabled by expiry or used-up data gives a mark.
        val failureMark =
            state.failure?.let { markOf(it.kind) }
                ?: when {
                    s == ConnectionState.Error && state.status.errorKind == ErrorKind.Offline -> GlobeMark.NoSignal
                    s == ConnectionState.Disabled &&
                        (state.status.disabledReason == DisabledReason.Expired || state.status.disabledReason == DisabledReason.OutOfData) -> GlobeMark.PlanEnded
                    else -> null
                }
        return when {
            // Checked first, so any failure mark wins even when the status is Connected or busy.
            state.failure != null || s == ConnectionState.Failed || failureMark != null ->
                GlobeScene(
                    GlobeMode.Failed,
                    target = state.tryingCountry ?: state.best.countryCode?.takeIf { bestOn } ?: locationCode,
                    best = bestOn,
                    candidates = state.candidates,
                    mark = failureMark,
                    cities = state.countries,
                )
            // Reconnecting and kill-switch blocking keep the connected globe at the exit country.
            s == ConnectionState.Connected || s == ConnectionState.Reconnecting || s == ConnectionState.KillSwitchBlocked ->
                GlobeScene(GlobeMode.Connected, exitCode(state, locationCode), best = bestOn, cities = state.countries)
            // `&&` binds tighter than `||`, so this reads Verifying or (busy and not
            // Disconnecting); Disconnecting falls through to Idle. The Best highlight holds only
            // while no specific country is being tried.
            s == ConnectionState.Verifying || s.isBusy && s != ConnectionState.Disconnecting ->
                GlobeScene(
                    GlobeMode.Connecting,
                    target = state.tryingCountry ?: state.best.countryCode?.takeIf { bestOn } ?: locationCode,
                    best = bestOn && state.tryingCountry == null,
                    candidates = state.candidates,
                    cities = state.countries,
                )
            else ->
                GlobeScene(GlobeMode.Idle, target = if (bestOn) state.best.countryCode else locationCode, best = bestOn, cities = state.countries)
        }
    }

    /**
     * The `when` has no else branch, so every failure kind must be listed here for this to
     * compile.
     */
    fun markOf(kind: ConnectFailureKind): GlobeMark =
        when (kind) {
            ConnectFailureKind.OperatorBlocking -> GlobeMark.Blocked
            ConnectFailureKind.NoInternet -> GlobeMark.NoSignal
            ConnectFailureKind.SubscriptionEnded -> GlobeMark.PlanEnded
            ConnectFailureKind.ServerProblem -> GlobeMark.ServerDown
        }

    // The identity plate.
    internal fun plate(
        state: ConnectUiState,
        bestOn: Boolean,
        locationCode: String?,
    ): PlateModel? {
        val s = state.status.state
        val loc = state.location

        // Live plate: without any exit code it falls back to the location's plate, or to no plate
        // when there is no location.
        if (s.isLive) {
            val code = exitCode(state, locationCode) ?: return loc?.let { countryPlate(state, it.countryCode, it.countryName) }
            // The name comes from the exit, then the location, then the raw code used as the same
            // text in both languages.
            val country = state.exit?.countryName ?: loc?.countryName ?: Copy.same(code)
            val city = GlobeCities.of(code)
            // The proof trailer carries the exit facts only once connected: masked IP, chosen lane,
            // then approximate coordinates.
            val trailer = if (s == ConnectionState.Connected) {
                // With a masked IP, a lane and a known city, each language reads "IP … · lane ·
                // coordinates"; each part is left out when its fact is missing.
                state.exit?.let { exitProof ->
                    val parts = buildList<Copy> {
                        if (exitProof.maskedIp.isNotBlank()) add(Copy.same(HxFormat.ltr("IP ${exitProof.maskedIp}")))
                        loc?.lane?.label?.let(::add)
                        city?.let { add(Copy.same(HxFormat.ltr(it.coordinates))) }
                    }
                    // No facts, no trailer.
                    if (parts.isEmpty()) null else Copy(parts.joinToString(" · ") { it.fa }, parts.joinToString(" · ") { it.en })
                }
            } else {
                null
            }
            // The detail line shows as the verified exit only when the proof trailer exists.
            return PlateModel(
                flagCode = code,
                code = displayCode(code),
                title = country,
                subtitle = city?.name ?: ConnectV3Copy.cityUnknown,
                millis = state.live?.pingMillis,
                detail = trailer,
                verifiedExit = trailer != null,
            )
        }

        // Best plate: latency comes from the candidate whose code equals Best's country, and is
        // null when Best has no country or that country is not among the candidates.
        if (bestOn) {
            // BEST shows its own title, the latency of its current candidate and the pool line.
            return PlateModel(
                flagCode = null,
                code = "AUTO",
                title = Copy(bestLocationTitle(state.best, true), bestLocationTitle(state.best, false)),
                subtitle = ConnectV3Copy.bestSub,
                millis = state.best.countryCode?.let { code -> state.candidates.firstOrNull { it.code == code }?.millis },
                detail = poolLine(state),
                best = true,
            )
        }

        // Not live, Best off and nothing selected: no plate.
        if (loc == null) return null
        return countryPlate(state, loc.countryCode, loc.countryName)
    }

    private fun countryPlate(
        state: ConnectUiState,
        code: String,
        name: Copy,
    ): PlateModel {
        val loc = state.location
        val route =
            loc?.let {
                // An automatic location shows the Best route policy; a manual one names its lane's
                // label.
                if (it.automatic) {
                    ConnectCopy.bestRoute
                } else {
                    ConnectCopy.yourPick.with("route" to it.lane.label)
                }
            }
        // A blank code gives no flag and the "··" placeholder in place of a country code.
        return PlateModel(
            flagCode = code.takeIf { it.isNotBlank() },
            code = displayCode(code).ifBlank { "··" },
            title = name,
            // The sub-line is the city joined with the route policy, else the route policy alone.
            subtitle = GlobeCities.of(code)?.name?.let { city -> route?.let { city + it } ?: city } ?: route
                ?: ConnectV3Copy.cityUnknown,
            millis = state.candidates.firstOrNull { it.code == code }?.millis,
            detail = null,
        )
    }

    /**
     * The plate's pool line; `null` when no countries are loaded.
     */
    private fun poolLine(state: ConnectUiState): Copy? {
        // For example, 12 loaded countries and 40 routes use the pool line; 12 countries and 0
        // routes use the countries-only line.
        val countries = state.countries.size
        if (countries == 0) return null
        return if (state.routeCount > 0) {
            ConnectV3Copy.pool.with("countries" to countries, "routes" to state.routeCount)
        } else {
            ConnectV3Copy.poolCountries.with("countries" to countries)
        }
    }

    // GB is shown as UK; every other code is upper-cased.
    fun displayCode(code: String): String = if (code.equals("GB", ignoreCase = true)) "UK" else code.uppercase()

    // The pinned CTA strip. A failure's recovery outranks everything else.
    internal fun strip(
        state: ConnectUiState,
        bestOn: Boolean,
    ): StripModel {
        val s = state.status.state
        // Order: failure recovery, disconnecting, busy, live, the state's primary action, the
        // plan, then empty. The first match returns.
        state.failure?.let { failure ->
            return StripModel.Action(ConnectFailureCopy.action(failure.action), MainAction.Failure(failure.action))
        }

        // Disconnecting is busy but not cancellable: the strip shows the title only.
        if (s == ConnectionState.Disconnecting) {
            return StripModel.Trying(state.copy.title, cancellable = false)
        }

        if (s.isBusy) {
            // The country being tried is named from the selected location when its code matches,
            // otherwise through the resolver.
            val tryingName = state.tryingCountry?.let { countryName(state, it) }
            val loc = state.location
            val sentence =
                when {
                    // A named trying country outranks Best's "checking countries", which outranks
                    // the selected location; with none of these the state's own sentence is used.
                    tryingName != null -> ConnectV3Copy.trying.with("country" to tryingName)
                    bestOn -> ConnectV3Copy.checkingCountries
                    loc != null -> ConnectV3Copy.trying.with("country" to loc.countryName)
                    else -> state.copy.sentence
                }
            // Cancel is offered only when the status's tap action is Cancel.
            return StripModel.Trying(sentence, cancellable = state.status.tapAction == ConnectTapAction.Cancel)
        }

        if (s.isLive) {
            // Live without a snapshot yet shows the state's sentence with no cancel.
            val snap = state.live ?: return StripModel.Trying(state.copy.sentence, cancellable = false)
            return StripModel.Live(snap, state.sessionStartedAtMillis)
        }

        // Idle: the primary action wins over the plan summary; with neither the strip is empty.
        state.copy.primary?.let { return StripModel.Action(it.label, MainAction.Tap(it.action)) }
        state.service?.let { return StripModel.Plan(it) }
        return StripModel.Empty
    }

    /**
     * Uses the location's own bilingual name only when its code equals `code` exactly. Otherwise
     * it builds the name from the resolver's Persian and English names.
     */
    private fun countryName(
        state: ConnectUiState,
        code: String,
    ): Copy =
        state.location?.takeIf { it.countryCode == code }?.countryName
            ?: CountryResolver.byCode(code).let { Copy(it.persianName, it.englishName) }
}
