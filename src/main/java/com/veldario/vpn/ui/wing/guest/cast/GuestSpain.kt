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
 * Guest for Spain (ES) — a flamenco dancer in a polka-dot dress with a fan and a flower in her hair.
 */
val guestSpain: GuestSpec = GuestSpec(
    countryCode = "ES",
    layers = listOf(
        // long hair behind the body
        GuestPart(
            "M56 82 C50 38 150 38 144 82 C150 118 148 150 140 172 C120 176 80 176 60 172 C52 150 50 118 56 82 Z",
            0xFF26_1A1C,
            shades = listOf(
                GuestShade(
                    "M100 40 C130 44 146 70 146 110 L150 110 L150 40 Z",
                    0xFF1C_1315,
                ),
            ),
        ),
        // legs
        GuestGroup(
            GuestJoint.LegL, 88f, 204f, 0f,
            children = listOf(
                GuestPart(
                    "M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z",
                    0xFFF6_DCCA,
                    shades = listOf(
                        GuestShade(
                            "M90 200 L100 200 L100 250 L91 250 Z",
                            0xFFE8_BEA7,
                        ),
                    ),
                ),
                GuestLine(
                    "M82.6 241 C86 242.6 90 242.6 93.4 241",
                    0xFFD3_A48B,
                    0.9f,
                ),
                GuestPart(
                    "M80.4 246 C78.4 252 82 257.6 86.8 259.2 C87.6 261.4 88.4 261.4 89.2 259.2 C94 257.6 97.6 252 95.6 246 C91 248 85 248 80.4 246 Z",
                    0xFFB8_323A,
                    shades = listOf(
                        GuestShade(
                            "M76 253 L100 253 L100 262 L76 262 Z",
                            0xFF8F_252C,
                        ),
                    ),
                ),
                GuestLine(
                    "M82.2 250 C86 251.6 90 251.6 93.8 250",
                    0xFFE2_B65C,
                    1.1f,
                ),
                GuestLine(
                    "M88 255.6 L88 258.8",
                    0xFFE2_B65C,
                    1.0f,
                ),
            ),
        ),
        GuestGroup(
            GuestJoint.LegR, 112f, 204f, 0f,
            children = listOf(
                GuestPart(
                    "M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z",
                    0xFFF6_DCCA,
                    shades = listOf(
                        GuestShade(
                            "M114 200 L124 200 L124 250 L115 250 Z",
                            0xFFE8_BEA7,
                        ),
                    ),
                ),
                GuestLine(
                    "M106.6 241 C110 242.6 114 242.6 117.4 241",
                    0xFFD3_A48B,
                    0.9f,
                ),
                GuestPart(
                    "M104.4 246 C102.4 252 106 257.6 110.8 259.2 C111.6 261.4 112.4 261.4 113.2 259.2 C118 257.6 121.6 252 119.6 246 C115 248 109 248 104.4 246 Z",
                    0xFFB8_323A,
                    shades = listOf(
                        GuestShade(
                            "M100 253 L124 253 L124 262 L100 262 Z",
                            0xFF8F_252C,
                        ),
                    ),
                ),
                GuestLine(
                    "M106.2 250 C110 251.6 114 251.6 117.8 250",
                    0xFFE2_B65C,
                    1.1f,
                ),
                GuestLine(
                    "M112 255.6 L112 258.8",
                    0xFFE2_B65C,
                    1.0f,
                ),
            ),
        ),
        // dress with ruffled tiers
        GuestPart(
            "M78 158 L122 158 L130 172 L70 172 Z",
            0xFFCC_3F45,
            shades = listOf(
                GuestShade("M104 158 L122 158 L130 172 L108 172 Z", 0xFFA8_323A),
            ),
        ),
        GuestPart(
            "M70 170 L130 170 C136 180 140 186 142 192 C124 197 76 197 58 192 C60 186 64 180 70 170 Z",
            0xFFCC_3F45,
            shades = listOf(GuestShade("M112 160 L150 160 L150 222 L120 222 Z", 0xFFA8_323A)),
        ),
        GuestLine("M58 192 C76 197 124 197 142 192", 0xFFF2_D0C2, 1.2f),
        GuestPart(
            "M60 188 C78 194 122 194 140 188 C144 196 146 204 148 212 C128 219 72 219 52 212 C54 204 56 196 60 188 Z",
            0xFFCC_3F45,
            shades = listOf(GuestShade("M112 160 L150 160 L150 222 L120 222 Z", 0xFFA8_323A)),
        ),
        GuestLine("M52 212 C72 219 128 219 148 212", 0xFFF2_D0C2, 1.2f),
        // polka dots on the skirt
        GuestOval(78f, 180f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(94f, 184f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(110f, 183f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(124f, 178f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(70f, 202f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(88f, 207f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(106f, 208f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(124f, 205f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(138f, 200f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(84f, 166f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(100f, 164f, 1.9f, 1.9f, 0xFFFB_E9DC),
        GuestOval(116f, 166f, 1.9f, 1.9f, 0xFFFB_E9DC),
        // bodice and neckline
        GuestPart(
            "M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z",
            0xFFCC_3F45,
            shades = listOf(GuestShade("M100 124 L126 124 L126 162 L100 162 Z", 0xFFA8_323A)),
        ),
        GuestPart(
            "M90 121 C95 118 105 118 110 121 L106 127 C102 129 98 129 94 127 Z",
            0xFFFF_F8EE,
            shades = listOf(GuestShade("M100 118 L114 118 L114 136 L100 136 Z", 0xFFEA_DCCB)),
            line = 1.1f,
        ),
        GuestOval(88f, 140f, 1.6f, 1.6f, 0xFFFB_E9DC),
        GuestOval(100f, 148f, 1.6f, 1.6f, 0xFFFB_E9DC),
        GuestOval(112f, 140f, 1.6f, 1.6f, 0xFFFB_E9DC),
        GuestOval(94f, 132f, 1.6f, 1.6f, 0xFFFB_E9DC),
        GuestOval(106f, 132f, 1.6f, 1.6f, 0xFFFB_E9DC),
        // folding fan with its ribs
        GuestPart("M72 196 C70 184 74 174 82 170 L88 190 Z", 0xFF1E_1E24, line = 1.0f),
        GuestLine("M86 190 L73 183", 0xFFD9_B36A, 0.8f),
        GuestLine("M86 190 L75.6 179.2", 0xFFD9_B36A, 0.8f),
        GuestLine("M86 190 L78.2 175.4", 0xFFD9_B36A, 0.8f),
        GuestLine("M86 190 L80.8 171.6", 0xFFD9_B36A, 0.8f),
        // arm resting at the side
        GuestGroup(
            GuestJoint.ArmRest, 0f, 0f, 0f,
            children = listOf(
                GuestPart(
                    "M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z",
                    0xFFCC_3F45,
                    shades = listOf(GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 0xFFA8_2F37)),
                ),
                GuestPart("M61.5 191 L72.5 192 L72 198 L61 197 Z", 0xFFCC_3F45, line = 1.1f),
                GuestPart(
                    "M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z",
                    0xFFF6_DCCA,
                    shades = listOf(
                        GuestShade(
                            "M60 204 L74 204 L74 210 L60 210 Z",
                            0xFFE8_BEA7,
                        ),
                    ),
                ),
            ),
        ),
        // raised waving arm
        GuestGroup(
            GuestJoint.ArmWave, 120f, 123f, 0f,
            children = listOf(
                GuestPart(
                    "M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z",
                    0xFFCC_3F45,
                    shades = listOf(GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 0xFFA8_2F37)),
                ),
                GuestPart("M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z", 0xFFCC_3F45, line = 1.1f),
                GuestPart(
                    "M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 " +
                        "L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 " +
                        "L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 " +
                        "C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z",
                    0xFFF6_DCCA,
                    shades = listOf(
                        GuestShade(
                            "M140 82 L160 82 L160 92 L140 92 Z",
                            0xFFE8_BEA7,
                        ),
                    ),
                    line = 1.2f,
                ),
            ),
        ),
        // head with neck, face, hair and flower
        GuestGroup(
            GuestJoint.Head, 100f, 118f, 0f,
            children = listOf(
                GuestPart(
                    "M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z",
                    0xFFF6_DCCA,
                    shades = listOf(
                        GuestShade(
                            "M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z",
                            0xFFE8_BEA7,
                        ),
                    ),
                    line = 1.1f,
                ),
                GuestPart(
                    "M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z",
                    0xFFF6_DCCA,
                    shades = listOf(
                        GuestShade(
                            "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 " +
                                "C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 " +
                                "C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 " +
                                "C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                            0xFFE8_BEA7,
                            0f,
                            3.2f,
                        ),
                    ),
                ),
                // cheeks
                GuestOval(
                    77.5f, 99.5f, 8f, 4.2f, 0xFFFF_FFFF,
                    gradient = GuestGradient.Blush(0xFFF7_A1A1),
                ),
                GuestOval(
                    122.5f, 99.5f, 8f, 4.2f, 0xFFFF_FFFF,
                    gradient = GuestGradient.Blush(0xFFF7_A1A1),
                ),
                GuestGroup(
                    GuestJoint.Eyes, 100f, 86f, 0f,
                    children = listOf(
                        // left eye
                        GuestOval(85f, 86f, 9f, 10.8f, 0xFFFF_FFFF),
                        GuestOval(85f, 86.8f, 8.2f, 10.2f, 0xFFFF_FFFF,
                            gradient = GuestGradient.Iris(0xFF2E_1C16, 0xFF5A_3A2C, 0xFFA8_785A)),
                        GuestOval(85f, 88.2f, 3.6f, 4.9f, 0xFF1D_120E, alpha = 0.88f),
                        GuestOval(85f, 92.8f, 5.2f, 1.9f, 0xFFD9_AE8C, alpha = 0.6f),
                        GuestOval(82f, 82.2f, 3.3f, 3.9f, 0xFFFF_FFFF),
                        GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 0xFFFF_FFFF),
                        GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 0xFFFF_FFFF, alpha = 0.85f),
                        GuestLine("M94 80.4 C90.8 74.8 80.2 74 75.6 79.4", 0xFF3E_2A24, 2.4f),
                        GuestLine("M75.6 79.4 C74.4 80.2 73.4 81 72.8 82.2", 0xFF3E_2A24, 1.3f),
                        GuestLine("M80.6 96.6 C83.4 97.6 86.6 97.6 89.4 96.6", 0xFF8A_5A48, 0.8f),
                        // right eye
                        GuestOval(115f, 86f, 9f, 10.8f, 0xFFFF_FFFF),
                        GuestOval(115f, 86.8f, 8.2f, 10.2f, 0xFFFF_FFFF,
                            gradient = GuestGradient.Iris(0xFF2E_1C16, 0xFF5A_3A2C, 0xFFA8_785A)),
                        GuestOval(115f, 88.2f, 3.6f, 4.9f, 0xFF1D_120E, alpha = 0.88f),
                        GuestOval(115f, 92.8f, 5.2f, 1.9f, 0xFFD9_AE8C, alpha = 0.6f),
                        GuestOval(112f, 82.2f, 3.3f, 3.9f, 0xFFFF_FFFF),
                        GuestOval(118.3f, 91.4f, 1.45f, 1.45f, 0xFFFF_FFFF),
                        GuestOval(113.6f, 92.6f, 0.75f, 0.75f, 0xFFFF_FFFF, alpha = 0.85f),
                        GuestLine("M106 80.4 C109.2 74.8 119.8 74 124.4 79.4", 0xFF3E_2A24, 2.4f),
                        GuestLine("M124.4 79.4 C125.6 80.2 126.6 81 127.2 82.2", 0xFF3E_2A24, 1.3f),
                        GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 0xFF8A_5A48, 0.8f),
                    ),
                ),
                // brows, nose and mouth
                GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 0xFF3A_2A2C, 1.1f),
                GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 0xFF3A_2A2C, 1.1f),
                GuestLine("M99.4 94.4 L100.4 95.6", 0xFFDC_9A86, 0.9f),
                GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 0xFFA3_584C, 1.3f),
                // hair
                GuestPart(
                    "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 " +
                        "C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 " +
                        "C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 " +
                        "C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                    0xFF3A_2A2C,
                    shades = listOf(
                        GuestShade(
                            "M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z",
                            0xFF26_1A1C,
                        ),
                        GuestShade(
                            "M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z",
                            0xFF26_1A1C,
                        ),
                        GuestShade(
                            "M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 " +
                                "L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 " +
                                "C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z",
                            0xFF5E_4A4C,
                        ),
                    ),
                ),
                GuestLine(
                    "M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60",
                    0xFF1A_1113,
                    0.8f,
                ),
                // side locks
                GuestPart(
                    "M58 82 C56 92 57 104 61 124 C64 116 64 98 63 86 Z",
                    0xFF3A_2A2C,
                    shades = listOf(GuestShade("M58 80 L61 80 L61 120 L56 120 Z", 0xFF26_1A1C)),
                    line = 1.2f,
                ),
                GuestPart(
                    "M142 82 C144 92 143 104 139 124 C136 116 136 98 137 86 Z",
                    0xFF3A_2A2C,
                    shades = listOf(GuestShade("M139 80 L146 80 L146 120 L139 120 Z", 0xFF26_1A1C)),
                    line = 1.2f,
                ),
                // flower in the hair with a leaf
                GuestGroup(
                    GuestJoint.Charm, 134f, 50f, 0f,
                    children = listOf(
                        GuestPart(
                            "M126 52 C120 46 124 38 131 41 C132 34 141 35 141 42 C148 41 150 50 144 53 C148 59 140 64 135 59 C131 65 122 61 126 52 Z",
                            0xFFD9_3A44,
                            shades = listOf(GuestShade("M134 40 L150 40 L150 64 L136 64 Z", 0xFFB5_2D37)),
                            line = 1.2f,
                        ),
                        GuestOval(134.5f, 50.5f, 3.2f, 3.2f, 0xFF8E_1F28),
                        GuestPart(
                            "M122 60 C116 62 112 60 110 56 C115 55 119 56 122 60 Z",
                            0xFF6B_9A4E,
                            line = 0.9f,
                        ),
                    ),
                ),
            ),
        ),
    ),
)
