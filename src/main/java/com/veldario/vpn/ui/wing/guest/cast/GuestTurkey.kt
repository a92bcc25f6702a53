/*
 * Defines one fixed figure as data, with no logic of its own: a single GuestSpec tagged with a
 * country code and holding a nested list of layers. Each layer is one of these: a path string in
 * SVG path syntax with a colour and optional shades, an oval given by centre and radii, a stroked
 * line with a width, or a group. A group carries a GuestJoint or null, two coordinates, a further
 * float and its own child layers. Groups nest, so the head group holds an Eyes group and an
 * unnamed group, which in turn holds a Charm group. The figure is laid out around the vertical
 * line x = 100.
 */
package com.veldario.vpn.ui.wing.guest.cast

import com.veldario.vpn.ui.wing.guest.GuestFill
import com.veldario.vpn.ui.wing.guest.GuestGradient
import com.veldario.vpn.ui.wing.guest.GuestGroup
import com.veldario.vpn.ui.wing.guest.GuestJoint
import com.veldario.vpn.ui.wing.guest.GuestLayer
import com.veldario.vpn.ui.wing.guest.GuestLine
import com.veldario.vpn.ui.wing.guest.GuestOval
import com.veldario.vpn.ui.wing.guest.GuestPart
import com.veldario.vpn.ui.wing.guest.GuestShade
import com.veldario.vpn.ui.wing.guest.GuestSpec

/**
 * Paired pieces are copies placed by fixed offsets. The right leg repeats the left leg 24 units
 * further right, so the path start 80.5 becomes 104.5 and the group x 88 becomes 112. The braid
 * groups at x 66 and 134 and the eye centres at 85 and 115 are mirrored about x = 100, since each
 * pair sums to 200. Group coordinates match points in their own geometry: ArmWave's 120, 123 is
 * the first point of its sleeve path, and Charm's 121, 19 is where its cord line starts. The
 * head's skin shade repeats the exact outline of the hair part listed later in that group, so both
 * copies need the same edits.
 */
val guestTurkey = GuestSpec(
    countryCode = "TR",
    layers = listOf<GuestLayer>(
        GuestPart(
            "M58 82 C52 38 148 38 142 82 C146 102 144 118 136 126 L64 126 C56 118 54 102 58 82 Z", 0xFF4F3227, shades = listOf(
                GuestShade("M96 40 C120 40 136 56 140 80 L150 80 L150 30 Z", 0xFF43291F)
            )
        ),
        GuestGroup(GuestJoint.LegL, 88f, 204f, 0f, listOf(
            GuestPart("M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z", 0xFFFFF3E3, shades = listOf(
                GuestShade("M90 200 L100 200 L100 250 L91 250 Z", 0xFFECDAC2)
            )),
            GuestLine("M82.6 241 C86 242.6 90 242.6 93.4 241", 0xFFC9AE8A, width = 0.9f),
            GuestPart("M80.4 246 C78.4 252 82 257.6 86.8 259.2 C87.6 261.4 88.4 261.4 89.2 259.2 C94 257.6 97.6 252 95.6 246 C91 248 85 248 80.4 246 Z", 0xFFC9454A, shades = listOf(
                GuestShade("M76 253 L100 253 L100 262 L76 262 Z", 0xFFA3363C)
            )),
            GuestLine("M82.2 250 C86 251.6 90 251.6 93.8 250", 0xFFE2B65C, width = 1.1f),
            GuestLine("M88 255.6 L88 258.8", 0xFFE2B65C, width = 1.0f)
        )),
        GuestGroup(GuestJoint.LegR, 112f, 204f, 0f, listOf(
            GuestPart("M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z", 0xFFFFF3E3, shades = listOf(
                GuestShade("M114 200 L124 200 L124 250 L115 250 Z", 0xFFECDAC2)
            )),
            GuestLine("M106.6 241 C110 242.6 114 242.6 117.4 241", 0xFFC9AE8A, width = 0.9f),
            GuestPart("M104.4 246 C102.4 252 106 257.6 110.8 259.2 C111.6 261.4 112.4 261.4 113.2 259.2 C118 257.6 121.6 252 119.6 246 C115 248 109 248 104.4 246 Z", 0xFFC9454A, shades = listOf(
                GuestShade("M100 253 L124 253 L124 262 L100 262 Z", 0xFFA3363C)
            )),
            GuestLine("M106.2 250 C110 251.6 114 251.6 117.8 250", 0xFFE2B65C, width = 1.1f),
            GuestLine("M112 255.6 L112 258.8", 0xFFE2B65C, width = 1.0f)
        )),
        GuestPart("M76 158 L124 158 C134 172 142 190 146 212 C128 219 72 219 54 212 C58 190 66 172 76 158 Z", 0xFFC95B5F, shades = listOf(
            GuestShade("M146 212 C142 190 134 172 124 158 L114 158 C120 176 125 196 127 216 Z", 0xFFAB4A50),
            GuestShade("M104 160 C108 178 112 196 114 218 L120 218 C117 196 112 178 108 160 Z", 0xFFAB4A50),
            GuestShade("M40 206 C60 214 140 214 160 206 L160 224 L40 224 Z", 0xFFE2B65C)
        )),
        GuestLine("M55 207.5 C75 214 125 214 145 207.5", 0xFFB8893A, width = 1.0f),
        GuestFill("M63 197.8 C62.4 194 63 191.6 63.8 190.6 L65 192.8 L66 190.2 L67 192.8 L68.2 190.6 C69 191.6 69.6 194 69 197.8 C67.4 199.2 64.6 199.2 63 197.8 Z", 0xFFF6D690),
        GuestLine("M66 199 L66 202.2", 0xFFF6D690, width = 0.9f),
        GuestFill("M81 201.8 C80.4 198 81 195.6 81.8 194.6 L83 196.8 L84 194.2 L85 196.8 L86.2 194.6 C87 195.6 87.6 198 87 201.8 C85.4 203.2 82.6 203.2 81 201.8 Z", 0xFFF6D690),
        GuestLine("M84 203 L84 206.2", 0xFFF6D690, width = 0.9f),
        GuestFill("M97 202.8 C96.4 199 97 196.6 97.8 195.6 L99 197.8 L100 195.2 L101 197.8 L102.2 195.6 C103 196.6 103.6 199 103 202.8 C101.4 204.2 98.6 204.2 97 202.8 Z", 0xFFF6D690),
        GuestLine("M100 204 L100 207.2", 0xFFF6D690, width = 0.9f),
        GuestFill("M113 201.8 C112.4 198 113 195.6 113.8 194.6 L115 196.8 L116 194.2 L117 196.8 L118.2 194.6 C119 195.6 119.6 198 119 201.8 C117.4 203.2 114.6 203.2 113 201.8 Z", 0xFFF6D690),
        GuestLine("M116 203 L116 206.2", 0xFFF6D690, width = 0.9f),
        GuestFill("M131 197.8 C130.4 194 131 191.6 131.8 190.6 L133 192.8 L134 190.2 L135 192.8 L136.2 190.6 C137 191.6 137.6 194 137 197.8 C135.4 199.2 132.6 199.2 131 197.8 Z", 0xFFF6D690),
        GuestLine("M134 199 L134 202.2", 0xFFF6D690, width = 0.9f),
        GuestLine("M88 170 C86 184 84 196 82 210", 0xFF8F3A40, width = 0.9f),
        GuestPart("M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z", 0xFFFFF8EE, shades = listOf(
            GuestShade("M88 121 C94 127 106 127 112 121 L112 124 C106 131 94 131 88 124 Z", 0xFFEADCCB),
            GuestShade("M100 128 L112 128 L113 160 L100 160 Z", 0xFFEADCCB)
        )),
        GuestPart("M80 121 C83 120 86 119 90 119 C91 133 93 147 96 160 L76 160 Z", 0xFFB8454B, shades = listOf(
            GuestShade("M86 119 L91 119 C92 133 94 147 96.6 160 L90 160 Z", 0xFF963A40)
        )),
        GuestPart("M120 121 C117 120 114 119 110 119 C109 133 107 147 104 160 L124 160 Z", 0xFFB8454B, shades = listOf(
            GuestShade("M116 119 L126 119 L126 162 L119 162 Z", 0xFF963A40)
        )),
        GuestLine("M90 120 C91 133 93 147 95.6 159 M110 120 C109 133 107 147 104.4 159", 0xFFE2B65C, width = 1.5f),
        GuestOval(82f, 138f, 1.25f, 1.25f, 0xFFE2B65C),
        GuestOval(85f, 147f, 1.25f, 1.25f, 0xFFE2B65C),
        GuestOval(81f, 153f, 1.25f, 1.25f, 0xFFE2B65C),
        GuestOval(118f, 138f, 1.25f, 1.25f, 0xFFE2B65C),
        GuestOval(115f, 147f, 1.25f, 1.25f, 0xFFE2B65C),
        GuestOval(119f, 153f, 1.25f, 1.25f, 0xFFE2B65C),
        GuestPart("M76 155 L124 155 L124 161 L76 161 Z", 0xFFE2B65C, line = 1.1f),
        GuestGroup(GuestJoint.ArmRest, 0f, 0f, 0f, listOf(
            GuestPart("M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z", 0xFFFFF8EE, shades = listOf(
                GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 0xFFEADCCB)
            )),
            GuestPart("M61.5 191 L72.5 192 L72 198 L61 197 Z", 0xFFC9454A, line = 1.1f),
            GuestPart("M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z", 0xFFFCE6DA, shades = listOf(
                GuestShade("M60 204 L74 204 L74 210 L60 210 Z", 0xFFF2C9B8)
            ))
        )),
        GuestGroup(GuestJoint.BraidL, 66f, 108f, 0f, listOf(
            GuestPart("M59.4 116 a6.6 7.4 0 1 0 13.2 0 a6.6 7.4 0 1 0 -13.2 0 Z", 0xFF6A4535, shades = listOf(
                GuestShade("M66 108.6 h6.6 v14.8 h-6.6 Z", 0xFF4F3227)
            ), line = 1.2f),
            GuestPart("M60.4 128.5 a6.1 7 0 1 0 12.2 0 a6.1 7 0 1 0 -12.2 0 Z", 0xFF6A4535, shades = listOf(
                GuestShade("M66.5 121.5 h6.1 v14 h-6.1 Z", 0xFF4F3227)
            ), line = 1.2f),
            GuestPart("M61.2 140 a5.6 6.4 0 1 0 11.2 0 a5.6 6.4 0 1 0 -11.2 0 Z", 0xFF6A4535, shades = listOf(
                GuestShade("M66.8 133.6 h5.6 v12.8 h-5.6 Z", 0xFF4F3227)
            ), line = 1.2f),
            GuestPart("M62.6 150 C61 156 63 162 66 164 C69 162 71 156 69.4 150 Z", 0xFF6A4535, line = 1.1f),
            GuestPart("M60 145 L66 148 L72 145 L72 152 L66 149.5 L60 152 Z", 0xFFC9454A, line = 1.0f)
        )),
        GuestGroup(GuestJoint.BraidR, 134f, 108f, 0f, listOf(
            GuestPart("M127.4 116 a6.6 7.4 0 1 0 13.2 0 a6.6 7.4 0 1 0 -13.2 0 Z", 0xFF6A4535, shades = listOf(
                GuestShade("M134 108.6 h6.6 v14.8 h-6.6 Z", 0xFF4F3227)
            ), line = 1.2f),
            GuestPart("M127.4 128.5 a6.1 7 0 1 0 12.2 0 a6.1 7 0 1 0 -12.2 0 Z", 0xFF6A4535, shades = listOf(
                GuestShade("M133.5 121.5 h6.1 v14 h-6.1 Z", 0xFF4F3227)
            ), line = 1.2f),
            GuestPart("M127.6 140 a5.6 6.4 0 1 0 11.2 0 a5.6 6.4 0 1 0 -11.2 0 Z", 0xFF6A4535, shades = listOf(
                GuestShade("M133.2 133.6 h5.6 v12.8 h-5.6 Z", 0xFF4F3227)
            ), line = 1.2f),
            GuestPart("M130.6 150 C129 156 131 162 134 164 C137 162 139 156 137.4 150 Z", 0xFF6A4535, line = 1.1f),
            GuestPart("M128 145 L134 148 L140 145 L140 152 L134 149.5 L128 152 Z", 0xFFC9454A, line = 1.0f)
        )),
        GuestGroup(GuestJoint.ArmWave, 120f, 123f, 0f, listOf(
            GuestPart("M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z", 0xFFFFF8EE, shades = listOf(
                GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 0xFFEADCCB)
            )),
            GuestPart("M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z", 0xFFC9454A, line = 1.1f),
            GuestPart("M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z", 0xFFFCE6DA, shades = listOf(
                GuestShade("M140 82 L160 82 L160 92 L140 92 Z", 0xFFF2C9B8)
            ), line = 1.2f)
        )),
        GuestGroup(GuestJoint.Head, 100f, 118f, 0f, listOf(
            GuestPart("M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z", 0xFFFCE6DA, shades = listOf(
                GuestShade("M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z", 0xFFF2C9B8)
            ), line = 1.1f),
            GuestPart("M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z", 0xFFFCE6DA, shades = listOf(
                GuestShade(
                    "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                    0xFFF2C9B8,
                    0f,
                    3.2f
                )
            )),
            GuestOval(77.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFF, gradient = GuestGradient.Blush(0xFFF7A1A1)),
            GuestOval(122.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFF, gradient = GuestGradient.Blush(0xFFF7A1A1)),
            GuestGroup(GuestJoint.Eyes, 100f, 86f, 0f, listOf(
                GuestOval(85f, 86f, 9f, 10.8f, 0xFFFFFFFF),
                GuestOval(85f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFF, gradient = GuestGradient.Iris(0xFF4A2C22, 0xFF8A5A3F, 0xFFD19B6E)),
                GuestOval(85f, 88.2f, 3.6f, 4.9f, 0xFF3A2119, alpha = 0.88f),
                GuestOval(85f, 92.8f, 5.2f, 1.9f, 0xFFF0C08C, alpha = 0.6f),
                GuestOval(82f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFF),
                GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFF),
                GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFF, alpha = 0.85f),
                GuestLine("M94 80.4 C90.8 74.8 80.2 74 75.6 79.4", 0xFF3E2A24, width = 2.4f),
                GuestLine("M75.6 79.4 C74.4 80.2 73.4 81 72.8 82.2", 0xFF3E2A24, width = 1.3f),
                GuestLine("M80.6 96.6 C83.4 97.6 86.6 97.6 89.4 96.6", 0xFF8A5A48, width = 0.8f),
                GuestOval(115f, 86f, 9f, 10.8f, 0xFFFFFFFF),
                GuestOval(115f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFF, gradient = GuestGradient.Iris(0xFF4A2C22, 0xFF8A5A3F, 0xFFD19B6E)),
                GuestOval(115f, 88.2f, 3.6f, 4.9f, 0xFF3A2119, alpha = 0.88f),
                GuestOval(115f, 92.8f, 5.2f, 1.9f, 0xFFF0C08C, alpha = 0.6f),
                GuestOval(112f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFF),
                GuestOval(118.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFF),
                GuestOval(113.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFF, alpha = 0.85f),
                GuestLine("M106 80.4 C109.2 74.8 119.8 74 124.4 79.4", 0xFF3E2A24, width = 2.4f),
                GuestLine("M124.4 79.4 C125.6 80.2 126.6 81 127.2 82.2", 0xFF3E2A24, width = 1.3f),
                GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 0xFF8A5A48, width = 0.8f)
            )),
            GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 0xFF7B4F3E, width = 1.1f),
            GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 0xFF7B4F3E, width = 1.1f),
            GuestLine("M99.4 94.4 L100.4 95.6", 0xFFDC9A86, width = 0.9f),
            GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 0xFFA3584C, width = 1.3f),
            GuestPart("M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z", 0xFF6A4535, shades = listOf(
                GuestShade("M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z", 0xFF4F3227),
                GuestShade("M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z", 0xFF4F3227),
                GuestShade("M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z", 0xFF94664C)
            )),
            GuestLine("M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60", 0xFF4A2F24, width = 0.8f),
            GuestOval(70f, 62f, 6.2f, 6.2f, 0xFF2E5FA8, line = 1f),
            GuestOval(70f, 62f, 4f, 4f, 0xFFFFFFFF),
            GuestOval(70f, 62f, 2.6f, 2.6f, 0xFF7DB4F0),
            GuestOval(70f, 62f, 1.3f, 1.3f, 0xFF1F2B3A),
            GuestOval(68.6f, 60.4f, 0.8f, 0.8f, 0xFFFFFFFF),
            GuestGroup(null, 120f, 42f, 10f, listOf(
                GuestGroup(GuestJoint.Charm, 121f, 19f, 0f, listOf(
                    GuestLine("M121 19 C130 18 137 24 138 35", 0xFF3B2A2A, width = 1.5f),
                    GuestOval(138f, 36.2f, 2.3f, 2.3f, 0xFFE2B65C, line = 0.9f),
                    GuestPart("M135.2 38 C133.6 44 133.4 49 133 53 L143 53 C142.6 49 142.4 44 140.8 38 Z", 0xFF3B2A2A, line = 1.0f),
                    GuestLine("M135.6 46 L135.2 52 M138 45 L138 52 M140.4 46 L140.8 52", 0xFF6B5656, width = 0.7f)
                )),
                GuestPart("M106 45 L109 21 C114 17.6 127 17.6 132 21 L135 45 C125 48.4 116 48.4 106 45 Z", 0xFFC9454A, shades = listOf(
                    GuestShade("M124 18 L140 18 L140 50 L127 50 C128 40 127 28 124 18 Z", 0xFFA3363C)
                )),
                GuestPart("M106.8 39 C117 42 125 42 134.2 39 L135 45 C125 48.4 116 48.4 106 45 Z", 0xFFE2B65C, line = 1.1f),
                GuestOval(120.5f, 19.2f, 2f, 2f, 0xFFE2B65C, line = 0.9f)
            ))
        ))
    )
)
