/*
 * Declares one GuestSpec for country code "SE" as plain data, with nothing computed. Its layers
 * mix four kinds of entry: GuestPart outlines with a fill colour and optional GuestShade overlays,
 * GuestLine strokes with a width, GuestOval shapes, and GuestGroup entries that gather children
 * under a GuestJoint with three float arguments. Groups can nest, as the Eyes and Charm groups sit
 * inside the Head group. Paths use SVG-style commands in a space running roughly from x 40 to 160
 * and y 30 to 262. Colours are 0xAARRGGBB Long literals, each here with FF alpha.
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
 * Paired groups sit at mirror x positions around 100: legs at 88 and 112, braids at 66 and 134,
 * and Head at 100 itself; the eye ovals centre at 85 and 115 the same way. For some groups the
 * first two floats lie on the group's own outline: LegL's 88, 204 is on the top edge y 204 of a
 * leg spanning x 80.5 to 95.5, and ArmWave's 120, 123 is where its sleeve path starts. ArmRest
 * uses 0, 0, and the third float is 0 in every group. The hair outline string appears twice, once
 * as a face shade and once as the hair part, so reshaping it means editing both copies.
 */
val guestSweden: GuestSpec = GuestSpec(
    countryCode = "SE",
    layers = listOf(
        GuestPart(
            path = "M58 82 C52 38 148 38 142 82 C146 102 144 118 136 126 L64 126 C56 118 54 102 58 82 Z",
            fill = 0xFFC49645L,
            shades = listOf(
                GuestShade("M96 40 C120 40 136 56 140 80 L150 80 L150 30 Z", 0xFFAB7F36L)
            )
        ),
        GuestGroup(
            GuestJoint.LegL,
            88f,
            204f,
            0f,
            listOf(
                GuestPart(
                    path = "M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z",
                    fill = 0xFFFFFFFFL,
                    shades = listOf(GuestShade("M90 200 L100 200 L100 250 L91 250 Z", 0xFFE6E9EFL))
                ),
                GuestLine("M82.6 241 C86 242.6 90 242.6 93.4 241", 0xFFC3C8D3L, width = 0.9f),
                GuestPart(
                    path = "M80.2 246 C78 253 82 259.6 88 259.6 C94 259.6 98 253 95.8 246 C91 248 85 248 80.2 246 Z",
                    fill = 0xFF2E2A30L,
                    shades = listOf(GuestShade("M76 253 L100 253 L100 262 L76 262 Z", 0xFF1E1B20L))
                ),
                GuestLine("M82.2 250 C86 251.6 90 251.6 93.8 250", 0xFF5A5560L, width = 1.1f)
            )
        ),
        GuestGroup(
            GuestJoint.LegR,
            112f,
            204f,
            0f,
            listOf(
                GuestPart(
                    path = "M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z",
                    fill = 0xFFFFFFFFL,
                    shades = listOf(GuestShade("M114 200 L124 200 L124 250 L115 250 Z", 0xFFE6E9EFL))
                ),
                GuestLine("M106.6 241 C110 242.6 114 242.6 117.4 241", 0xFFC3C8D3L, width = 0.9f),
                GuestPart(
                    path = "M104.2 246 C102 253 106 259.6 112 259.6 C118 259.6 122 253 119.8 246 C115 248 109 248 104.2 246 Z",
                    fill = 0xFF2E2A30L,
                    shades = listOf(GuestShade("M100 253 L124 253 L124 262 L100 262 Z", 0xFF1E1B20L))
                ),
                GuestLine("M106.2 250 C110 251.6 114 251.6 117.8 250", 0xFF5A5560L, width = 1.1f)
            )
        ),
        GuestPart(
            path = "M76 158 L124 158 C134 172 142 190 146 212 C128 219 72 219 54 212 C58 190 66 172 76 158 Z",
            fill = 0xFF3D6FAEL,
            shades = listOf(
                GuestShade("M146 212 C142 190 134 172 124 158 L114 158 C120 176 125 196 127 216 Z", 0xFF31598EL),
                GuestShade("M104 160 C108 178 112 196 114 218 L120 218 C117 196 112 178 108 160 Z", 0xFF31598EL),
                GuestShade("M40 206 C60 214 140 214 160 206 L160 224 L40 224 Z", 0xFFC8453CL)
            )
        ),
        GuestPart(
            path = "M84 160 L116 160 C120 176 123 194 124 212 C112 216 88 216 76 212 C77 194 80 176 84 160 Z",
            fill = 0xFFF2C94CL,
            shades = listOf(
                GuestShade("M100 160 L116 160 C120 176 123 194 124 212 L108 214 C108 194 104 176 100 160 Z", 0xFFD9AD33L),
                GuestShade("M60 196 L140 196 L140 199 L60 199 Z", 0xFFC8453CL),
                GuestShade("M60 202 L140 202 L140 204 L60 204 Z", 0xFF3D6FAEL)
            ),
            line = 1.1f
        ),
        GuestPart(
            path = "M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z",
            fill = 0xFF3D6FAEL,
            shades = listOf(GuestShade("M100 124 L126 124 L126 162 L100 162 Z", 0xFF31598EL))
        ),
        GuestPart(
            path = "M86 121 C92 118 108 118 114 121 L112 134 C106 137 94 137 88 134 Z",
            fill = 0xFFFFFFFFL,
            shades = listOf(GuestShade("M100 118 L114 118 L114 136 L100 136 Z", 0xFFE3E7EEL)),
            line = 1.1f
        ),
        GuestPart("M76 155 L124 155 L124 161 L76 161 Z", 0xFFC8453CL, line = 1f),
        GuestPart(
            path = "M81 192 L81 185 C81 182 84 181 87 181 L94 181 L96 175 C97 173 101 173 102 176 L100 180 L99 185 L99 192 L95 192 L95 187 L85 187 L85 192 Z",
            fill = 0xFFC8373DL,
            shades = listOf(GuestShade("M90 172 h14 v22 h-14 Z", 0xFFA82F36L)),
            line = 1f
        ),
        GuestLine("M83 184 C86 182 90 182 93 184", 0xFFF4CF5CL, width = 0.9f),
        GuestLine("M96 177 L99 175", 0xFFFFFFFFL, width = 0.8f),
        GuestOval(99.2f, 176.6f, 0.7f, 0.7f, 0xFF1F1B1DL),
        GuestGroup(
            GuestJoint.ArmRest,
            0f,
            0f,
            0f,
            listOf(
                GuestPart(
                    path = "M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z",
                    fill = 0xFFFFFFFFL,
                    shades = listOf(GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 0xFFE3E7EEL))
                ),
                GuestPart("M61.5 191 L72.5 192 L72 198 L61 197 Z", 0xFF3D6FAEL, line = 1.1f),
                GuestPart(
                    path = "M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z",
                    fill = 0xFFFCE6DAL,
                    shades = listOf(GuestShade("M60 204 L74 204 L74 210 L60 210 Z", 0xFFF2C9B8L))
                )
            )
        ),
        GuestGroup(
            GuestJoint.BraidL,
            66f,
            108f,
            0f,
            listOf(
                GuestPart(
                    path = "M59.4 116 a6.6 7.4 0 1 0 13.2 0 a6.6 7.4 0 1 0 -13.2 0 Z",
                    fill = 0xFFE0B75EL,
                    shades = listOf(GuestShade("M66 108.6 h6.6 v14.8 h-6.6 Z", 0xFFC49645L)),
                    line = 1.2f
                ),
                GuestPart(
                    path = "M60.4 128.5 a6.1 7 0 1 0 12.2 0 a6.1 7 0 1 0 -12.2 0 Z",
                    fill = 0xFFE0B75EL,
                    shades = listOf(GuestShade("M66.5 121.5 h6.1 v14 h-6.1 Z", 0xFFC49645L)),
                    line = 1.2f
                ),
                GuestPart(
                    path = "M61.2 140 a5.6 6.4 0 1 0 11.2 0 a5.6 6.4 0 1 0 -11.2 0 Z",
                    fill = 0xFFE0B75EL,
                    shades = listOf(GuestShade("M66.8 133.6 h5.6 v12.8 h-5.6 Z", 0xFFC49645L)),
                    line = 1.2f
                ),
                GuestPart("M62.6 150 C61 156 63 162 66 164 C69 162 71 156 69.4 150 Z", 0xFFE0B75EL, line = 1.1f),
                GuestPart("M60 145 L66 148 L72 145 L72 152 L66 149.5 L60 152 Z", 0xFF3D6FAEL, line = 1f)
            )
        ),
        GuestGroup(
            GuestJoint.BraidR,
            134f,
            108f,
            0f,
            listOf(
                GuestPart(
                    path = "M127.4 116 a6.6 7.4 0 1 0 13.2 0 a6.6 7.4 0 1 0 -13.2 0 Z",
                    fill = 0xFFE0B75EL,
                    shades = listOf(GuestShade("M134 108.6 h6.6 v14.8 h-6.6 Z", 0xFFC49645L)),
                    line = 1.2f
                ),
                GuestPart(
                    path = "M127.4 128.5 a6.1 7 0 1 0 12.2 0 a6.1 7 0 1 0 -12.2 0 Z",
                    fill = 0xFFE0B75EL,
                    shades = listOf(GuestShade("M133.5 121.5 h6.1 v14 h-6.1 Z", 0xFFC49645L)),
                    line = 1.2f
                ),
                GuestPart(
                    path = "M127.6 140 a5.6 6.4 0 1 0 11.2 0 a5.6 6.4 0 1 0 -11.2 0 Z",
                    fill = 0xFFE0B75EL,
                    shades = listOf(GuestShade("M133.2 133.6 h5.6 v12.8 h-5.6 Z", 0xFFC49645L)),
                    line = 1.2f
                ),
                GuestPart("M130.6 150 C129 156 131 162 134 164 C137 162 139 156 137.4 150 Z", 0xFFE0B75EL, line = 1.1f),
                GuestPart("M128 145 L134 148 L140 145 L140 152 L134 149.5 L128 152 Z", 0xFF3D6FAEL, line = 1f)
            )
        ),
        GuestGroup(
            GuestJoint.ArmWave,
            120f,
            123f,
            0f,
            listOf(
                GuestPart(
                    path = "M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z",
                    fill = 0xFFFFFFFFL,
                    shades = listOf(GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 0xFFE3E7EEL))
                ),
                GuestPart("M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z", 0xFF3D6FAEL, line = 1.1f),
                GuestPart(
                    path = "M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z",
                    fill = 0xFFFCE6DAL,
                    shades = listOf(GuestShade("M140 82 L160 82 L160 92 L140 92 Z", 0xFFF2C9B8L)),
                    line = 1.2f
                )
            )
        ),
        GuestGroup(
            GuestJoint.Head,
            100f,
            118f,
            0f,
            listOf(
                GuestPart("M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z", 0xFFFCE6DAL, shades = listOf(GuestShade("M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z", 0xFFF2C9B8L)), line = 1.1f),
                GuestPart(
                    path = "M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z",
                    fill = 0xFFFCE6DAL,
                    shades = listOf(GuestShade("M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z", 0xFFF2C9B8L, 0f, 3.2f))
                ),
                GuestOval(77.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFFL, gradient = GuestGradient.Blush(0xFFF7A1A1L)),
                GuestOval(122.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFFL, gradient = GuestGradient.Blush(0xFFF7A1A1L)),
                GuestGroup(
                    GuestJoint.Eyes,
                    100f,
                    86f,
                    0f,
                    listOf(
                        GuestOval(85f, 86f, 9f, 10.8f, 0xFFFFFFFFL),
                        GuestOval(85f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFFL, gradient = GuestGradient.Iris(0xFF24425FL, 0xFF4F7FA8L, 0xFFA9D0EAL)),
                        GuestOval(85f, 88.2f, 3.6f, 4.9f, 0xFF1B2C3DL, alpha = 0.88f),
                        GuestOval(85f, 92.8f, 5.2f, 1.9f, 0xFFCFE9F7L, alpha = 0.6f),
                        GuestOval(82f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFFL),
                        GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFFL),
                        GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFFL, alpha = 0.85f),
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
                        GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 0xFF8A5A48L, width = 0.8f)
                    )
                ),
                GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 0xFFB88C4AL, width = 1.1f),
                GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 0xFFB88C4AL, width = 1.1f),
                GuestLine("M99.4 94.4 L100.4 95.6", 0xFFDC9A86L, width = 0.9f),
                GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 0xFFA3584CL, width = 1.3f),
                GuestPart(
                    path = "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                    fill = 0xFFE0B75EL,
                    shades = listOf(
                        GuestShade("M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z", 0xFFC49645L),
                        GuestShade("M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z", 0xFFC49645L),
                        GuestShade("M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z", 0xFFF2D690L)
                    )
                ),
                GuestLine("M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60", 0xFF98702FL, width = 0.8f),
                GuestPart("M54.5171 65.4416 C56.5171 61.4416 60.5171 61.4416 62.5171 65.4416 C60.5171 68.4416 56.5171 68.4416 54.5171 65.4416 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M54.7439 57.8776 C56.7439 53.8776 60.7439 53.8776 62.7439 57.8776 C60.7439 60.8776 56.7439 60.8776 54.7439 57.8776 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M59.8488 50.8011 C61.8488 46.8011 65.8488 46.8011 67.8488 50.8011 C65.8488 53.8011 61.8488 53.8011 59.8488 50.8011 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M69.2282 45.0487 C71.2282 41.0487 75.2282 41.0487 77.2282 45.0487 C75.2282 48.0487 71.2282 48.0487 69.2282 45.0487 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M81.773 41.3006 C83.773 37.3006 87.773 37.3006 89.773 41.3006 C87.773 44.3006 83.773 44.3006 81.773 41.3006 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M96 40 C98 36 102 36 104 40 C102 43 98 43 96 40 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M110.227 41.3006 C112.227 37.3006 116.227 37.3006 118.227 41.3006 C116.227 44.3006 112.227 44.3006 110.227 41.3006 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M122.772 45.0487 C124.772 41.0487 128.772 41.0487 130.772 45.0487 C128.772 48.0487 124.772 48.0487 122.772 45.0487 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M132.151 50.8011 C134.151 46.8011 138.151 46.8011 140.151 50.8011 C138.151 53.8011 134.151 53.8011 132.151 50.8011 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M137.256 57.8776 C139.256 53.8776 143.256 53.8776 145.256 57.8776 C143.256 60.8776 139.256 60.8776 137.256 57.8776 Z", 0xFF6F9D58L, line = 0.8f),
                GuestPart("M137.483 65.4416 C139.483 61.4416 143.483 61.4416 145.483 65.4416 C143.483 68.4416 139.483 68.4416 137.483 65.4416 Z", 0xFF6F9D58L, line = 0.8f),
                GuestOval(58.6093f, 56.2662f, 3.3f, 3.3f, 0xFFFFFFFFL, line = 0.8f),
                GuestOval(58.6093f, 56.2662f, 1.2f, 1.2f, 0xFFE8A83AL),
                GuestOval(66.2442f, 46.9095f, 3.3f, 3.3f, 0xFFF2C94CL, line = 0.8f),
                GuestOval(66.2442f, 46.9095f, 1.2f, 1.2f, 0xFFE8A83AL),
                GuestOval(81.1005f, 40.3532f, 3.3f, 3.3f, 0xFFF19BB0L, line = 0.8f),
                GuestOval(81.1005f, 40.3532f, 1.2f, 1.2f, 0xFFE8A83AL),
                GuestOval(100.0f, 38.0f, 3.3f, 3.3f, 0xFFFFFFFFL, line = 0.8f),
                GuestOval(100.0f, 38.0f, 1.2f, 1.2f, 0xFFE8A83AL),
                GuestOval(118.899f, 40.3532f, 3.3f, 3.3f, 0xFFF2C94CL, line = 0.8f),
                GuestOval(118.899f, 40.3532f, 1.2f, 1.2f, 0xFFE8A83AL),
                GuestOval(133.756f, 46.9095f, 3.3f, 3.3f, 0xFFF19BB0L, line = 0.8f),
                GuestOval(133.756f, 46.9095f, 1.2f, 1.2f, 0xFFE8A83AL),
                GuestOval(141.391f, 56.2662f, 3.3f, 3.3f, 0xFFFFFFFFL, line = 0.8f),
                GuestOval(141.391f, 56.2662f, 1.2f, 1.2f, 0xFFE8A83AL),
                GuestGroup(
                    GuestJoint.Charm,
                    59f,
                    66f,
                    0f,
                    listOf(
                        GuestLine("M60 66 C56 80 58 94 62 104", 0xFF3D6FAEL, width = 1.6f),
                        GuestLine("M58 66 C52 78 50 90 52 100", 0xFFF2C94CL, width = 1.6f)
                    )
                )
            )
        )
    )
)
