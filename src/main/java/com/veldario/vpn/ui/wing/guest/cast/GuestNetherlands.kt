/*
 * Defines one guest figure for the country code NL as pure data: a single GuestSpec whose layers
 * list mixes filled path shapes with optional shade overlays, stroked lines, ovals and nested
 * GuestGroup nodes. All geometry uses path-command strings or centre and radius values in one
 * shared space, spanning about x 38 to 162 and y 30 to 262. Each GuestGroup ties its children to a
 * GuestJoint with a pivot point, and every group here starts at rotate = 0f. The Eyes and Charm
 * groups are children of the Head group, not top-level layers, and the legs, arms and head each
 * form their own group.
 */
package com.veldario.vpn.ui.wing.guest.cast

import com.veldario.vpn.ui.wing.guest.GuestGradient
import com.veldario.vpn.ui.wing.guest.GuestGroup
import com.veldario.vpn.ui.wing.guest.GuestJoint
import com.veldario.vpn.ui.wing.guest.GuestLine
import com.veldario.vpn.ui.wing.guest.GuestOval
import com.veldario.vpn.ui.wing.guest.GuestPart
import com.veldario.vpn.ui.wing.guest.GuestShade
import com.veldario.vpn.ui.wing.guest.GuestSpec

/**
 * Pivots sit on the drawn shapes. Each stocking spans 15 units at y 204 (80.5 to 95.5, then 104.5
 * to 119.5), so the leg pivots (88, 204) and (112, 204) are the centres of those top edges. The
 * waving arm pivots at (120, 123), the start point of its sleeve path. The right leg is the left
 * leg moved +24 in x, and the right eye is the left eye moved +30 (85 to 115, 82 to 112), so edit
 * both sides together. The face shade reuses the hair outline path verbatim, and the back hair
 * reuses the hair shade colour 0xFFD8C38F.
 */
val guestNetherlands = GuestSpec(
    countryCode = "NL",
    layers = listOf(
        /* back hair (behind body) */
        GuestPart("M58 82 C52 38 148 38 142 82 C146 100 143 114 134 118 L66 118 C57 114 54 100 58 82 Z", 0xFFD8C38F),

        /* legs — white stockings, yellow shoes */
        GuestGroup(
            joint = GuestJoint.LegL,
            pivotX = 88f, pivotY = 204f,
            rotate = 0f,
            children = listOf(
                GuestPart(
                    "M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z",
                    0xFFFFFFFF,
                    shades = listOf(GuestShade("M90 200 L100 200 L100 250 L91 250 Z", 0xFFE6E9EF))
                ),
                GuestLine("M82.6 241 C86 242.6 90 242.6 93.4 241", 0xFFC3C8D3, 0.9f),
                GuestPart(
                    "M80.2 246 C78 253 82 259.6 88 259.6 C94 259.6 98 253 95.8 246 C91 248 85 248 80.2 246 Z",
                    0xFFE5B64F,
                    shades = listOf(GuestShade("M76 253 L100 253 L100 262 L76 262 Z", 0xFFC89536))
                ),
                GuestLine("M82.2 250 C86 251.6 90 251.6 93.8 250", 0xFFB27F2A, 1.1f)
            )
        ),
        GuestGroup(
            joint = GuestJoint.LegR,
            pivotX = 112f, pivotY = 204f,
            rotate = 0f,
            children = listOf(
                GuestPart(
                    "M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z",
                    0xFFFFFFFF,
                    shades = listOf(GuestShade("M114 200 L124 200 L124 250 L115 250 Z", 0xFFE6E9EF))
                ),
                GuestLine("M106.6 241 C110 242.6 114 242.6 117.4 241", 0xFFC3C8D3, 0.9f),
                GuestPart(
                    "M104.2 246 C102 253 106 259.6 112 259.6 C118 259.6 122 253 119.8 246 C115 248 109 248 104.2 246 Z",
                    0xFFE5B64F,
                    shades = listOf(GuestShade("M100 253 L124 253 L124 262 L100 262 Z", 0xFFC89536))
                ),
                GuestLine("M106.2 250 C110 251.6 114 251.6 117.8 250", 0xFFB27F2A, 1.1f)
            )
        ),

        /* dress skirt + shading */
        GuestPart(
            "M76 158 L124 158 C134 172 142 190 146 212 C128 219 72 219 54 212 C58 190 66 172 76 158 Z",
            0xFF3D5F96,
            shades = listOf(
                GuestShade("M146 212 C142 190 134 172 124 158 L114 158 C120 176 125 196 127 216 Z", 0xFF2F4F82),
                GuestShade("M104 160 C108 178 112 196 114 218 L120 218 C117 196 112 178 108 160 Z", 0xFF2F4F82),
                GuestShade("M40 206 C60 214 140 214 160 206 L160 224 L40 224 Z", 0xFF2F4F82)
            )
        ),
        /* white apron */
        GuestPart(
            "M86 160 L114 160 C117 176 119 194 120 212 C110 215 90 215 80 212 C81 194 83 176 86 160 Z",
            0xFFF3F6FB,
            shades = listOf(GuestShade("M100 160 L114 160 C117 176 119 194 120 212 L106 213 C105 194 103 176 100 160 Z", 0xFFD9E1EE)),
            line = 1.1f
        ),
        /* apron ruffles */
        GuestLine("M82.76 172 L117.24 172", 0xFFAEBFDA, 0.8f),
        GuestLine("M81.32 184 L118.68 184", 0xFFAEBFDA, 0.8f),
        GuestLine("M79.88 196 L120.12 196", 0xFFAEBFDA, 0.8f),

        /* bodice */
        GuestPart(
            "M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z",
            0xFF3D5F96,
            shades = listOf(GuestShade("M100 124 L126 124 L126 162 L100 162 Z", 0xFF2F4F82))
        ),
        /* neckline + white collar */
        GuestPart(
            "M88 121 C94 118 106 118 112 121 L110 128 C104 131 96 131 90 128 Z",
            0xFFFFF8EE,
            shades = listOf(GuestShade("M100 118 L114 118 L114 136 L100 136 Z", 0xFFEADCCB)),
            line = 1.1f
        ),
        GuestLine("M88 124 C94 129 106 129 112 124", 0xFFC8453C, 2.2f),
        GuestLine("M89 127.6 C95 132.4 105 132.4 111 127.6", 0xFFC8453C, 2.0f),
        /* belt */
        GuestPart("M76 156 L124 156 L124 161 L76 161 Z", 0xFFF3F6FB, line = 1f),
        /* flower stems and blooms */
        GuestLine("M86 197 L88.8 206", 0xFF6B9A4E, 1.4f),
        GuestPart("M82.4 191 C82 186 84 184 84.6 183.4 L86 186 L87.4 183.4 C88 184 90 186 89.6 191 C88 193.4 84 193.4 82.4 191 Z", 0xFFEF8A3C, line = 0.9f),
        GuestLine("M93 197 L93 206", 0xFF6B9A4E, 1.4f),
        GuestPart("M89.4 191 C89 186 91 184 91.6 183.4 L93 186 L94.4 183.4 C95 184 97 186 96.6 191 C95 193.4 91 193.4 89.4 191 Z", 0xFFF2A24A, line = 0.9f),
        GuestLine("M100 197 L97.2 206", 0xFF6B9A4E, 1.4f),
        GuestPart("M96.4 191 C96 186 98 184 98.6 183.4 L100 186 L101.4 183.4 C102 184 104 186 103.6 191 C102 193.4 98 193.4 96.4 191 Z", 0xFFE8793A, line = 0.9f),
        /* leaves */
        GuestPart("M88 202 C92 200 96 200 99 202 L97 206 C94 207 91 207 89 206 Z", 0xFF6B9A4E, line = 0.8f),

        /* left arm — resting: sleeve, cuff, hand */
        GuestGroup(
            joint = GuestJoint.ArmRest,
            pivotX = 0f, pivotY = 0f,
            rotate = 0f,
            children = listOf(
                GuestPart(
                    "M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z",
                    0xFF3D5F96,
                    shades = listOf(GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 0xFF2F4F82))
                ),
                GuestPart("M61.5 191 L72.5 192 L72 198 L61 197 Z", 0xFFF3F6FB, line = 1.1f),
                GuestPart(
                    "M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z",
                    0xFFFCE6DA,
                    shades = listOf(GuestShade("M60 204 L74 204 L74 210 L60 210 Z", 0xFFF2C9B8))
                )
            )
        ),
        /* right arm — waving high */
        GuestGroup(
            joint = GuestJoint.ArmWave,
            pivotX = 120f, pivotY = 123f,
            rotate = 0f,
            children = listOf(
                GuestPart(
                    "M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z",
                    0xFF3D5F96,
                    shades = listOf(GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 0xFF2F4F82))
                ),
                GuestPart("M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z", 0xFFF3F6FB, line = 1.1f),
                GuestPart(
                    "M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z",
                    0xFFFCE6DA,
                    shades = listOf(GuestShade("M140 82 L160 82 L160 92 L140 92 Z", 0xFFF2C9B8)),
                    line = 1.2f
                )
            )
        ),

        /* ---------------- HEAD ---------------- */
        GuestGroup(
            joint = GuestJoint.Head,
            pivotX = 100f, pivotY = 118f,
            rotate = 0f,
            children = listOf(
                /* neck */
                GuestPart("M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z", 0xFFFCE6DA, line = 1.1f,
                    shades = listOf(GuestShade("M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z", 0xFFF2C9B8))),
                /* face */
                GuestPart(
                    "M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z",
                    0xFFFCE6DA,
                    shades = listOf(GuestShade(
                        "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                        0xFFF2C9B8, 0f, 3.2f
                    ))
                ),
                /* cheeks */
                GuestOval(77.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFF, gradient = GuestGradient.Blush(0xFFF7A1A1)),
                GuestOval(122.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFF, gradient = GuestGradient.Blush(0xFFF7A1A1)),
                /* eyes group */
                GuestGroup(
                    joint = GuestJoint.Eyes,
                    pivotX = 100f, pivotY = 86f,
                    rotate = 0f,
                    children = listOf(
                        /* left eye */
                        GuestOval(85f, 86f, 9f, 10.8f, 0xFFFFFFFF),
                        GuestOval(85f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFF, gradient = GuestGradient.Iris(0xFF24425F, 0xFF4F7FA8, 0xFFA9D0EA)),
                        GuestOval(85f, 88.2f, 3.6f, 4.9f, 0xFF1B2C3D, alpha = 0.88f),
                        GuestOval(85f, 92.8f, 5.2f, 1.9f, 0xFFCFE9F7, alpha = 0.6f),
                        GuestOval(82f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFF),
                        GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFF),
                        GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFF, alpha = 0.85f),
                        GuestLine("M94 80.4 C90.8 74.8 80.2 74 75.6 79.4", 0xFF3E2A24, 2.4f),
                        GuestLine("M75.6 79.4 C74.4 80.2 73.4 81 72.8 82.2", 0xFF3E2A24, 1.3f),
                        GuestLine("M80.6 96.6 C83.4 97.6 86.6 97.6 89.4 96.6", 0xFF8A5A48, 0.8f),
                        /* right eye */
                        GuestOval(115f, 86f, 9f, 10.8f, 0xFFFFFFFF),
                        GuestOval(115f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFF, gradient = GuestGradient.Iris(0xFF24425F, 0xFF4F7FA8, 0xFFA9D0EA)),
                        GuestOval(115f, 88.2f, 3.6f, 4.9f, 0xFF1B2C3D, alpha = 0.88f),
                        GuestOval(115f, 92.8f, 5.2f, 1.9f, 0xFFCFE9F7, alpha = 0.6f),
                        GuestOval(112f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFF),
                        GuestOval(118.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFF),
                        GuestOval(113.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFF, alpha = 0.85f),
                        GuestLine("M106 80.4 C109.2 74.8 119.8 74 124.4 79.4", 0xFF3E2A24, 2.4f),
                        GuestLine("M124.4 79.4 C125.6 80.2 126.6 81 127.2 82.2", 0xFF3E2A24, 1.3f),
                        GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 0xFF8A5A48, 0.8f)
                    )
                ),
                /* eyebrows */
                GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 0xFFC7AD78, 1.1f),
                GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 0xFFC7AD78, 1.1f),
                /* nose */
                GuestLine("M99.4 94.4 L100.4 95.6", 0xFFDC9A86, 0.9f),
                /* smile */
                GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 0xFFA3584C, 1.3f),

                /* HAIR */
                GuestPart(
                    "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                    0xFFEFE0B8,
                    shades = listOf(
                        GuestShade("M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z", 0xFFD8C38F),
                        GuestShade("M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z", 0xFFD8C38F),
                        GuestShade("M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z", 0xFFFBF3DA)
                    )
                ),
                GuestLine("M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60", 0xFFA8905A, 0.8f),
                /* side locks */
                GuestPart("M58 82 C56 92 57 104 61 108 C64 100 64 98 63 86 Z", 0xFFEFE0B8, shades = listOf(GuestShade("M58 80 L61 80 L61 120 L56 120 Z", 0xFFD8C38F)), line = 1.2f),
                GuestPart("M142 82 C144 92 143 104 139 108 C136 100 136 98 137 86 Z", 0xFFEFE0B8, shades = listOf(GuestShade("M139 80 L146 80 L146 120 L139 120 Z", 0xFFD8C38F)), line = 1.2f),
                /* cap flaps */
                GuestGroup(
                    joint = GuestJoint.Charm,
                    pivotX = 100f, pivotY = 60f,
                    rotate = 0f,
                    children = listOf(
                        GuestPart("M64 66 C55 64 47 59 43 52 L38 41 C45 45 54 50 66 56 Z", 0xFFFFFFFF, shades = listOf(GuestShade("M43 52 C47 59 55 64 64 66 L66 70 L38 70 Z", 0xFFE7ECF4)), line = 1.2f),
                        GuestLine("M44 46 C49 50 55 53 61 56", 0xFFDFE6F0, 0.8f),
                        GuestPart("M136 66 C145 64 153 59 157 52 L162 41 C155 45 146 50 134 56 Z", 0xFFFFFFFF, shades = listOf(GuestShade("M157 52 C153 59 145 64 136 66 L134 70 L162 70 Z", 0xFFE7ECF4)), line = 1.2f),
                        GuestLine("M156 46 C151 50 145 53 139 56", 0xFFDFE6F0, 0.8f)
                    )
                ),
                /* cap on top */
                GuestPart(
                    "M62 70 C60 44 80 30 100 30 C120 30 140 44 138 70 C130 60 116 54 100 54 C84 54 70 60 62 70 Z",
                    0xFFFFFFFF,
                    shades = listOf(GuestShade("M100 30 C120 30 140 44 138 70 C132 62 124 58 116 56 C118 46 112 36 100 30 Z", 0xFFE7ECF4)),
                    line = 1.3f
                ),
                GuestLine("M70 48 C80 42 92 40 100 40 C108 40 120 42 130 48", 0xFFDFE6F0, 0.9f)
            )
        )
    )
)
