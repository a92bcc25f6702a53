package com.veldario.vpn.ui.wing.guest.cast

import com.veldario.vpn.ui.wing.guest.GuestFill
import com.veldario.vpn.ui.wing.guest.GuestGradient
import com.veldario.vpn.ui.wing.guest.GuestGroup
import com.veldario.vpn.ui.wing.guest.GuestJoint
import com.veldario.vpn.ui.wing.guest.GuestLine
import com.veldario.vpn.ui.wing.guest.GuestOval
import com.veldario.vpn.ui.wing.guest.GuestPart
import com.veldario.vpn.ui.wing.guest.GuestShade
import com.veldario.vpn.ui.wing.guest.GuestSpec

/** United States guest avatar. */
val guestUnitedStates = GuestSpec(
    "US",
    listOf(
        GuestPart("M58 82 C52 38 148 38 142 82 C146 100 143 114 134 118 L66 118 C57 114 54 100 58 82 Z", 0xFFA3703BL),
        GuestGroup(GuestJoint.LegL, 88f, 204f, 0f, listOf(
            GuestPart("M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z", 0xFFFFFFFFL, listOf(GuestShade("M90 200 L100 200 L100 250 L91 250 Z", 0xFFE6E9EFL))),
            GuestLine("M82.6 241 C86 242.6 90 242.6 93.4 241", 0xFFC3C8D3L, 0.9f),
            GuestPart("M80.2 246 C78 253 82 259.6 88 259.6 C94 259.6 98 253 95.8 246 C91 248 85 248 80.2 246 Z", 0xFF8A5A3AL, listOf(GuestShade("M76 253 L100 253 L100 262 L76 262 Z", 0xFF6E4629L))),
            GuestLine("M82.2 250 C86 251.6 90 251.6 93.8 250", 0xFFE2B65CL, 1.1f),
        )),
        GuestGroup(GuestJoint.LegR, 112f, 204f, 0f, listOf(
            GuestPart("M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z", 0xFFFFFFFFL, listOf(GuestShade("M114 200 L124 200 L124 250 L115 250 Z", 0xFFE6E9EFL))),
            GuestLine("M106.6 241 C110 242.6 114 242.6 117.4 241", 0xFFC3C8D3L, 0.9f),
            GuestPart("M104.2 246 C102 253 106 259.6 112 259.6 C118 259.6 122 253 119.8 246 C115 248 109 248 104.2 246 Z", 0xFF8A5A3AL, listOf(GuestShade("M100 253 L124 253 L124 262 L100 262 Z", 0xFF6E4629L))),
            GuestLine("M106.2 250 C110 251.6 114 251.6 117.8 250", 0xFFE2B65CL, 1.1f),
        )),
        GuestPart("M76 158 L124 158 C134 172 142 190 146 212 C128 219 72 219 54 212 C58 190 66 172 76 158 Z", 0xFF4F6F9CL,
            listOf(GuestShade("M146 212 C142 190 134 172 124 158 L114 158 C120 176 125 196 127 216 Z", 0xFF3F5B83L), GuestShade("M104 160 C108 178 112 196 114 218 L120 218 C117 196 112 178 108 160 Z", 0xFF3F5B83L), GuestShade("M40 206 C60 214 140 214 160 206 L160 224 L40 224 Z", 0xFF3F5B83L))),
        GuestLine("M58 205 C76 211 124 211 142 205 M100 162 L100 214", 0xFF8EA6C8L, 0.9f),
        GuestPart("M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z", 0xFFFFFFFFL, listOf(GuestShade("M100 124 L126 124 L126 162 L100 162 Z", 0xFFF3D4D6L), GuestShade("M76 116 L79.4 116 L79.4 164 L76 164 Z", 0xFFEF9EA3L), GuestShade("M83 116 L86.4 116 L86.4 164 L83 164 Z", 0xFFEF9EA3L), GuestShade("M90 116 L93.4 116 L93.4 164 L90 164 Z", 0xFFEF9EA3L), GuestShade("M97 116 L100.4 116 L100.4 164 L97 164 Z", 0xFFEF9EA3L), GuestShade("M104 116 L107.4 116 L107.4 164 L104 164 Z", 0xFFEF9EA3L), GuestShade("M111 116 L114.4 116 L114.4 164 L111 164 Z", 0xFFEF9EA3L), GuestShade("M118 116 L121.4 116 L121.4 164 L118 164 Z", 0xFFEF9EA3L), GuestShade("M125 116 L128.4 116 L128.4 164 L125 164 Z", 0xFFEF9EA3L), GuestShade("M70 122 L130 122 L130 125.4 L70 125.4 Z", 0xFFEF9EA3L), GuestShade("M70 129 L130 129 L130 132.4 L70 132.4 Z", 0xFFEF9EA3L), GuestShade("M70 136 L130 136 L130 139.4 L70 139.4 Z", 0xFFEF9EA3L), GuestShade("M70 143 L130 143 L130 146.4 L70 146.4 Z", 0xFFEF9EA3L), GuestShade("M70 150 L130 150 L130 153.4 L70 153.4 Z", 0xFFEF9EA3L), GuestShade("M70 157 L130 157 L130 160.4 L70 160.4 Z", 0xFFEF9EA3L), GuestShade("M76 122 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M76 129 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M76 136 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M76 143 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M76 150 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M76 157 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M83 122 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M83 129 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M83 136 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M83 143 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M83 150 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M83 157 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M90 122 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M90 129 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M90 136 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M90 143 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M90 150 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M90 157 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M97 122 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M97 129 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M97 136 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M97 143 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M97 150 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M97 157 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M104 122 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M104 129 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M104 136 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M104 143 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M104 150 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M104 157 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M111 122 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M111 129 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M111 136 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M111 143 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M111 150 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M111 157 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M118 122 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M118 129 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M118 136 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M118 143 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M118 150 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M118 157 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M125 122 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M125 129 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M125 136 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M125 143 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M125 150 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL), GuestShade("M125 157 h3.4 v3.4 h-3.4 Z", 0xFFD9646CL))),
        GuestPart("M86 118 C92 124 108 124 114 118 L112 128 C106 134 94 134 88 128 Z", 0xFF3A5F9CL, listOf(GuestShade("M100 120 L116 120 L116 132 L100 132 Z", 0xFF2F4F84L)), 1.1f),
        GuestFill("M100 124 L101.2 127 L104.4 127 L101.8 128.8 L102.8 131.8 L100 130 L97.2 131.8 L98.2 128.8 L95.6 127 L98.8 127 Z", 0xFFFFFFFFL),
        GuestPart("M76 154 L124 154 L124 160 L76 160 Z", 0xFF8A5A3AL, line = 1f),
        GuestPart("M96 153 L104 153 L104 161 L96 161 Z", 0xFFE2B65CL, line = 0.8f),
        GuestGroup(GuestJoint.ArmRest, 0f, 0f, 0f, listOf(
            GuestPart("M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z", 0xFFFFFFFFL, listOf(GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 0xFFF3D4D6L), GuestShade("M60 120 L63 120 L63 200 L60 200 Z", 0xFFEF9EA3L), GuestShade("M66 120 L69 120 L69 200 L66 200 Z", 0xFFEF9EA3L), GuestShade("M72 120 L75 120 L75 200 L72 200 Z", 0xFFEF9EA3L), GuestShade("M78 120 L81 120 L81 200 L78 200 Z", 0xFFEF9EA3L))),
            GuestPart("M61.5 191 L72.5 192 L72 198 L61 197 Z", 0xFF3A5F9CL, line = 1.1f),
            GuestPart("M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z", 0xFFFCE6DAL, listOf(GuestShade("M60 204 L74 204 L74 210 L60 210 Z", 0xFFF2C9B8L))),
        )),
        GuestGroup(GuestJoint.BraidL, 62f, 104f, 0f, listOf(
            GuestPart("M62 104 C52 110 50 128 56 146 C58 150 62 150 63 146 C60 132 62 118 66 110 Z", 0xFFC28A4EL, listOf(GuestShade("M59 104 L46 104 L46 152 L58 152 Z", 0xFFA3703BL)), 1.2f),
            GuestPart("M57 103 L62 106 L67 103 L67 110 L62 107.5 L57 110 Z", 0xFFD9646CL, line = 1f),
        )),
        GuestGroup(GuestJoint.BraidR, 138f, 104f, 0f, listOf(
            GuestPart("M138 104 C148 110 150 128 144 146 C142 150 138 150 137 146 C140 132 138 118 134 110 Z", 0xFFC28A4EL, listOf(GuestShade("M141 104 L154 104 L154 152 L142 152 Z", 0xFFA3703BL)), 1.2f),
            GuestPart("M133 103 L138 106 L143 103 L143 110 L138 107.5 L133 110 Z", 0xFFD9646CL, line = 1f),
        )),
        GuestGroup(GuestJoint.ArmWave, 120f, 123f, 0f, listOf(
            GuestPart("M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z", 0xFFFFFFFFL,
                listOf(GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 0xFFF3D4D6L), GuestShade("M110 136 L122 140 L123 137.6 L111 133.6 Z", 0xFFEF9EA3L), GuestShade("M116 126 L128 130 L129 127.6 L117 123.6 Z", 0xFFEF9EA3L), GuestShade("M122 116 L134 120 L135 117.6 L123 113.6 Z", 0xFFEF9EA3L), GuestShade("M128 106 L140 110 L141 107.6 L129 103.6 Z", 0xFFEF9EA3L), GuestShade("M134 96 L146 100 L147 97.6 L135 93.6 Z", 0xFFEF9EA3L))),
            GuestPart("M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z", 0xFF3A5F9CL, line = 1.1f),
            GuestPart("M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z", 0xFFFCE6DAL, listOf(GuestShade("M140 82 L160 82 L160 92 L140 92 Z", 0xFFF2C9B8L)), 1.2f),
        )),
        GuestGroup(GuestJoint.Head, 100f, 118f, 0f, listOf(
            GuestPart("M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z", 0xFFFCE6DAL, listOf(GuestShade("M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z", 0xFFF2C9B8L)), 1.1f),
            GuestPart("M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z", 0xFFFCE6DAL, listOf(GuestShade("M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z", 0xFFF2C9B8L, 0f, 3.2f))),
            GuestOval(77.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFFL, gradient = GuestGradient.Blush(0xFFF7A1A1L)),
            GuestOval(122.5f, 99.5f, 8f, 4.2f, 0xFFFFFFFFL, gradient = GuestGradient.Blush(0xFFF7A1A1L)),
            GuestGroup(GuestJoint.Eyes, 100f, 86f, 0f, listOf(
                GuestOval(85f, 86f, 9f, 10.8f, 0xFFFFFFFFL),
                GuestOval(85f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFFL, gradient = GuestGradient.Iris(0xFF2E4A33L, 0xFF5F8A5AL, 0xFFB5D59AL)),
                GuestOval(85f, 88.2f, 3.6f, 4.9f, 0xFF1F2E22L, 0.88f),
                GuestOval(85f, 92.8f, 5.2f, 1.9f, 0xFFDCEFC4L, 0.6f),
                GuestOval(82f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFFL),
                GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFFL),
                GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFFL, 0.85f),
                GuestLine("M94 80.4 C90.8 74.8 80.2 74 75.6 79.4", 0xFF3E2A24L, 2.4f),
                GuestLine("M75.6 79.4 C74.4 80.2 73.4 81 72.8 82.2", 0xFF3E2A24L, 1.3f),
                GuestLine("M80.6 96.6 C83.4 97.6 86.6 97.6 89.4 96.6", 0xFF8A5A48L, 0.8f),
                GuestOval(115f, 86f, 9f, 10.8f, 0xFFFFFFFFL),
                GuestOval(115f, 86.8f, 8.2f, 10.2f, 0xFFFFFFFFL, gradient = GuestGradient.Iris(0xFF2E4A33L, 0xFF5F8A5AL, 0xFFB5D59AL)),
                GuestOval(115f, 88.2f, 3.6f, 4.9f, 0xFF1F2E22L, 0.88f),
                GuestOval(115f, 92.8f, 5.2f, 1.9f, 0xFFDCEFC4L, 0.6f),
                GuestOval(112f, 82.2f, 3.3f, 3.9f, 0xFFFFFFFFL),
                GuestOval(118.3f, 91.4f, 1.45f, 1.45f, 0xFFFFFFFFL),
                GuestOval(113.6f, 92.6f, 0.75f, 0.75f, 0xFFFFFFFFL, 0.85f),
                GuestLine("M106 80.4 C109.2 74.8 119.8 74 124.4 79.4", 0xFF3E2A24L, 2.4f),
                GuestLine("M124.4 79.4 C125.6 80.2 126.6 81 127.2 82.2", 0xFF3E2A24L, 1.3f),
                GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 0xFF8A5A48L, 0.8f),
            )),
            GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 0xFFA8774AL, 1.1f),
            GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 0xFFA8774AL, 1.1f),
            GuestLine("M99.4 94.4 L100.4 95.6", 0xFFDC9A86L, 0.9f),
            GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 0xFFA3584CL, 1.3f),
            GuestPart("M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z", 0xFFC28A4EL, listOf(GuestShade("M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z", 0xFFA3703BL), GuestShade("M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z", 0xFFA3703BL), GuestShade("M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z", 0xFFE0AE70L))),
            GuestLine("M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60", 0xFF7D552CL, 0.8f),
            GuestPart("M58 82 C56 92 57 104 61 110 C64 102 64 98 63 86 Z", 0xFFC28A4EL, listOf(GuestShade("M58 80 L61 80 L61 120 L56 120 Z", 0xFFA3703BL)), 1.2f),
            GuestPart("M142 82 C144 92 143 104 139 110 C136 102 136 98 137 86 Z", 0xFFC28A4EL, listOf(GuestShade("M139 80 L146 80 L146 120 L139 120 Z", 0xFFA3703BL)), 1.2f),
            GuestGroup(GuestJoint.Charm, 100f, 60f, 0f, listOf(
                GuestPart("M50 58 C60 66 80 64 100 60 C120 64 140 66 150 58 C154 62 150 68 140 70 C120 74 80 74 60 70 C50 68 46 62 50 58 Z", 0xFF9A6A40L, listOf(GuestShade("M100 60 C120 64 140 66 150 58 C154 62 150 68 140 70 C126 72 112 73 100 73 Z", 0xFF7C5331L)), 1.3f),
                GuestPart("M72 60 C70 44 80 28 92 30 C96 32 98 36 100 36 C102 36 104 32 108 30 C120 28 130 44 128 60 C118 63 82 63 72 60 Z", 0xFFB07C4CL, listOf(GuestShade("M108 30 C120 28 130 44 128 60 C124 61 120 62 116 62 C118 48 114 36 108 30 Z", 0xFF8F6139L)), 1.3f),
                GuestPart("M72 55 C84 58 116 58 128 55 L128 60 C116 63 84 63 72 60 Z", 0xFF5A3A26L, line = 1f),
                GuestFill("M100 51 L101.4 54.4 L105 54.6 L102.2 56.8 L103.2 60.2 L100 58.2 L96.8 60.2 L97.8 56.8 L95 54.6 L98.6 54.4 Z", 0xFFE2B65CL),
            )),
        )),
    ),
)
