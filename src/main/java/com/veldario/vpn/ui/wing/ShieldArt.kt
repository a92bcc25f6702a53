/*
 * Builds every vector path, brush and stroke that the shield artwork is drawn with, once per
 * instance, and exposes them as read-only properties. Shapes are parsed from SVG path data into
 * Compose Paths, and hollow rings join an outer and an inner outline under even-odd fill. The
 * fixed material gradients sit in the same coordinates as the path data, while the accent-tinted
 * radial gradients take ShieldInk colors and ShieldGeometry positions. A rotating highlight comes
 * from sweepBrush, which picks from 72 prebuilt sweep brushes in a lazily filled companion array
 * shared by all instances. Property initializers run top to bottom, so a property built from
 * another must stay below it.
 */
package com.veldario.vpn.ui.wing

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.RadialGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.SweepGradientShader
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser

import com.veldario.vpn.platform.rotatedAbout
import com.veldario.vpn.platform.scaledAbout

/**
 * All properties are computed in their initializers and none is reassigned, so each new instance
 * reparses every path string and rebuilds every brush.
 */
class ShieldArt {

    /**
     * Each call uses a fresh PathParser and converts its nodes straight to a Path, so every
     * property owns a separate Path object.
     */
    private fun path(d: String): Path = PathParser().parsePathString(d).toPath()

    /**
     * Both outlines go into one string, which gives one path with two closed subpaths. Under
     * even-odd fill a point inside both outlines is crossed twice and stays unpainted, so only the
     * strip between them fills, whichever direction each outline runs. For example, grooveRing's
     * outlines reach x 140/500 and 145/495 at y 300, which leaves a 5-unit strip on each side.
     */
    private fun ring(outer: String, inner: String): Path =
        path("$outer $inner").apply { fillType = PathFillType.EvenOdd }

    // ── Element paths ────────────────────────────────────────────────────

    val outer = path(
        "M320 84 Q198 102 118 178 Q108 200 108 300 " +
            "C108 390 132 440 182 490 C210 518 290 564 320 578 " +
            "C350 564 430 518 458 490 C508 440 532 390 532 300 " +
            "Q532 200 522 178 Q442 102 320 84 Z",
    )
    /**
     * A closed polyline mirrored about x 320, spanning x 144 to 496 and y 120.4 to 537.7, so it
     * lies inside the outer silhouette, which spans x 108 to 532 and y 84 to 578.
     */
    val panel =
        path(
            "M320.0 120.4 L306.8 122.8 L293.3 125.6 L269.6 131.8 L259.2 135.1 " +
                "L247.0 139.4 L237.1 143.3 L225.6 148.3 L216.2 152.7 L205.2 158.5 " +
                "L196.3 163.6 L185.9 170.0 L177.5 175.7 L167.7 182.9 L158.1 190.5 " +
                "L149.5 197.9 L148.2 205.5 L147.1 214.7 L145.4 237.9 L144.3 266.0 " +
                "L144.0 300.0 L144.6 322.3 L146.3 342.4 L149.1 360.5 L152.9 376.8 " +
                "L157.7 391.7 L160.9 399.5 L164.3 406.9 L172.3 421.3 L181.8 435.2 " +
                "L193.0 449.1 L206.0 463.1 L214.3 470.7 L225.4 479.5 L245.1 493.3 " +
                "L269.1 508.6 L295.0 523.9 L320.0 537.7 L345.0 523.9 L370.9 508.6 " +
                "L394.9 493.3 L414.6 479.5 L425.7 470.7 L434.0 463.1 L447.0 449.1 " +
                "L458.2 435.2 L467.7 421.3 L475.7 406.9 L479.1 399.5 L482.3 391.7 " +
                "L487.1 376.8 L490.9 360.5 L493.7 342.4 L495.4 322.3 L496.0 300.0 " +
                "L495.7 266.0 L494.6 237.9 L492.9 214.7 L491.8 205.5 L490.5 197.9 " +
                "L481.9 190.5 L472.3 182.9 L462.5 175.7 L454.1 170.0 L443.7 163.6 " +
                "L434.8 158.5 L423.8 152.7 L414.4 148.3 L402.9 143.3 L393.0 139.4 " +
                "L380.8 135.1 L370.4 131.8 L346.7 125.6 L333.2 122.8 Z",
        )
    /**
     * At y 300 the outer edge is at x 140/500 and the inner edge at 145/495, one unit inside the
     * panel's 144/496, so the strip overlaps the panel's rim by one unit.
     */
    val grooveRing = ring(
        "M320.0 116.4 L294.7 121.2 L283.6 123.8 L270.6 127.3 L260.0 130.6 " +
            "L247.6 134.9 L235.6 139.6 L223.9 144.6 L214.4 149.2 L203.3 155.0 " +
            "L192.5 161.2 L182.0 167.8 L173.5 173.6 L163.6 181.0 L154.0 188.8 " +
            "L145.9 195.8 L144.5 203.3 L143.3 212.3 L141.5 234.9 L140.4 264.2 " +
            "L140.0 300.0 L140.6 322.5 L142.3 342.9 L145.2 361.3 L149.1 377.9 " +
            "L154.0 393.1 L157.2 401.0 L160.7 408.7 L164.6 416.1 L168.9 423.4 " +
            "L178.6 437.6 L190.0 451.7 L204.6 467.3 L212.7 474.6 L224.3 483.6 " +
            "L244.5 497.6 L268.7 513.0 L294.6 528.3 L320.0 542.2 L345.4 528.3 " +
            "L371.3 513.0 L395.5 497.6 L415.7 483.6 L427.3 474.6 L435.4 467.3 " +
            "L450.0 451.7 L461.4 437.6 L471.1 423.4 L475.4 416.1 L479.3 408.7 " +
            "L482.8 401.0 L486.0 393.1 L490.9 377.9 L494.8 361.3 L497.7 342.9 " +
            "L499.4 322.5 L500.0 300.0 L499.6 264.2 L498.5 234.9 L496.7 212.3 " +
            "L495.5 203.3 L494.1 195.8 L486.0 188.8 L476.4 181.0 L466.5 173.6 " +
            "L458.0 167.8 L447.5 161.2 L436.7 155.0 L425.6 149.2 L416.1 144.6 " +
            "L404.4 139.6 L392.4 134.9 L380.0 130.6 L369.4 127.3 L356.4 123.8 " +
            "L345.3 121.2 Z",
        "M320.0 121.4 L307.0 123.7 L293.5 126.6 L269.9 132.8 L259.5 136.0 " +
            "L247.4 140.3 L237.5 144.2 L226.0 149.2 L216.6 153.6 L205.7 159.4 " +
            "L196.9 164.4 L186.5 170.9 L178.1 176.5 L168.3 183.7 L158.7 191.3 " +
            "L150.4 198.4 L148.1 214.8 L146.4 237.9 L145.3 266.1 L145.0 300.0 " +
            "L145.6 322.3 L147.3 342.3 L150.1 360.3 L153.9 376.6 L158.7 391.3 " +
            "L161.8 399.1 L165.2 406.5 L173.1 420.8 L182.6 434.6 L193.7 448.4 " +
            "L206.8 462.4 L215.0 470.0 L226.0 478.7 L245.7 492.4 L268.0 506.7 " +
            "L293.9 522.2 L320.0 536.6 L346.1 522.2 L372.0 506.7 L394.3 492.4 " +
            "L414.0 478.7 L425.0 470.0 L433.2 462.4 L446.3 448.4 L457.4 434.6 " +
            "L466.9 420.8 L474.8 406.5 L478.2 399.1 L481.3 391.3 L486.1 376.6 " +
            "L489.9 360.3 L492.7 342.3 L494.4 322.3 L495.0 300.0 L494.7 266.1 " +
            "L493.6 237.9 L491.9 214.8 L489.6 198.4 L481.3 191.3 L471.7 183.7 " +
            "L461.9 176.5 L453.5 170.9 L443.1 164.4 L434.3 159.4 L423.4 153.6 " +
            "L414.0 149.2 L402.5 144.2 L392.6 140.3 L380.5 136.0 L370.1 132.8 " +
            "L346.5 126.6 L333.0 123.7 Z",
    )
    /**
     * At y 300 the edges are at x 133/507 and 141/499, an 8-unit strip. At the top it runs from y
     * 109.3 to 117.4, and at the bottom from 541.1 to 550.1.
     */
    val hairRing = ring(
        "M320.0 109.3 L307.0 111.5 L293.2 114.3 L281.9 117.0 L268.6 120.6 " +
            "L257.9 123.9 L245.2 128.3 L233.0 133.1 L221.0 138.3 L211.3 142.9 " +
            "L199.9 148.8 L188.9 155.2 L178.2 162.0 L167.8 169.1 L157.7 176.7 " +
            "L147.8 184.8 L139.6 192.1 L138.1 199.1 L136.7 208.5 L134.7 231.7 " +
            "L133.4 262.3 L133.0 300.0 L133.6 322.9 L135.4 343.7 L138.3 362.6 " +
            "L142.3 379.8 L147.4 395.6 L150.8 403.8 L154.4 411.8 L158.5 419.5 " +
            "L162.9 427.1 L172.9 441.8 L184.7 456.3 L199.6 472.3 L208.3 480.0 " +
            "L220.2 489.3 L240.6 503.5 L266.7 520.0 L294.2 536.2 L320.0 550.1 " +
            "L345.8 536.2 L373.3 520.0 L399.4 503.5 L419.8 489.3 L431.7 480.0 " +
            "L440.4 472.3 L455.3 456.3 L467.1 441.8 L477.1 427.1 L481.5 419.5 " +
            "L485.6 411.8 L489.2 403.8 L492.6 395.6 L497.7 379.8 L501.7 362.6 " +
            "L504.6 343.7 L506.4 322.9 L507.0 300.0 L506.6 262.3 L505.3 231.7 " +
            "L503.3 208.5 L501.9 199.1 L500.4 192.1 L492.2 184.8 L482.3 176.7 " +
            "L472.2 169.1 L461.8 162.0 L451.1 155.2 L440.1 148.8 L428.7 142.9 " +
            "L419.0 138.3 L407.0 133.1 L394.8 128.3 L382.1 123.9 L371.4 120.6 " +
            "L358.1 117.0 L346.8 114.3 L333.0 111.5 Z",
        "M320.0 117.4 L294.9 122.2 L270.9 128.3 L260.3 131.6 L248.0 135.8 " +
            "L236.0 140.5 L224.3 145.5 L214.9 150.1 L203.8 155.8 L194.8 161.0 " +
            "L184.3 167.5 L174.1 174.4 L164.2 181.8 L154.6 189.5 L146.8 196.3 " +
            "L145.4 204.2 L144.2 213.4 L142.4 236.3 L141.3 266.0 L141.0 300.0 " +
            "L141.6 322.5 L143.3 342.8 L146.1 361.1 L150.0 377.6 L154.9 392.7 " +
            "L158.1 400.6 L161.6 408.3 L165.5 415.7 L169.7 422.9 L179.4 437.0 " +
            "L190.7 451.1 L205.3 466.6 L213.4 473.9 L224.9 482.8 L245.0 496.8 " +
            "L269.2 512.1 L295.1 527.4 L320.0 541.1 L344.9 527.4 L370.8 512.1 " +
            "L395.0 496.8 L415.1 482.8 L426.6 473.9 L434.7 466.6 L449.3 451.1 " +
            "L460.6 437.0 L470.3 422.9 L474.5 415.7 L478.4 408.3 L481.9 400.6 " +
            "L485.1 392.7 L490.0 377.6 L493.9 361.1 L496.7 342.8 L498.4 322.5 " +
            "L499.0 300.0 L498.7 266.0 L497.6 236.3 L495.8 213.4 L494.6 204.2 " +
            "L493.2 196.3 L485.4 189.5 L475.8 181.8 L465.9 174.4 L455.7 167.5 " +
            "L445.2 161.0 L436.2 155.8 L425.1 150.1 L415.7 145.5 L404.0 140.5 " +
            "L392.0 135.8 L379.7 131.6 L369.1 128.3 L345.1 122.2 Z",
    )
    /**
     * The outer outline repeats the outer silhouette's path data exactly. The inner edge sits at x
     * 134/506 at y 300 and at y 110.3 at the top, so the strip is 26 units wide at the sides.
     */
    val steelRing = ring(
        "M320 84 Q198 102 118 178 Q108 200 108 300 " +
            "C108 390 132 440 182 490 C210 518 290 564 320 578 " +
            "C350 564 430 518 458 490 C508 440 532 390 532 300 " +
            "Q532 200 522 178 Q442 102 320 84 Z",
        "M320.0 110.3 L307.2 112.5 L293.4 115.3 L282.1 118.0 L268.9 121.6 " +
            "L258.2 124.9 L245.6 129.2 L233.3 134.0 L221.4 139.2 L211.7 143.8 " +
            "L200.4 149.7 L189.4 156.0 L178.7 162.8 L168.4 169.9 L158.3 177.5 " +
            "L148.5 185.5 L140.5 192.6 L139.0 200.0 L137.6 209.6 L135.6 233.2 " +
            "L134.4 264.1 L134.0 300.0 L134.6 322.9 L136.4 343.6 L139.3 362.4 " +
            "L143.3 379.5 L148.4 395.2 L151.7 403.4 L155.3 411.4 L159.4 419.1 " +
            "L163.8 426.6 L173.7 441.2 L185.4 455.7 L200.4 471.6 L208.9 479.2 " +
            "L220.8 488.5 L241.1 502.6 L267.2 519.1 L294.7 535.3 L320.0 549.0 " +
            "L345.3 535.3 L372.8 519.1 L398.9 502.6 L419.2 488.5 L431.1 479.2 " +
            "L439.6 471.6 L454.6 455.7 L466.3 441.2 L476.2 426.6 L480.6 419.1 " +
            "L484.7 411.4 L488.3 403.4 L491.6 395.2 L496.7 379.5 L500.7 362.4 " +
            "L503.6 343.6 L505.4 322.9 L506.0 300.0 L505.6 264.1 L504.4 233.2 " +
            "L502.4 209.6 L501.0 200.0 L499.5 192.6 L491.5 185.5 L481.7 177.5 " +
            "L471.6 169.9 L461.3 162.8 L450.6 156.0 L439.6 149.7 L428.3 143.8 " +
            "L418.6 139.2 L406.7 134.0 L394.4 129.2 L381.8 124.9 L371.1 121.6 " +
            "L357.9 118.0 L346.6 115.3 L332.8 112.5 Z",
    )
    /**
     * Shares the silhouette as its outer outline, but the inner edge lies at x 109.5/530.5, y 85.5
     * and y 576.3. The result is a strip only about 1.5 units wide that hugs the silhouette's
     * edge.
     */
    val rimLight = ring(
        "M320 84 Q198 102 118 178 Q108 200 108 300 " +
            "C108 390 132 440 182 490 C210 518 290 564 320 578 " +
            "C350 564 430 518 458 490 C508 440 532 390 532 300 " +
            "Q532 200 522 178 Q442 102 320 84 Z",
        "M320.0 85.5 L305.2 88.0 L290.5 90.9 L276.1 94.2 L262.0 98.1 " +
            "L248.3 102.3 L234.9 107.1 L221.9 112.2 L209.1 117.9 L196.7 123.9 " +
            "L184.6 130.5 L172.9 137.4 L161.5 144.9 L150.4 152.7 L139.6 161.1 " +
            "L129.2 169.9 L119.2 178.9 L116.9 185.8 L114.9 195.0 L113.3 206.7 " +
            "L111.9 220.9 L110.8 237.5 L110.1 256.6 L109.5 300.0 L110.1 324.2 " +
            "L112.0 346.5 L115.2 367.1 L117.5 377.8 L120.3 388.1 L126.2 405.7 " +
            "L130.0 415.0 L134.2 423.9 L138.9 432.6 L144.0 441.1 L149.4 449.4 " +
            "L155.3 457.5 L168.3 473.3 L183.9 489.8 L194.5 499.1 L209.1 510.3 " +
            "L234.2 527.4 L262.9 545.2 L293.4 562.6 L308.6 570.7 L320.0 576.3 " +
            "L331.4 570.7 L346.6 562.6 L377.1 545.2 L405.8 527.4 L430.9 510.3 " +
            "L445.5 499.1 L456.1 489.8 L471.7 473.3 L484.7 457.5 L490.6 449.4 " +
            "L496.0 441.1 L501.1 432.6 L505.8 423.9 L510.0 415.0 L513.8 405.7 " +
            "L519.7 388.1 L522.5 377.8 L524.8 367.1 L528.0 346.5 L529.9 324.2 " +
            "L530.5 300.0 L529.9 256.6 L529.2 237.5 L528.1 220.9 L526.7 206.7 " +
            "L525.1 195.0 L523.1 185.8 L520.8 178.9 L510.8 169.9 L500.4 161.1 " +
            "L489.6 152.7 L478.5 144.9 L467.1 137.4 L455.4 130.5 L443.3 123.9 " +
            "L430.9 117.9 L418.1 112.2 L405.1 107.1 L391.7 102.3 L378.0 98.1 " +
            "L363.9 94.2 L349.5 90.9 L334.8 88.0 Z",
    )
    /**
     * A closed U-shaped strip. The outer curve runs from (134, 286) down through (320, 532) to
     * (506, 286), then a straight top edge goes to (455, 286), and the inner curve returns through
     * (320, 504) to (185, 286). The strip is 51 units thick at the top and 28 at the bottom
     * centre.
     */
    val band =
        path(
            "M134 286 C134 366 146 444 320 532 C494 444 506 366 506 286 " +
                "L455 286 C455 336 437 452 320 504 C203 452 185 336 185 286 Z",
        )
    /**
     * The band's inner curve again, traced left to right as an open path. Stroking it draws only
     * that edge, not the band's other sides.
     */
    val bandInnerEdge = path(
        "M185 286 C185 336 203 452 320 504 C437 452 455 336 455 286",
    )
    /**
     * The union of leftArm and rightArm in a single outline. Both arms share the seam from (334,
     * 382) to (336, 456), and v walks around their combined border.
     */
    val v =
        path(
            "M190 218 L258 218 L334 382 L412 218 L448 218 L336 456 L232 246 " +
                "C214 240 196 232 190 218 Z",
        )
    val leftArm = path(
        "M190 218 L258 218 L334 382 L336 456 L232 246 C214 240 196 232 190 218 Z",
    )
    val rightArm = path("M412 218 L448 218 L336 456 L334 382 Z")
    /**
     * A quadrilateral from the top edge at (338, 224)–(372, 224) down to (313, 337), closing via
     * (296, 300).
     */
    val middleArm = path("M338 224 L372 224 L313 337 L296 300 Z")
    /**
     * A narrow strip from its top at y 248 to a tip near (300, 441), rounded by two quadratic
     * curves.
     */
    val ribbon = path("M204 248 L226 248 L310 426 Q312 440 300 441 Q292 441 288 432 Z")
    /**
     * glintLeft and glintRight are open two-point lines that meet at (334, 382), the inner corner
     * of v. They enclose no area, so they show only when stroked, for example with glintStroke.
     */
    val glintLeft = path("M258 218 L334 382")
    val glintRight = path("M412 218 L334 382")

    // The outer silhouette, moved and scaled down into stage coordinates.
    val outerOnStage: Path = Path().apply {
        // addPath copies outer's segments into this new Path, so the transform below changes only
        // the copy and outer keeps path-data coordinates.
        addPath(outer)
        transform(
            Matrix().apply {
                // Compose Matrix translate and scale each multiply onto the right of the existing
                // matrix, so a point is scaled first and then shifted: x becomes x * SCALE + TX
                // and y becomes y * SCALE + TY. Swapping the two calls would scale the offsets
                // too.
                translate(ShieldGeometry.TX, ShieldGeometry.TY)
                scale(ShieldGeometry.SCALE, ShieldGeometry.SCALE)
            },
        )
    }

    // ── State-tinted brushes ─────────────────────────────────────────────

    val panelLightWorking = panelLight(base = ShieldInk.WORKING)
    /**
     * Panel light and aura exist only for WORKING and VERIFIED, while glow has four accents. All
     * of them are built once here rather than per frame.
     */
    val panelLightVerified = panelLight(base = ShieldInk.VERIFIED)
    val glowWorking = glow(base = ShieldInk.WORKING)
    val glowVerified = glow(base = ShieldInk.VERIFIED)
    val glowCaution = glow(base = ShieldInk.CAUTION)
    val glowAlert = glow(base = ShieldInk.ALERT)
    val auraWorking = aura(base = ShieldInk.WORKING)
    val auraVerified = aura(base = ShieldInk.VERIFIED)
    /**
     * Modulate multiplies the drawn pixels by the tint, channel by channel and including alpha.
     * Because the sweep brushes are white with varying alpha, the result is the ink color wherever
     * the highlight shows and nothing where it is transparent.
     */
    val sweepWorking = ColorFilter.tint(Color(ShieldInk.WORKING), BlendMode.Modulate)
    val sweepCaution = ColorFilter.tint(Color(ShieldInk.CAUTION), BlendMode.Modulate)

    // ── Material brushes ─────────────────────────────────────────────────

    val panelBrush: Brush = Brush.radialGradient(
        0.0f to Color(0xFF2A4744),
        0.42f to Color(0xFF11302F),
        1.0f to Color(0xFF041113),
        center = Offset(x = 345f, y = 212f),
        radius = 385f,
    )
    /**
     * A diagonal gradient from the ShieldGeometry top-left corner to its bottom-right corner,
     * starting at GOLD_LIGHT.
     */
    val hairBrush: Brush = Brush.linearGradient(
        0.0f to Color(ShieldInk.GOLD_LIGHT),
        0.5f to Color(0xFFC39B58),
        1.0f to Color(0xFF5E4522),
        start = Offset(x = ShieldGeometry.LEFT, y = ShieldGeometry.TOP),
        end = Offset(x = ShieldGeometry.RIGHT, y = ShieldGeometry.BOTTOM),
    )
    /**
     * Its y span of 84 to 578 matches the silhouette's top and bottom. Three of the four stops lie
     * in the first half of the diagonal.
     */
    val steelBrush: Brush = Brush.linearGradient(
        0.0f to Color(0xFFC9C1AE),
        0.18f to Color(0xFF6E6F66),
        0.5f to Color(0xFF303A3D),
        1.0f to Color(0xFF141B1D),
        start = Offset(x = 193f, y = 84f),
        end = Offset(x = 447f, y = 578f),
    )
    /**
     * Starts at the band's top-left corner (134, 286) and ends at y 532, the band's lowest point.
     */
    val bandBrush: Brush = Brush.linearGradient(
        0.0f to Color(0xFFE7C88E),
        0.5f to Color(0xFFB68A4D),
        1.0f to Color(0xFF5E3E16),
        start = Offset(x = 134f, y = 286f),
        end = Offset(x = 260f, y = 532f),
    )
    /**
     * Runs from leftArm's first point (190, 218) down to y 456, the arm's lowest point.
     */
    val goldLeft: Brush = Brush.linearGradient(
        0.0f to Color(0xFFF5DEAA),
        0.5f to Color(0xFFC69D5B),
        1.0f to Color(0xFF7A5324),
        start = Offset(x = 190f, y = 218f),
        end = Offset(x = 270f, y = 456f),
    )
    /**
     * Runs from middleArm's top-right corner (372, 224) to its lowest point (313, 337)…
     * specifically to (296, 337), level with that lowest point.
     */
    val goldMiddle: Brush = Brush.linearGradient(
        0.0f to Color(0xFFF3D9A4),
        1.0f to Color(0xFFB78D50),
        start = Offset(x = 372f, y = 224f),
        end = Offset(x = 296f, y = 337f),
    )
    /**
     * Starts at rightArm's outer top corner (448, 218) and ends at y 456, where the arms meet at
     * the bottom.
     */
    val goldRight: Brush = Brush.linearGradient(
        0.0f to Color(0xFFF8E3B3),
        0.5f to Color(0xFFDDB778),
        1.0f to Color(0xFF8F652D),
        start = Offset(x = 448f, y = 218f),
        end = Offset(x = 350f, y = 456f),
    )
    /**
     * Both ends have x 0, so the gradient is purely vertical and identical at every x. It spans y
     * 248 to 441, the ribbon's top and tip.
     */
    val tealBrush: Brush = Brush.linearGradient(
        0.0f to Color(0xFF8CC3B9),
        0.5f to Color(0xFF43837E),
        1.0f to Color(0xFF1B4F4C),
        start = Offset(x = 0f, y = 248f),
        end = Offset(x = 0f, y = 441f),
    )

    // Radial panel light tinted with the given accent.
    private fun panelLight(base: Int): Brush {
        // base is a packed ARGB Int. The ShieldInk Long literals passed in are narrowed with toInt,
        // which keeps the bit pattern, alpha included.
        val color = Color(base)
        // The centre stop lays 55% white over the base. For an opaque base each channel becomes
        // 0.55 + 0.45 * channel, so 0.2 turns into 0.64. The later stops replace the base's alpha
        // with 0.80, 0.22 and 0, which fades the light out at PANEL_LIGHT_R.
        return Brush.radialGradient(
            0.0f to Color.White.copy(alpha = .55f).compositeOver(color),
            0.28f to color.copy(alpha = .80f),
            0.70f to color.copy(alpha = .22f),
            1.0f to color.copy(alpha = .0f),
            center = Offset(ShieldGeometry.CX, ShieldGeometry.PANEL_LIGHT_CY),
            radius = ShieldGeometry.PANEL_LIGHT_R,
        )
    }

    /**
     * Follows the same pattern without the white core: alpha 0.60 at the centre, 0.22 at 40% of
     * GLOW_R, and transparent at the edge. Because copy sets alpha outright, any alpha already in
     * the ink is discarded.
     */
    private fun glow(base: Int): Brush {
        val c = Color(base)
        return Brush.radialGradient(
            0.0f to c.copy(alpha = .60f),
            0.40f to c.copy(alpha = .22f),
            1.0f to c.copy(alpha = .0f),
            center = Offset(ShieldGeometry.GLOW_CX, ShieldGeometry.GLOW_CY),
            radius = ShieldGeometry.GLOW_R,
        )
    }

    /**
     * Unlike the other tinted brushes it is centred at x 0, not at CX, with alpha falling from
     * 0.34 to 0.12 to 0 across AURA_R.
     */
    private fun aura(base: Int): Brush {
        val c = Color(base)
        return Brush.radialGradient(
            0.0f to c.copy(alpha = .34f),
            0.5f to c.copy(alpha = .12f),
            1.0f to c.copy(alpha = .0f),
            center = Offset(0f, ShieldGeometry.STAGE_CY),
            radius = ShieldGeometry.AURA_R,
        )
    }

    // Picks the prebuilt sweep brush for a turn fraction; negative turns wrap around.
    fun sweepBrush(turn: Float): Brush {
        // toInt truncates toward zero, so turn 0.5 gives step 36, while turn -0.02 gives -1.44 and
        // then -1. A NaN turn becomes 0, and huge values clamp to the Int bounds.
        val step = (turn * SWEEP_STEPS).toInt()
        // Kotlin's % keeps the dividend's sign and yields -71..71. Adding 72 and taking % again
        // maps that into 0..71, so -1 picks index 71 and turn 1.5 (step 108) picks 36. The sum
        // cannot overflow because the remainder is at most 71.
        return sweepBrushes[(step % SWEEP_STEPS + SWEEP_STEPS) % SWEEP_STEPS]
    }

    // Contact shadow: a radial gradient squashed vertically into an oval.
    val stageShadowBrush: Brush =
        RadialGradientShader(
            center = Offset(0f, 24f),
            radius = 34f,
            colors = listOf(
                Color(ShieldInk.STAGE_SHADOW),
                Color(ShieldInk.STAGE_SHADOW).copy(alpha = .25f),
                Color(ShieldInk.STAGE_SHADOW).copy(alpha = .0f),
            ),
            colorStops = listOf(0f, .55f, 1f),
        ).scaledAbout(1f, .34f, 0f, 24f)
            .let { ShaderBrush(it) }

    /**
     * Stroke widths are measured in whatever coordinate space is active when the stroke is drawn,
     * so the same Stroke looks thicker under a scaling transform.
     */
    val bandEdgeStroke: Stroke = Stroke(width = 3.5f)
    val glintStroke: Stroke = Stroke(width = 2.0f)
    val hollowStroke: Stroke = Stroke(width = 9.0f)
    val rippleStroke: Stroke = Stroke(width = 7.0f)
    val orbitStroke: Stroke = Stroke(width = 0.27f)
    /**
     * A round cap adds a half-disc of radius 0.35 at each end, so every ray extends 0.35 past both
     * ends of its path.
     */
    val rayStroke: Stroke = Stroke(width = 0.7f, cap = StrokeCap.Round)
    val dotRingStroke: Stroke = Stroke(width = 0.16f)

    /**
     * A companion object exists once per class, so the sweep brushes below are shared by every
     * ShieldArt instance.
     */
    private companion object {
        // 72 steps means 5 degrees per step, so turns are quantized to 1/72. For example, turn
        // 0.01 and turn 0.013 both select step 0.
        const val SWEEP_STEPS = 72

        /** One sweep brush per animation phase, built once and reused. */
        val sweepBrushes: Array<Brush> by lazy {
            // The default lazy mode is synchronized, so all 72 brushes are built together on the
            // first sweepBrush call, even with concurrent callers. rotatedAbout receives step * 5
            // - 90 degrees: -90 for step 0, 0 for step 18 and 265 for step 71. The colors stay
            // transparent up to 0.74 of the circle, peak at 0.90 and fade out by 1.0, so the
            // visible highlight covers the last 26% of the sweep, about 94 degrees.
            Array(SWEEP_STEPS) { step ->
                ShaderBrush(
                    SweepGradientShader(
                        center = Offset(ShieldGeometry.CX, ShieldGeometry.CY),
                        colors = listOf(
                            Color(0x00FFFFFF),
                            Color(0x00FFFFFF),
                            Color(0xF2FFFFFF),
                            Color(0x00FFFFFF),
                        ),
                        colorStops = listOf(0f, .74f, .90f, 1f),
                    ).rotatedAbout(step * 360f / SWEEP_STEPS - 90f, ShieldGeometry.CX, ShieldGeometry.CY),
                )
            }
        }
    }
}
