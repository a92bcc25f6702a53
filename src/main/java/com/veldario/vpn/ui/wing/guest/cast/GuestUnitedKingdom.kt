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

/** Guest figure for the United Kingdom. */
val guestUnitedKingdom = GuestSpec(
    countryCode = "GB",
    layers = listOf<GuestLayer>(
        GuestPart("M56 82 C50 38 150 38 144 82 C150 118 148 150 140 172 C120 176 80 176 60 172 C52 150 50 118 56 82 Z", 0xFF8E4A2C, listOf(
            GuestShade("M100 40 C130 44 146 70 146 110 L150 110 L150 40 Z", 0xFF773C23),
        )),
        GuestGroup(GuestJoint.LegL, 88f, 204f, 0f, listOf(
            GuestPart("M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z", 0xFFFFFFFF, listOf(
                GuestShade("M90 200 L100 200 L100 250 L91 250 Z", 0xFFE6E9EF),
            )),
            GuestLine("M82.6 241 C86 242.6 90 242.6 93.4 241", 0xFFC3C8D3, 0.9f),
            GuestPart("M80.2 246 C78 253 82 259.6 88 259.6 C94 259.6 98 253 95.8 246 C91 248 85 248 80.2 246 Z", 0xFF2E2A30, listOf(
                GuestShade("M76 253 L100 253 L100 262 L76 262 Z", 0xFF1E1B20),
            )),
            GuestLine("M82.2 250 C86 251.6 90 251.6 93.8 250", 0xFF5A5560, 1.1f),
        )),
        GuestGroup(GuestJoint.LegR, 112f, 204f, 0f, listOf(
            GuestPart("M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z", 0xFFFFFFFF, listOf(
                GuestShade("M114 200 L124 200 L124 250 L115 250 Z", 0xFFE6E9EF),
            )),
            GuestLine("M106.6 241 C110 242.6 114 242.6 117.4 241", 0xFFC3C8D3, 0.9f),
            GuestPart("M104.2 246 C102 253 106 259.6 112 259.6 C118 259.6 122 253 119.8 246 C115 248 109 248 104.2 246 Z", 0xFF2E2A30, listOf(
                GuestShade("M100 253 L124 253 L124 262 L100 262 Z", 0xFF1E1B20),
            )),
            GuestLine("M106.2 250 C110 251.6 114 251.6 117.8 250", 0xFF5A5560, 1.1f),
        )),
        GuestPart("M76 158 L124 158 C134 172 142 190 146 212 C128 219 72 219 54 212 C58 190 66 172 76 158 Z", 0xFFB8323A, listOf(
            GuestShade("M40 170 L160 170 L160 174 L40 174 Z", 0xFF7E2127),
            GuestShade("M40 186 L160 186 L160 190 L40 190 Z", 0xFF7E2127),
            GuestShade("M40 202 L160 202 L160 205 L40 205 Z", 0xFF7E2127),
            GuestShade("M70 150 L73.6 150 L63.1 222 L59.5 222 Z", 0xFF2D3F66),
            GuestShade("M86 150 L89.6 150 L84.7 222 L81.1 222 Z", 0xFF2D3F66),
            GuestShade("M102 150 L105.6 150 L106.3 222 L102.7 222 Z", 0xFF2D3F66),
            GuestShade("M118 150 L121.6 150 L127.9 222 L124.3 222 Z", 0xFF2D3F66),
            GuestShade("M40 178 L160 178 L160 179 L40 179 Z", 0xFFE2B65C),
            GuestShade("M40 196 L160 196 L160 197 L40 197 Z", 0xFFE2B65C),
            GuestShade("M146 212 C142 190 134 172 124 158 L114 158 C120 176 125 196 127 216 Z", 0xFF9C2A32),
        )),
        GuestPart("M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z", 0xFFC8373D, listOf(
            GuestShade("M100 124 L126 124 L126 162 L100 162 Z", 0xFFA82F36),
        )),
        GuestPart("M88 120 C94 117 106 117 112 120 L110 127 C104 130 96 130 90 127 Z", 0xFF2D3F66, line = 1.1f),
        GuestLine("M100 128 L100 158", 0xFFE2B65C, 0.9f),
        GuestOval(95f, 133f, 1.5f, 1.5f, 0xFFE2B65C, alpha = 0.6f),
        GuestOval(105f, 133f, 1.5f, 1.5f, 0xFFE2B65C, alpha = 0.6f),
        GuestOval(95f, 141f, 1.5f, 1.5f, 0xFFE2B65C, alpha = 0.6f),
        GuestOval(105f, 141f, 1.5f, 1.5f, 0xFFE2B65C, alpha = 0.6f),
        GuestOval(95f, 149f, 1.5f, 1.5f, 0xFFE2B65C, alpha = 0.6f),
        GuestOval(105f, 149f, 1.5f, 1.5f, 0xFFE2B65C, alpha = 0.6f),
        GuestPart("M76 154 L124 154 L124 160 L76 160 Z", 0xFF2A2528, line = 1f),
        GuestPart("M96 153 L104 153 L104 161 L96 161 Z", 0xFFE2B65C, line = 0.8f),
        GuestPart("M80 194 C80 197 100 197 100 194 Z", 0xFFFFFFFF, line = 0.9f),
        GuestPart("M83 184 L97 184 C97 191 93 194 90 194 C87 194 83 191 83 184 Z", 0xFFFFFFFF, listOf(
            GuestShade("M82 187 L98 187 L98 189.2 L82 189.2 Z", 0xFF5B86BF),
        ), line = 1f),
        GuestLine("M97 186 C101 186 101 191 96 191", 0xFF5B3B31, 1.1f),
        GuestLine("M88 180 C86 177 90 176 89 173 M93 180 C91 177 95 176 94 173", 0xFFC9D4E3, 0.9f),
        GuestGroup(GuestJoint.ArmRest, 0f, 0f, 0f, listOf(
            GuestPart("M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z", 0xFFC8373D, listOf(
                GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 0xFFA82F36),
            )),
            GuestPart("M61.5 191 L72.5 192 L72 198 L61 197 Z", 0xFF2D3F66, line = 1.1f),
            GuestPart("M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z", 0xFFFCE6DA, listOf(
                GuestShade("M60 204 L74 204 L74 210 L60 210 Z", 0xFFF2C9B8),
            )),
        )),
        GuestGroup(GuestJoint.ArmWave, 120f, 123f, 0f, listOf(
            GuestPart("M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z", 0xFFC8373D, listOf(
                GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 0xFFA82F36),
            )),
            GuestPart("M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z", 0xFF2D3F66, line = 1.1f),
            GuestPart("M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z", 0xFFFCE6DA, listOf(
                GuestShade("M140 82 L160 82 L160 92 L140 92 Z", 0xFFF2C9B8),
            ), line = 1.2f),
        )),
        GuestGroup(GuestJoint.Head, 100f, 118f, 0f, listOf(
            GuestPart("M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z", 0xFFFCE6DA, listOf(
                GuestShade("M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z", 0xFFF2C9B8),
            ), line = 1.1f),
            GuestPart("M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z", 0xFFFCE6DA, listOf(
                GuestShade("M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z", 0xFFF2C9B8, 0f, 3.2f),
            )),
            GuestOval(77.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFF, gradient = GuestGradient.Blush(0xFFF7A1A1)),
            GuestOval(122.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFF, gradient = GuestGradient.Blush(0xFFF7A1A1)),
            GuestGroup(GuestJoint.Eyes, 100f, 86f, 0f, listOf(
                GuestOval(85f, 86f, 9f, 10.8f, 0xFFFFFFFF),
                GuestOval(85f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFF, gradient = GuestGradient.Iris(0xFF2E4A33, 0xFF5F8A5A, 0xFFB5D59A)),
                GuestOval(85f, 88.2f, 3.6f, 4.9f, 0xFF1F2E22, 0.88f),
                GuestOval(85f, 92.8f, 5.2f, 1.9f, 0xFFDCEFC4, 0.6f),
                GuestOval(82f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFF),
                GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFF),
                GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFF, 0.85f),
                GuestLine("M94 80.4 C90.8 74.8 80.2 74 75.6 79.4", 0xFF3E2A24, 2.4f),
                GuestLine("M75.6 79.4 C74.4 80.2 73.4 81 72.8 82.2", 0xFF3E2A24, 1.3f),
                GuestLine("M80.6 96.6 C83.4 97.6 86.6 97.6 89.4 96.6", 0xFF8A5A48, 0.8f),
                GuestOval(115f, 86f, 9f, 10.8f, 0xFFFFFFFF),
                GuestOval(115f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFF, gradient = GuestGradient.Iris(0xFF2E4A33, 0xFF5F8A5A, 0xFFB5D59A)),
                GuestOval(115f, 88.2f, 3.6f, 4.9f, 0xFF1F2E22, 0.88f),
                GuestOval(115f, 92.8f, 5.2f, 1.9f, 0xFFDCEFC4, 0.6f),
                GuestOval(112f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFF),
                GuestOval(118.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFF),
                GuestOval(113.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFF, 0.85f),
                GuestLine("M106 80.4 C109.2 74.8 119.8 74 124.4 79.4", 0xFF3E2A24, 2.4f),
                GuestLine("M124.4 79.4 C125.6 80.2 126.6 81 127.2 82.2", 0xFF3E2A24, 1.3f),
                GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 0xFF8A5A48, 0.8f),
            )),
            GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 0xFF9A5634, 1.1f),
            GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 0xFF9A5634, 1.1f),
            GuestLine("M99.4 94.4 L100.4 95.6", 0xFFDC9A86, 0.9f),
            GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 0xFFA3584C, 1.3f),
            GuestPart("M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z", 0xFFB0603A, listOf(
                GuestShade("M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z", 0xFF8E4A2C),
                GuestShade("M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z", 0xFF8E4A2C),
                GuestShade("M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z", 0xFFD2885D),
            )),
            GuestLine("M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60", 0xFF6A3620, 0.8f),
            GuestPart("M58 82 C56 92 57 104 61 120 C64 112 64 98 63 86 Z", 0xFFB0603A, listOf(
                GuestShade("M58 80 L61 80 L61 120 L56 120 Z", 0xFF8E4A2C),
            ), line = 1.2f),
            GuestPart("M142 82 C144 92 143 104 139 120 C136 112 136 98 137 86 Z", 0xFFB0603A, listOf(
                GuestShade("M139 80 L146 80 L146 120 L139 120 Z", 0xFF8E4A2C),
            ), line = 1.2f),
            GuestPart("M70 62 C66 40 70 14 84 4 C92 -1 108 -1 116 4 C130 14 134 40 130 62 C122 57 111 55 100 55 C89 55 78 57 70 62 Z", 0xFF2A2528, listOf(
                GuestShade("M108 -2 C124 6 134 30 130 62 C125 59 120 57 114 56 C120 36 118 14 108 -2 Z", 0xFF1B171A),
            ), line = 1.3f),
            GuestLine("M80 16 C83 13 86 11 89 10 M75 34 C78 30 81 27 85 25 M110 8 C113 10 116 13 118 16 M116 30 C119 32 122 35 124 39 M92 20 C95 18 98 17 101 17", 0xFF4A4447, 0.9f),
            GuestLine("M70 62 C68 76 68 90 71 104 M130 62 C132 76 132 90 129 104", 0xFFE2B65C, width = 1f),
        )),
    ),
)
