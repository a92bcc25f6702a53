package com.veldario.vpn.ui.wing.guest.cast

import com.veldario.vpn.ui.wing.guest.GuestGradient
import com.veldario.vpn.ui.wing.guest.GuestGroup
import com.veldario.vpn.ui.wing.guest.GuestJoint
import com.veldario.vpn.ui.wing.guest.GuestLayer
import com.veldario.vpn.ui.wing.guest.GuestLine
import com.veldario.vpn.ui.wing.guest.GuestOval
import com.veldario.vpn.ui.wing.guest.GuestPart
import com.veldario.vpn.ui.wing.guest.GuestShade
import com.veldario.vpn.ui.wing.guest.GuestSpec

/** Russia guest. */
val guestRussia: GuestSpec = GuestSpec(
    countryCode = "RU",
    layers = listOf<GuestLayer>(
        GuestPart(
            path = "M58 82 C52 38 148 38 142 82 C146 102 144 118 136 126 L64 126 C56 118 54 102 58 82 Z",
            fill = 0xFF9C7E5A,
            shades = listOf(
                GuestShade("M96 40 C120 40 136 56 140 80 L150 80 L150 30 Z", 0xFF86694A),
            ),
        ),
        GuestGroup(
            joint = GuestJoint.LegL,
            pivotX = 88f,
            pivotY = 204f,
            rotate = 0f,
            children = listOf(
                GuestPart(
                    path = "M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z",
                    fill = 0xFFFFFFFF,
                    shades = listOf(
                        GuestShade("M90 200 L100 200 L100 250 L91 250 Z", 0xFFE6E9EF),
                    ),
                ),
                GuestLine("M82.6 241 C86 242.6 90 242.6 93.4 241", 0xFFC3C8D3, 0.9f),
                GuestPart(
                    path = "M80.2 246 C78 253 82 259.6 88 259.6 C94 259.6 98 253 95.8 246 C91 248 85 248 80.2 246 Z",
                    fill = 0xFFC23B41,
                    shades = listOf(
                        GuestShade("M76 253 L100 253 L100 262 L76 262 Z", 0xFF9C2F35),
                    ),
                ),
                GuestLine("M82.2 250 C86 251.6 90 251.6 93.8 250", 0xFFE2B65C, 1.1f),
            ),
        ),
        GuestGroup(
            joint = GuestJoint.LegR,
            pivotX = 112f,
            pivotY = 204f,
            rotate = 0f,
            children = listOf(
                GuestPart(
                    path = "M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z",
                    fill = 0xFFFFFFFF,
                    shades = listOf(
                        GuestShade("M114 200 L124 200 L124 250 L115 250 Z", 0xFFE6E9EF),
                    ),
                ),
                GuestLine("M106.6 241 C110 242.6 114 242.6 117.4 241", 0xFFC3C8D3, 0.9f),
                GuestPart(
                    path = "M104.2 246 C102 253 106 259.6 112 259.6 C118 259.6 122 253 119.8 246 C115 248 109 248 104.2 246 Z",
                    fill = 0xFFC23B41,
                    shades = listOf(
                        GuestShade("M100 253 L124 253 L124 262 L100 262 Z", 0xFF9C2F35),
                    ),
                ),
                GuestLine("M106.2 250 C110 251.6 114 251.6 117.8 250", 0xFFE2B65C, 1.1f),
            ),
        ),
        GuestPart(
            path = "M76 158 L124 158 C134 172 142 190 146 212 C128 219 72 219 54 212 C58 190 66 172 76 158 Z",
            fill = 0xFFC23B41,
            shades = listOf(
                GuestShade("M146 212 C142 190 134 172 124 158 L114 158 C120 176 125 196 127 216 Z", 0xFF9C2F35),
                GuestShade("M104 160 C108 178 112 196 114 218 L120 218 C117 196 112 178 108 160 Z", 0xFF9C2F35),
                GuestShade("M40 206 C60 214 140 214 160 206 L160 224 L40 224 Z", 0xFFE2B65C),
            ),
        ),
        GuestLine("M55 207.5 C75 214 125 214 145 207.5", 0xFFB8893A, 1.0f),
        GuestPart(
            path = "M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z",
            fill = 0xFFFFF8EE,
            shades = listOf(
                GuestShade("M100 128 L112 128 L113 160 L100 160 Z", 0xFFEADCCB),
            ),
        ),
        GuestPart(
            path = "M84 126 L94 124 C95 138 96 150 97 160 L78 160 Z",
            fill = 0xFFC23B41,
            shades = listOf(
                GuestShade("M88 124 L95 124 L97 160 L90 160 Z", 0xFF9C2F35),
            ),
        ),
        GuestPart(
            path = "M116 126 L106 124 C105 138 104 150 103 160 L122 160 Z",
            fill = 0xFFC23B41,
            shades = listOf(
                GuestShade("M110 124 L122 124 L124 160 L112 160 Z", 0xFF9C2F35),
            ),
        ),
        GuestLine("M95 125 L97 159 M105 125 L103 159", 0xFFE2B65C, 1.4f),
        GuestLine("M100 162 L100 214", 0xFFE2B65C, 1.4f),
        GuestOval(100f, 170f, 1.5f, 1.5f, 0xFFE2B65C, line = 0.6f),
        GuestOval(100f, 182f, 1.5f, 1.5f, 0xFFE2B65C, line = 0.6f),
        GuestOval(100f, 194f, 1.5f, 1.5f, 0xFFE2B65C, line = 0.6f),
        GuestOval(100f, 206f, 1.5f, 1.5f, 0xFFE2B65C, line = 0.6f),
        GuestLine("M86 128 C94 132 106 132 114 128", 0xFFC23B41, 1.2f),
        // matryoshka doll
        GuestPart(
            path = "M80 196 C78 190 79 184 82 182 C80 176 92 176 90 182 C93 184 94 190 92 196 Z",
            fill = 0xFFD2453F,
            line = 1.0f,
            shades = listOf(
                GuestShade("M86 174 h10 v24 h-10 Z", 0xFFB0383A),
            ),
        ),
        GuestOval(86f, 180.8f, 3.2f, 3f, 0xFFFCE6DA),
        GuestPart(
            path = "M82 189 C84 187 88 187 90 189 C89 193 83 193 82 189 Z",
            fill = 0xFFF4CF5C,
            line = 0.7f,
        ),
        GuestOval(84.8f, 180.6f, 0.5f, 0.5f, 0xFF3E2A24),
        GuestOval(87.2f, 180.6f, 0.5f, 0.5f, 0xFF3E2A24),
        GuestGroup(
            joint = GuestJoint.ArmRest,
            pivotX = 0f,
            pivotY = 0f,
            rotate = 0f,
            children = listOf(
                // resting arm
                GuestPart(
                    path = "M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z",
                    fill = 0xFFFFF8EE,
                    shades = listOf(
                        GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 0xFFEADCCB),
                        GuestShade("M60 170 L80 168 L80 172 L60 174 Z", 0xFFE5B1A8),
                    ),
                ),
                // cuff
                GuestPart(
                    path = "M61.5 191 L72.5 192 L72 198 L61 197 Z",
                    fill = 0xFFC23B41,
                    line = 1.1f,
                ),
                // hand
                GuestPart(
                    path = "M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z",
                    fill = 0xFFFCE6DA,
                    shades = listOf(
                        GuestShade("M60 204 L74 204 L74 210 L60 210 Z", 0xFFF2C9B8),
                    ),
                ),
            ),
        ),
        GuestGroup(
            joint = GuestJoint.BraidL,
            pivotX = 66f,
            pivotY = 108f,
            rotate = 0f,
            children = listOf(
                // braid segments
                GuestPart(
                    path = "M58.8 116 a7.2 8 0 1 0 14.4 0 a7.2 8 0 1 0 -14.4 0 Z",
                    fill = 0xFFB99A74,
                    line = 1.2f,
                    shades = listOf(
                        GuestShade("M66 108 h7.2 v16 h-7.2 Z", 0xFF9C7E5A),
                    ),
                ),
                GuestPart(
                    path = "M60.2 130 a6.8 7.6 0 1 0 13.6 0 a6.8 7.6 0 1 0 -13.6 0 Z",
                    fill = 0xFFB99A74,
                    line = 1.2f,
                    shades = listOf(
                        GuestShade("M67 122.4 h6.8 v15.2 h-6.8 Z", 0xFF9C7E5A),
                    ),
                ),
                GuestPart(
                    path = "M61.6 143.5 a6.4 7.2 0 1 0 12.8 0 a6.4 7.2 0 1 0 -12.8 0 Z",
                    fill = 0xFFB99A74,
                    line = 1.2f,
                    shades = listOf(
                        GuestShade("M68 136.3 h6.4 v14.4 h-6.4 Z", 0xFF9C7E5A),
                    ),
                ),
                GuestPart(
                    path = "M63 156.5 a6 6.8 0 1 0 12 0 a6 6.8 0 1 0 -12 0 Z",
                    fill = 0xFFB99A74,
                    line = 1.2f,
                    shades = listOf(
                        GuestShade("M69 149.7 h6 v13.6 h-6 Z", 0xFF9C7E5A),
                    ),
                ),
                GuestPart(
                    path = "M64.4 169 a5.6 6.4 0 1 0 11.2 0 a5.6 6.4 0 1 0 -11.2 0 Z",
                    fill = 0xFFB99A74,
                    line = 1.2f,
                    shades = listOf(
                        GuestShade("M70 162.6 h5.6 v12.8 h-5.6 Z", 0xFF9C7E5A),
                    ),
                ),
                // braid tip and bow
                GuestPart(
                    path = "M66.6 180 C65 186 67 192 70 194 C73 192 75 186 73.4 180 Z",
                    fill = 0xFFB99A74,
                    line = 1.1f,
                ),
                GuestPart(
                    path = "M64 175 L70 178 L76 175 L76 182 L70 179.5 L64 182 Z",
                    fill = 0xFFC23B41,
                    line = 1.0f,
                ),
            ),
        ),
        GuestGroup(
            joint = GuestJoint.ArmWave,
            pivotX = 120f,
            pivotY = 123f,
            rotate = 0f,
            children = listOf(
                // waving arm, cuff and hand
                GuestPart(
                    path = "M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z",
                    fill = 0xFFFFF8EE,
                    shades = listOf(
                        GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 0xFFEADCCB),
                    ),
                ),
                GuestPart(
                    path = "M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z",
                    fill = 0xFFC23B41,
                    line = 1.1f,
                ),
                GuestPart(
                    path = "M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z",
                    fill = 0xFFFCE6DA,
                    line = 1.2f,
                    shades = listOf(
                        GuestShade("M140 82 L160 82 L160 92 L140 92 Z", 0xFFF2C9B8),
                    ),
                ),
            ),
        ),
        // head group — pivot at the neck
        GuestGroup(
            joint = GuestJoint.Head,
            pivotX = 100f,
            pivotY = 118f,
            rotate = 0f,
            children = listOf(
                GuestPart(
                    path = "M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z",
                    fill = 0xFFFCE6DA,
                    line = 1.1f,
                    shades = listOf(
                        GuestShade("M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z", 0xFFF2C9B8),
                    ),
                ),
                GuestPart(
                    path = "M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z",
                    fill = 0xFFFCE6DA,
                    shades = listOf(
                        GuestShade("M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                            0xFFF2C9B8, 0f, 3.2f),
                    ),
                ),
                GuestOval(77.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFF, gradient = GuestGradient.Blush(0xFFF7A1A1)),
                GuestOval(122.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFF, gradient = GuestGradient.Blush(0xFFF7A1A1)),
                GuestGroup(
                    joint = GuestJoint.Eyes,
                    pivotX = 100f,
                    pivotY = 86f,
                    rotate = 0f,
                    children = listOf(
                        // left eye
                        GuestOval(85f, 86f, 9f, 10.8f, 0xFFFFFFFF),
                        GuestOval(85f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFF,
                            gradient = GuestGradient.Iris(0xFF24425F, 0xFF4F7FA8, 0xFFA9D0EA)),
                        GuestOval(85f, 88.2f, 3.6f, 4.9f, 0xFF1B2C3D, 0.88f),
                        GuestOval(85f, 92.8f, 5.2f, 1.9f, 0xFFCFE9F7, 0.6f),
                        GuestOval(82f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFF),
                        GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFF),
                        GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFF, 0.85f),
                        GuestLine("M94 80.4 C90.8 74.8 80.2 74 75.6 79.4", 0xFF3E2A24, 2.4f),
                        GuestLine("M75.6 79.4 C74.4 80.2 73.4 81 72.8 82.2", 0xFF3E2A24, 1.3f),
                        GuestLine("M80.6 96.6 C83.4 97.6 86.6 97.6 89.4 96.6", 0xFF8A5A48, 0.8f),
                        // right eye
                        GuestOval(115f, 86f, 9f, 10.8f, 0xFFFFFFFF),
                        GuestOval(115f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFF,
                            gradient = GuestGradient.Iris(0xFF24425F, 0xFF4F7FA8, 0xFFA9D0EA)),
                        GuestOval(115f, 88.2f, 3.6f, 4.9f, 0xFF1B2C3D, 0.88f),
                        GuestOval(115f, 92.8f, 5.2f, 1.9f, 0xFFCFE9F7, 0.6f),
                        GuestOval(112f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFF),
                        GuestOval(118.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFF),
                        GuestOval(113.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFF, 0.85f),
                        GuestLine("M106 80.4 C109.2 74.8 119.8 74 124.4 79.4", 0xFF3E2A24, 2.4f),
                        GuestLine("M124.4 79.4 C125.6 80.2 126.6 81 127.2 82.2", 0xFF3E2A24, 1.3f),
                        GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 0xFF8A5A48, 0.8f),
                    ),
                ),
                GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 0xFFA08262, 1.1f),
                GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 0xFFA08262, 1.1f),
                GuestLine("M99.4 94.4 L100.4 95.6", 0xFFDC9A86, 0.9f),
                GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 0xFFA3584C, 1.3f),
                // hair
                GuestPart(
                    path = "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                    fill = 0xFFB99A74,
                    shades = listOf(
                        GuestShade("M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z", 0xFF9C7E5A),
                        GuestShade("M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z", 0xFF9C7E5A),
                        GuestShade("M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z",
                            0xFFD8BF98),
                    ),
                ),
                GuestLine("M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60",
                    0xFF77603F, 0.8f),
                // headdress
                GuestPart(
                    path = "M58 70 C56 38 78 16 100 14 C122 16 144 38 142 70 C134 56 118 48 100 48 C82 48 66 56 58 70 Z",
                    fill = 0xFFC23B41,
                    line = 1.3f,
                    shades = listOf(
                        GuestShade("M100 14 C122 16 144 38 142 70 C138 62 132 56 124 52 C126 36 116 22 100 14 Z", 0xFF9C2F35),
                    ),
                ),
                GuestLine("M64 62 C66 40 82 24 100 22 C118 24 134 40 136 62", 0xFFE2B65C, 1.6f),
                // pearls along the headdress arc
                GuestOval(131.612f, 46.9563f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestOval(126.535f, 39.2427f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestOval(119.111f, 33.1876f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestOval(109.997f, 29.3262f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestOval(100f, 28f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestOval(90.0026f, 29.3262f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestOval(80.8892f, 33.1876f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestOval(73.4654f, 39.2427f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestOval(68.3876f, 46.9563f, 1.4f, 1.4f, 0xFFFBF7EE, line = 0.5f),
                GuestPart(
                    path = "M96 30 L100 24 L104 30 L100 36 Z",
                    fill = 0xFFE2B65C,
                    line = 0.8f,
                ),
            ),
        ),
    ),
)
