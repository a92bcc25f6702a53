package com.veldario.vpn.ui.wing.guest.cast

import com.veldario.vpn.ui.wing.guest.GuestGradient
import com.veldario.vpn.ui.wing.guest.GuestGroup
import com.veldario.vpn.ui.wing.guest.GuestJoint
import com.veldario.vpn.ui.wing.guest.GuestLine
import com.veldario.vpn.ui.wing.guest.GuestOval
import com.veldario.vpn.ui.wing.guest.GuestPart
import com.veldario.vpn.ui.wing.guest.GuestShade
import com.veldario.vpn.ui.wing.guest.GuestSpec

// Vector sticker for Finland, drawn back to front.
val guestFinland: GuestSpec = GuestSpec(
    countryCode = "FI",
    layers = listOf(
        // 0 back mass behind the figure, with a side shade.
        GuestPart(
            path = "M56 82 C50 38 150 38 144 82 C150 118 148 150 140 172 C120 176 80 176 60 172 C52 150 50 118 56 82 Z",
            fill = 0xFFD8C38FL,
            shades = listOf(GuestShade("M100 40 C130 44 146 70 146 110 L150 110 L150 40 Z", 0xFFC2AB76L)),
        ),
        // 1 LEG_L — light leg, a trim line, and the shoe.
        GuestGroup(GuestJoint.LegL, 88f, 204f, 0f, listOf(
            GuestPart(
                path = "M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z",
                fill = 0xFFFFFFFFL,
                shades = listOf(GuestShade("M90 200 L100 200 L100 250 L91 250 Z", 0xFFE6E9EFL)),
            ),
            GuestLine("M82.6 241 C86 242.6 90 242.6 93.4 241", 0xFFC3C8D3L, width = 0.9f),
            GuestPart(
                path = "M80.2 246 C78 253 82 259.6 88 259.6 C94 259.6 98 253 95.8 246 C91 248 85 248 80.2 246 Z",
                fill = 0xFF8A5A3AL,
                shades = listOf(GuestShade("M76 253 L100 253 L100 262 L76 262 Z", 0xFF6E4629L)),
            ),
            GuestLine("M82.2 250 C86 251.6 90 251.6 93.8 250", 0xFFC9A27AL, width = 1.1f),
        )),
        // 2 LEG_R — same build as the left leg.
        GuestGroup(GuestJoint.LegR, 112f, 204f, 0f, listOf(
            GuestPart(
                path = "M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z",
                fill = 0xFFFFFFFFL,
                shades = listOf(GuestShade("M114 200 L124 200 L124 250 L115 250 Z", 0xFFE6E9EFL)),
            ),
            GuestLine("M106.6 241 C110 242.6 114 242.6 117.4 241", 0xFFC3C8D3L, width = 0.9f),
            GuestPart(
                path = "M104.2 246 C102 253 106 259.6 112 259.6 C118 259.6 122 253 119.8 246 C115 248 109 248 104.2 246 Z",
                fill = 0xFF8A5A3AL,
                shades = listOf(GuestShade("M100 253 L124 253 L124 262 L100 262 Z", 0xFF6E4629L)),
            ),
            GuestLine("M106.2 250 C110 251.6 114 251.6 117.8 250", 0xFFC9A27AL, width = 1.1f),
        )),
        // 3 skirt with its folds and stripes.
        GuestPart(
            path = "M76 158 L124 158 C134 172 142 190 146 212 C128 219 72 219 54 212 C58 190 66 172 76 158 Z",
            fill = 0xFF3F6FB0L,
            shades = listOf(
                GuestShade("M146 212 C142 190 134 172 124 158 L114 158 C120 176 125 196 127 216 Z", 0xFF325A92L),
                GuestShade("M104 160 C108 178 112 196 114 218 L120 218 C117 196 112 178 108 160 Z", 0xFF325A92L),
                GuestShade("M72 150 L75 150 L63.8 222 L60.8 222 Z", 0xFFDFE9F6L),
                GuestShade("M84 150 L87 150 L80.6 222 L77.6 222 Z", 0xFFDFE9F6L),
                GuestShade("M96 150 L99 150 L97.4 222 L94.4 222 Z", 0xFFDFE9F6L),
                GuestShade("M108 150 L111 150 L114.2 222 L111.2 222 Z", 0xFFDFE9F6L),
                GuestShade("M120 150 L123 150 L131 222 L128 222 Z", 0xFFDFE9F6L),
                GuestShade("M76.5 150 L77.6 150 L66.4 222 L65.3 222 Z", 0xFFC8453CL),
                GuestShade("M100.5 150 L101.6 150 L100 222 L98.9 222 Z", 0xFFC8453CL),
                GuestShade("M124.5 150 L125.6 150 L133.6 222 L132.5 222 Z", 0xFFC8453CL),
                GuestShade("M40 206 C60 214 140 214 160 206 L160 224 L40 224 Z", 0xFFC8453CL),
            ),
        ),
        // 4 upper body.
        GuestPart(
            path = "M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z",
            fill = 0xFFFFFFFFL,
            shades = listOf(GuestShade("M100 124 L126 124 L126 162 L100 162 Z", 0xFFE3E7EEL)),
        ),
        // 5–6 the two front panels over it.
        GuestPart(
            path = "M84 128 L92 124 C94 138 96 150 97 160 L78 160 Z",
            fill = 0xFF3F6FB0L,
            shades = listOf(GuestShade("M86 124 L93 124 L97 160 L90 160 Z", 0xFF325A92L)),
        ),
        GuestPart(
            path = "M116 128 L108 124 C106 138 104 150 103 160 L122 160 Z",
            fill = 0xFF3F6FB0L,
            shades = listOf(GuestShade("M110 124 L122 124 L124 160 L112 160 Z", 0xFF325A92L)),
        ),
        // 7 panel edges.
        GuestLine("M92 125 L96 159 M108 125 L104 159", 0xFFC8453CL, width = 1.3f),
        // 8 waistband.
        GuestPart(
            path = "M76 155 L124 155 L124 161 L76 161 Z",
            fill = 0xFFC8453CL,
            line = 1f,
        ),
        // 9–14 two small shapes with a white band and cuff each.
        GuestPart(
            path = "M79 192 L79 183 C79 177 89 177 89 183 L89 192 Z",
            fill = 0xFF3F6FB0L,
            shades = listOf(GuestShade("M78 188 L90 188 L90 189.6 L78 189.6 Z", 0xFFFFFFFFL)),
            line = 1f,
        ),
        GuestPart(
            path = "M79 185 C75 185 75 180 79 180 Z",
            fill = 0xFF3F6FB0L,
            line = 0.9f,
        ),
        GuestPart(
            path = "M78.6 192 L89.4 192 L89.4 195 L78.6 195 Z",
            fill = 0xFFFFFFFFL,
            line = 0.9f,
        ),
        GuestPart(
            path = "M91 192 L91 183 C91 177 101 177 101 183 L101 192 Z",
            fill = 0xFF3F6FB0L,
            shades = listOf(GuestShade("M90 188 L102 188 L102 189.6 L90 189.6 Z", 0xFFFFFFFFL)),
            line = 1f,
        ),
        GuestPart(
            path = "M101 185 C105 185 105 180 101 180 Z",
            fill = 0xFF3F6FB0L,
            line = 0.9f,
        ),
        GuestPart(
            path = "M90.6 192 L101.4 192 L101.4 195 L90.6 195 Z",
            fill = 0xFFFFFFFFL,
            line = 0.9f,
        ),

        // 15 ARM_REST — the arm hanging down by the left side: sleeve, cuff, hand.
        GuestGroup(GuestJoint.ArmRest, pivotX = 0f, pivotY = 0f, rotate = 0f, children = listOf(
            GuestPart(
                path = "M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z",
                fill = 0xFFFFFFFFL,
                shades = listOf(GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 0xFFE3E7EEL)),
            ),
            GuestPart(
                path = "M61.5 191 L72.5 192 L72 198 L61 197 Z",
                fill = 0xFF3F6FB0L,
                line = 1.1f,
            ),
            GuestPart(
                path = "M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z",
                fill = 0xFFFCE6DAL,
                shades = listOf(GuestShade("M60 204 L74 204 L74 210 L60 210 Z", 0xFFF2C9B8L)),
            ),
        )),
        // 16 ARM_WAVE — the raised waving arm, pivoted at the shoulder (120,123).
        GuestGroup(GuestJoint.ArmWave, pivotX = 120f, pivotY = 123f, rotate = 0f, children = listOf(
            GuestPart(
                path = "M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z",
                fill = 0xFFFFFFFFL,
                shades = listOf(GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 0xFFE3E7EEL)),
            ),
            GuestPart(
                path = "M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z",
                fill = 0xFF3F6FB0L,
                line = 1.1f,
            ),
            GuestPart(
                path = "M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z",
                fill = 0xFFFCE6DAL,
                shades = listOf(GuestShade("M140 82 L160 82 L160 92 L140 92 Z", 0xFFF2C9B8L)),
                line = 1.2f,
            ),
        )),

        // 17 HEAD — parented to the neck pivot (100, 118).
        // Neck, drawn first so the face covers it.
        GuestGroup(GuestJoint.Head, pivotX = 100f, pivotY = 118f, rotate = 0f, children = listOf(
            GuestPart(
                path = "M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z",
                fill = 0xFFFCE6DAL,
                shades = listOf(GuestShade("M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z", 0xFFF2C9B8L)),
                line = 1.1f,
            ),
            // Face.
            GuestPart(
                path = "M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z",
                fill = 0xFFFCE6DAL,
                shades = listOf(GuestShade("M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z", 0xFFF2C9B8L, 0f, 3.2f)),
            ),
            // Cheeks.
            GuestOval(cx = 77.5f, cy = 99.5f, rx = 8f, ry = 4.2f, color = 0xFFFFFFFFL, gradient = GuestGradient.Blush(0xFFF7A1A1L)),
            GuestOval(cx = 122.5f, cy = 99.5f, rx = 8f, ry = 4.2f, color = 0xFFFFFFFFL, gradient = GuestGradient.Blush(0xFFF7A1A1L)),
            // EYES — their own joint, pivoted at (100, 86).
            GuestGroup(GuestJoint.Eyes, pivotX = 100f, pivotY = 86f, rotate = 0f, children = listOf(
                // white, then the iris with its gradient
                GuestOval(85f, 86f, 9f, 10.8f, 0xFFFFFFFFL),
                GuestOval(85f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFFL, gradient = GuestGradient.Iris(0xFF24425FL, 0xFF4F7FA8L, 0xFFA9D0EAL)),
                // pupil
                GuestOval(85f, 88.2f, 3.6f, 4.9f, 0xFF1B2C3DL, alpha = 0.88f),
                // light arc at the bottom of the iris
                GuestOval(85f, 92.8f, 5.2f, 1.9f, 0xFFCFE9F7L, alpha = 0.6f),
                // catch-lights
                GuestOval(82f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFFL),
                GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFFL),
                GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFFL, alpha = 0.85f),
                // upper lid line, its outer flick, and the line under the eye
                GuestLine("M94 80.4 C90.8 74.8 80.2 74 75.6 79.4", 0xFF3E2A24L, width = 2.4f),
                GuestLine("M75.6 79.4 C74.4 80.2 73.4 81 72.8 82.2", 0xFF3E2A24L, width = 1.3f),
                GuestLine("M80.6 96.6 C83.4 97.6 86.6 97.6 89.4 96.6", 0xFF8A5A48L, width = 0.8f),
                GuestOval(115f, 86f, 9f, 10.8f, 0xFFFFFFFFL),
                GuestOval(115f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFFL, gradient = GuestGradient.Iris(0xFF24425FL, 0xFF4F7FA8L, 0xFFA9D0EAL)),
                GuestOval(115f, 88.2f, 3.6f, 4.9f, 0xFF1B2C3DL, alpha = 0.88f),
                GuestOval(115f, 92.8f, 5.2f, 1.9f, 0xFFCFE9F7L, alpha = 0.6f),
                GuestOval(112f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFFL),
                GuestOval(118.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFFL),
                GuestOval(113.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFFL, alpha = 0.85f),
                GuestLine("M106 80.4 C109.2 74.8 119.8 74 124.4 79.4", 0xFF3E2A24L, width = 2.4f),
                GuestLine("M124.4 79.4 C125.6 80.2 126.6 81 127.2 82.2", 0xFF3E2A24L, width = 1.3f),
                GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 0xFF8A5A48L, width = 0.8f),
            )),
            // Brows, nose and mouth.
            GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 0xFFC7AD78L, width = 1.1f),
            GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 0xFFC7AD78L, width = 1.1f),
            GuestLine("M99.4 94.4 L100.4 95.6", 0xFFDC9A86L, width = 0.9f),
            GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 0xFFA3584CL, width = 1.3f),

            // Hair cap over the crown and temples, drawn on top of the face.
            GuestPart(
                path = "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                fill = 0xFFEFE0B8L,
                shades = listOf(GuestShade("M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z", 0xFFD8C38FL),
                               GuestShade("M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z", 0xFFD8C38FL),
                               // highlight along the top
                               GuestShade("M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z", 0xFFFBF3DAL)),
            ),
            // strand lines
            GuestLine("M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60",
                color = 0xFFA8905AL, width = 0.8f),
            // Side locks hanging down each side of the face.
            GuestPart(
                path = "M58 82 C56 92 57 104 61 124 C64 116 64 98 63 86 Z",
                fill = 0xFFEFE0B8L,
                shades = listOf(GuestShade("M58 80 L61 80 L61 120 L56 120 Z", 0xFFD8C38FL)),
                line = 1.2f,
            ),
            GuestPart(
                path = "M142 82 C144 92 143 104 139 124 C136 116 136 98 137 86 Z",
                fill = 0xFFEFE0B8L,
                shades = listOf(GuestShade("M139 80 L146 80 L146 120 L139 120 Z", 0xFFD8C38FL)),
                line = 1.2f,
            ),
            // Band across the head.
            GuestPart(
                path = "M60 70 C62 50 80 38 100 38 C120 38 138 50 140 70 L136 72 C132 56 118 46 100 46 C82 46 68 56 64 72 Z",
                fill = 0xFF3F6FB0L,
                shades = listOf(GuestShade("M100 38 C120 38 138 50 140 70 L136 72 C134 64 128 56 120 51 C118 44 110 39 100 38 Z", 0xFF325A92L)),
                line = 1.1f,
            ),
            // Six-spoke star on the band at (70,60): a wide white stroke under a thin blue one.
            GuestLine("M70 60 L74.20 60.00 M70 60 L72.10 63.64 M70 60 L67.90 63.64 M70 60 L65.80 60.00 M70 60 L67.90 56.36 M70 60 L72.10 56.36", color = 0xFFFFFFFFL, width = 1.6f),
            GuestLine("M70 60 L74.20 60.00 M70 60 L72.10 63.64 M70 60 L67.90 63.64 M70 60 L65.80 60.00 M70 60 L67.90 56.36 M70 60 L72.10 56.36", color = 0xFF8FC3EAL, width = 0.8f),
        )),
    ),
)
