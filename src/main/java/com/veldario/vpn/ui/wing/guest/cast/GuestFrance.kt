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

/** Guest figure for FR. */
val guestFrance: GuestSpec = GuestSpec("FR", listOf<GuestLayer>(
    GuestPart(
        "M58 82 C52 38 148 38 142 82 C146 100 143 114 134 118 L66 118 C57 114 54 100 58 82 Z",
        fill = 4282000667L
    ),
    GuestGroup(GuestJoint.LegL, 88f, 204f, 0f, listOf<GuestLayer>(
        GuestPart(
            "M80.5 204 C79.5 218 80.5 232 82.5 247 L93.5 247 C95.5 232 96.5 218 95.5 204 Z",
            fill = 4294967295L,
            shades = listOf(GuestShade("M90 200 L100 200 L100 250 L91 250 Z", 4293323247L))
        ),
        GuestLine("M82.6 241 C86 242.6 90 242.6 93.4 241", 4291021011L, 0.9f),
        GuestPart(
            "M80.2 246 C78 253 82 259.6 88 259.6 C94 259.6 98 253 95.8 246 C91 248 85 248 80.2 246 Z",
            fill = 4281215536L,
            shades = listOf(GuestShade("M76 253 L100 253 L100 262 L76 262 Z", 4280163104L))
        ),
        GuestLine("M82.2 250 C86 251.6 90 251.6 93.8 250", 4284110176L, 1.1f)
    )),
    GuestGroup(GuestJoint.LegR, 112f, 204f, 0f, listOf<GuestLayer>(
        GuestPart(
            "M104.5 204 C103.5 218 104.5 232 106.5 247 L117.5 247 C119.5 232 120.5 218 119.5 204 Z",
            fill = 4294967295L,
            shades = listOf(GuestShade("M114 200 L124 200 L124 250 L115 250 Z", 4293323247L))
        ),
        GuestLine("M106.6 241 C110 242.6 114 242.6 117.4 241", 4291021011L, 0.9f),
        GuestPart(
            "M104.2 246 C102 253 106 259.6 112 259.6 C118 259.6 122 253 119.8 246 C115 248 109 248 104.2 246 Z",
            fill = 4281215536L,
            shades = listOf(GuestShade("M100 253 L124 253 L124 262 L100 262 Z", 4280163104L))
        ),
        GuestLine("M106.2 250 C110 251.6 114 251.6 117.8 250", 4284110176L, 1.1f)
    )),
    GuestPart(
        "M76 158 L124 158 C134 172 142 190 146 212 C128 219 72 219 54 212 C58 190 66 172 76 158 Z",
        fill = 4281287019L,
        shades = listOf(
            GuestShade("M146 212 C142 190 134 172 124 158 L114 158 C120 176 125 196 127 216 Z", 4280562775L),
            GuestShade("M104 160 C108 178 112 196 114 218 L120 218 C117 196 112 178 108 160 Z", 4280562775L)
        )
    ),
    GuestPart(
        "M80 121 C88 117 112 117 120 121 L124 160 L76 160 Z",
        fill = 4294967295L,
        shades = listOf(
            GuestShade("M100 124 L126 124 L126 162 L100 162 Z", 4292863214L),
            GuestShade("M40 124 L160 124.6 L160 127.4 L40 126.8 Z", 4281287019L),
            GuestShade("M40 131 L160 131.6 L160 134.4 L40 133.8 Z", 4281287019L),
            GuestShade("M40 138 L160 138.6 L160 141.4 L40 140.8 Z", 4281287019L),
            GuestShade("M40 145 L160 145.6 L160 148.4 L40 147.8 Z", 4281287019L),
            GuestShade("M40 152 L160 152.6 L160 155.4 L40 154.8 Z", 4281287019L),
            GuestShade("M40 159 L160 159.6 L160 162.4 L40 161.8 Z", 4281287019L)
        )
    ),
    GuestPart("M88 118 C94 122 106 122 112 118 L114 124 C106 130 94 130 86 124 Z", fill = 4291772227L,
        shades = listOf(GuestShade("M100 120 L116 120 L116 128 L100 128 Z", 4289934392L)), line = 1.1f),
    GuestPart("M100 125 L108 124 L112 136 L104 138 Z", fill = 4291772227L,
        shades = listOf(GuestShade("M106 124 L114 124 L114 140 L106 140 Z", 4289934392L)), line = 1f),
    GuestPart("M76 156 L124 156 L124 161 L76 161 Z", fill = 4280562775L, line = 1f),
    GuestPart("M80 194 C77 191 80 187 84 186 L110 174 C114 172 117 176 114 179 L87 193 C84 195 82 196 80 194 Z",
        fill = 4292913498L,
        shades = listOf(GuestShade("M76 190 L116 172 L118 180 L78 198 Z", 4291398722L)), line = 1.1f),
    GuestLine("M88 187 l3 3 M95 183 l3 3 M102 179 l3 3 M108 176 l2.6 2.6", 4289228846L, 1f),
    GuestGroup(GuestJoint.ArmRest, 0f, 0f, 0f, listOf(
        GuestPart(
            "M80 123 C70 127 66 139 65 151 L62 196 L72 197 L75 155 C76 145 79 137 82 131 Z",
            fill = 4294967295L,
            shades = listOf(
                GuestShade("M69 150 L77 150 L76 200 L68 200 Z", 4293060334L),
                // Stripes every 8 units from y = 128 to y = 192, each 3 units tall.
                *(128..192 step 8).map { y ->
                    GuestShade("M58 $y L86 $y L86 ${y + 3} L58 ${y + 3} Z", 4281287019L)
                }.toTypedArray()
            )
        ),
        GuestPart("M61.5 191 L72.5 192 L72 198 L61 197 Z", fill = 4281287019L, line = 1.1f),
        GuestPart("M60 203 C59 198 63 196 67 196.5 C71 197 73 200 72.6 203.6 C72 207 68 208.4 64.6 208 C61.8 207.6 60.2 205.8 60 203 Z",
            fill = 4294764250L, shades = listOf(GuestShade("M60 204 L74 204 L74 210 L60 210 Z", 4294101432L)))
    )),
    GuestGroup(GuestJoint.ArmWave, 120f, 123f, 0f, listOf(
        GuestPart(
            "M120 123 C128 121 136 115 140 107 L147 91 L139 87 L132 101 C129 109 124 115 118 117 Z",
            fill = 4294967295L,
            shades = listOf(
                GuestShade("M118 117 C124 115 129 109 132 101 L139 87 L143 89 L135 106 C131 114 126 120 120 123 Z", 4293060334L),
                GuestShade("M110 134 L120 140 L122 137 L112 131 Z", 4281287019L),
                GuestShade("M117 123 L127 129 L129 126 L119 120 Z", 4281287019L),
                GuestShade("M124 112 L134 118 L136 115 L126 109 Z", 4281287019L),
                GuestShade("M131 101 L141 107 L143 104 L133 98 Z", 4281287019L)
            )
        ),
        GuestPart("M138.6 86.4 L147.8 90.6 L145.6 95.4 L136.6 91.2 Z", fill = 4281287019L, line = 1.1f),
        GuestPart(
            "M141 86 C138 83 138 78 140.6 75.4 L140.4 69.4 C140.4 67.2 143.4 67.2 143.8 69.4 L144.6 74.6 L145.4 67 C145.6 64.8 148.6 64.8 148.6 67 L148.6 74.2 L150.6 67.8 C151.2 65.8 154 66.4 153.6 68.6 L152.2 75.6 L154.6 71.8 C155.8 70 158.4 71.2 157.4 73.2 L154.6 80.4 C153.6 85.6 150.4 88.4 146.6 88.6 C144.4 88.6 142.4 87.6 141 86 Z",
            fill = 4294764250L,
            shades = listOf(GuestShade("M140 82 L160 82 L160 92 L140 92 Z", 4294101432L)),
            line = 1.2f
        )
    )),
    GuestGroup(GuestJoint.Head, 100f, 118f, 0f, listOf<GuestLayer>(
        GuestPart("M94 106 L106 106 L105.4 120 C102 122 98 122 94.6 120 Z", fill = 4294764250L,
            shades = listOf(GuestShade("M92 104 L108 104 L108 112 C104 114 96 114 92 112 Z", 4294101432L)), line = 1.1f),
        GuestPart(
            "M62 78 C62 47 138 47 138 78 C138 99 122 112.5 100 113.5 C78 112.5 62 99 62 78 Z",
            fill = 4294764250L,
            shades = listOf(
                GuestShade(
                    "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
                    4294101432L, 0f, 3.2f
                )
            )
        ),
        GuestOval(77.5f, 99.5f, 8f, 4.2f, 4294967295L, gradient = GuestGradient.Blush(4294418849L)),
        GuestOval(122.5f, 99.5f, 8f, 4.2f, 4294967295L, gradient = GuestGradient.Blush(4294418849L)),
        GuestGroup(GuestJoint.Eyes, 100f, 86f, 0f, listOf<GuestLayer>(
            GuestOval(85f, 86f, 9f, 10.8f, 4294967295L),
            GuestOval(85f, 86.8f, 8.2f, 10.2f, 4294967295L,
                gradient = GuestGradient.Iris(4283052834L, 4286409279L, 4291343470L)),
            GuestOval(85f, 88.2f, 3.6f, 4.9f, 4281212950L, 0.88f),
            GuestOval(85f, 92.8f, 5.2f, 1.9f, 4293516448L, 0.6f),
            GuestOval(82f, 82.2f, 3.3f, 3.9f, 4294967295L),
            GuestOval(88.3f, 91.4f, 1.45f, 1.45f, 4294967295L),
            GuestOval(83.6f, 92.6f, 0.75f, 0.75f, 4294967295L, 0.85f),
            GuestLine("M94 80.4 C90.8 74.8 80.2 74 75.6 79.4", 4282264100L, 2.4f),
            GuestLine("M75.6 79.4 C74.4 80.2 73.4 81 72.8 82.2", 4282264100L, 1.3f),
            GuestLine("M80.6 96.6 C83.4 97.6 86.6 97.6 89.4 96.6", 4287257160L, 0.8f),
            GuestOval(115f, 86f, 9f, 10.8f, 4294967295L),
            GuestOval(115f, 86.8f, 8.2f, 10.2f, 4294967295L,
                gradient = GuestGradient.Iris(4283052834L, 4286409279L, 4291343470L)),
            GuestOval(115f, 88.2f, 3.6f, 4.9f, 4281212950L, 0.88f),
            GuestOval(115f, 92.8f, 5.2f, 1.9f, 4293516448L, 0.6f),
            GuestOval(112f, 82.2f, 3.3f, 3.9f, 4294967295L),
            GuestOval(118.3f, 91.4f, 1.45f, 1.45f, 4294967295L),
            GuestOval(113.6f, 92.6f, 0.75f, 0.75f, 4294967295L, 0.85f),
            GuestLine("M106 80.4 C109.2 74.8 119.8 74 124.4 79.4", 4282264100L, 2.4f),
            GuestLine("M124.4 79.4 C125.6 80.2 126.6 81 127.2 82.2", 4282264100L, 1.3f),
            GuestLine("M110.6 96.6 C113.4 97.6 116.6 97.6 119.4 96.6", 4287257160L, 0.8f)
        )),
        GuestLine("M78.4 70.2 C80.8 68.4 85.6 68.2 88.8 69.6", 4284103469L, 1.1f),
        GuestLine("M111.2 69.6 C114.4 68.2 119.2 68.4 121.6 70.2", 4284103469L, 1.1f),
        GuestLine("M99.4 94.4 L100.4 95.6", 4292647558L, 0.9f),
        GuestLine("M96.2 101 C98.4 103.2 101.6 103.2 103.8 101", 4288895052L, 1.3f),
        GuestPart(
            "M58 84 C54 46 80 31 100 31 C120 31 146 46 142 84 C141 76 138 71 136 70 C134 74 131 78 128 78.6 C125 78 122 72 121 66 C119 72 115 76 112 76.6 C109 76 105 70 104 64 C102 70 98 75 94 75.6 C91 75 88 70 87 65 C85 71 81 76 78 76.6 C75 76 71 71 70 67 C67 73 61 80 58 84 Z",
            fill = 4283314982L,
            shades = listOf(
                GuestShade("M50 71 C80 79 120 79 150 71 L150 92 L50 92 Z", 4282000667L),
                GuestShade("M54 84 C56 70 62 60 70 54 L74 58 C66 66 62 74 60 84 Z", 4282000667L),
                GuestShade("M70 53 C82 45.6 118 45.6 130 53 C126.4 52.4 123 52.4 119.6 53.2 L117 50.6 L113.4 53.8 C108.6 53 104.4 53 100.4 53.6 L97.4 50.8 L94 54.2 C89 54 85 54.4 81.4 55 L78.4 52.4 L75.2 55.4 C73.2 54.8 71.6 54 70 53 Z", 4286207557L)
            )
        ),
        GuestLine("M86 40 C84 48 82 56 81 62 M104 36 C104 44 103.4 52 102.4 60 M121 40 C123 47 124.4 54 125 60", 4281211925L, 0.8f),
        GuestPart("M58 82 C56 92 57 104 61 112 C64 104 64 98 63 86 Z", fill = 4283314982L,
            shades = listOf(GuestShade("M58 80 L61 80 L61 120 L56 120 Z", 4282000667L)), line = 1.2f),
        GuestPart("M142 82 C144 92 143 104 139 112 C136 104 136 98 137 86 Z", fill = 4283314982L,
            shades = listOf(GuestShade("M139 80 L146 80 L146 120 L139 120 Z", 4282000667L)), line = 1.2f),
        GuestGroup(GuestJoint.Charm, 100f, 46f, 0f, listOf<GuestLayer>(
            GuestPart("M62 60 C58 44 76 30 102 30 C124 30 142 38 144 50 C146 58 136 64 122 64 C104 66 80 68 62 60 Z",
                fill = 4291772227L,
                shades = listOf(GuestShade("M104 30 C124 30 142 38 144 50 C146 58 136 64 122 64 C124 52 118 38 104 30 Z", 4289934392L)),
                line = 1.3f),
            GuestLine("M101 30 L103 23", 4284169009L, 1.6f)
        ))
    ))
))
