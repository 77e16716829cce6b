/*
 * Defines the default pad bindings, the built-in one-shot helpers, per-family button labels and
 * the three built-in on-screen layouts. The binding sets declared at the top feed both HELPERS and
 * the layout builders, so editing one changes every place that uses it. classicLabel resolves a
 * label in three stages: a family-specific override, then the shared common() table, then the enum
 * name. defaultLayout(kind) picks one of three builders. Each builder puts together
 * ControlElements through the private factories button, pad, dpad, stick and look, and every call
 * returns a new ControlLayout.
 */
package com.calrelix.zandatsu.controls

/** Default input bindings, built-in helpers and default on-screen layouts. */
object GameActions {
    /** Version of the built-in default layouts. */
    const val LAYOUT_VERSION = 2

    /**
     * Single-input bindings used by the gameplay layout's buttons. JUMP and ACTION also back the
     * menu layout's A and B buttons, and SUBWEAPON also backs the "subweapon" helper, so a change
     * here rebinds all of those elements at once.
     */
    val LIGHT = setOf(PadInput.X)
    val HEAVY = setOf(PadInput.Y)
    val JUMP = setOf(PadInput.A)
    val ACTION = setOf(PadInput.B)
    val BLADE = setOf(PadInput.LT)
    val RUN = setOf(PadInput.RT)
    val LOCK = setOf(PadInput.RB)
    val SUBWEAPON = setOf(PadInput.LB)
    /**
     * DODGE and RIPPER are two-input chords already wrapped as Press actions. HELPERS and the
     * gameplay layout's "dodge" and "ripper" elements share them. DODGE contains X and A, the same
     * inputs as LIGHT and JUMP.
     */
    val DODGE = ControlAction.Press(setOf(PadInput.X, PadInput.A))
    val RIPPER = ControlAction.Press(setOf(PadInput.L3, PadInput.R3))
    /**
     * Only the "menu" helper uses this set, which presses BACK and START together.
     */
    val MENU_COMBO = setOf(PadInput.BACK, PadInput.START)

    /** Built-in one-shot helpers: id, action and icon. */
    val HELPERS: List<Triple<String, ControlAction.Press, ControlIcon>> = listOf(
        Triple("dodge", DODGE, ControlIcon.DODGE),
        Triple("ripper", RIPPER, ControlIcon.RIPPER),
        Triple("augment", ControlAction.Press(setOf(PadInput.UP)), ControlIcon.AUGMENT),
        Triple("item", ControlAction.Press(setOf(PadInput.DOWN)), ControlIcon.ITEM),
        Triple("weapon_l", ControlAction.Press(setOf(PadInput.LEFT)), ControlIcon.SWAP),
        Triple("weapon_r", ControlAction.Press(setOf(PadInput.RIGHT)), ControlIcon.SWAP),
        Triple("subweapon", ControlAction.Press(SUBWEAPON), ControlIcon.SUBWEAPON),
        Triple("center_cam", ControlAction.Press(setOf(PadInput.R3)), ControlIcon.CAMERA),
        Triple("menu", ControlAction.Press(MENU_COMBO), ControlIcon.MACRO),
    )

    // ---- Default layouts (Xbox-style labels) ----

    private fun button(
        id: String, inputs: Set<PadInput>, icon: ControlIcon, label: String,
        x: Float, y: Float, size: Float,
    ) = ControlElement(id, ElementKind.BUTTON, ControlAction.Press(inputs), icon, label, x, y, size)

    /** Xbox labels, or PlayStation labels when [playStation] is set. */
    fun classicLabel(input: PadInput, playStation: Boolean): String =
        classicLabel(input, if (playStation) PadFamily.PLAYSTATION else PadFamily.XBOX)

    /** Family-specific button glyphs (Xbox letters, PS shapes, Switch with flipped face buttons). */
    fun classicLabel(input: PadInput, family: PadFamily): String {
        // Each branch handles only the inputs whose label differs from common(), then falls back
        // to common() and finally to input.name. For example, PadInput.A gives "B" under NINTENDO
        // and "✕" under PLAYSTATION, and under XBOX it goes through to common() and gives "A". L3
        // has no override in any family, so every family shows "L3".
        return when (family) {
            // XBOX overrides only BACK and START, because common() returns null for these two and
            // they would otherwise show their raw enum names.
            PadFamily.XBOX -> when (input) {
                PadInput.BACK -> "BACK"
                PadInput.START -> "START"
                else -> common(input) ?: input.name
            }

            // Face buttons become shape glyphs, shoulders and triggers become L1/R1/L2/R2, and
            // BACK is labelled "SELECT".
            PadFamily.PLAYSTATION -> when (input) {
                PadInput.A -> "✕"
                PadInput.B -> "○"
                PadInput.X -> "□"
                PadInput.Y -> "△"
                PadInput.LB -> "L1"
                PadInput.RB -> "R1"
                PadInput.LT -> "L2"
                PadInput.RT -> "R2"
                PadInput.BACK -> "SELECT"
                PadInput.START -> "START"
                else -> common(input) ?: input.name
            }

            // The A/B and X/Y labels are swapped here, so PadInput.A shows "B" and PadInput.X
            // shows "Y". The triggers show "ZL"/"ZR", and BACK/START show "−"/"+".
            PadFamily.NINTENDO -> when (input) {
                PadInput.A -> "B"
                PadInput.B -> "A"
                PadInput.X -> "Y"
                PadInput.Y -> "X"
                PadInput.LB -> "L"
                PadInput.RB -> "R"
                PadInput.LT -> "ZL"
                PadInput.RT -> "ZR"
                PadInput.BACK -> "−"
                PadInput.START -> "+"
                else -> common(input) ?: input.name
            }
        }
    }

    /**
     * Shared fallback table. BACKWARD and FORWARD reuse the LEFT and RIGHT arrows. BACK, START and
     * any input not listed return null, and the caller then uses the enum name.
     */
    private fun common(input: PadInput): String? = when (input) {
        PadInput.A -> "A"
        PadInput.B -> "B"
        PadInput.X -> "X"
        PadInput.Y -> "Y"
        PadInput.LB -> "LB"
        PadInput.RB -> "RB"
        PadInput.LT -> "LT"
        PadInput.RT -> "RT"
        PadInput.L3 -> "L3"
        PadInput.R3 -> "R3"
        PadInput.UP -> "↑"
        PadInput.DOWN -> "↓"
        PadInput.LEFT, PadInput.BACKWARD -> "←"
        PadInput.RIGHT, PadInput.FORWARD -> "→"
        else -> null
    }

    /**
     * The label is always taken from the XBOX family, whatever the player's pad, and the icon is
     * always MACRO. Only the full layout calls this factory.
     */
    private fun pad(id: String, input: PadInput, x: Float, y: Float, size: Float): ControlElement =
        button(id, setOf(input), ControlIcon.MACRO, classicLabel(input, PadFamily.XBOX), x, y, size)

    /**
     * ControlElement has no mirror flag, so the gameplay D-pad takes the element defaults.
     */
    private fun dpad() =
        ControlElement(
            "dpad", ElementKind.DPAD, ControlAction.Press(emptySet()), ControlIcon.MACRO, "",
            0.14f, 0.68f, 150f,
        )

    /**
     * Uses the same position and size (0.14f, 0.68f, 150f) and the same empty input set as dpad().
     * The gameplay layout includes both.
     */
    private fun stick() =
        ControlElement("stick", ElementKind.STICK, ControlAction.Press(emptySet()), ControlIcon.MACRO, "", 0.14f, 0.68f, 150f)

    /**
     * Unlike stick(), this element carries an R3 press action, which is the same input as the
     * "center_cam" helper.
     */
    private fun look() =
        ControlElement(
            "look", ElementKind.LOOK, ControlAction.Press(setOf(PadInput.R3)), ControlIcon.CAMERA, "",
            0.62f, 0.42f, 300f,
        )

    /**
     * The GAMEPLAY branch calls the zero-argument overload defaultLayout(), not this function, so
     * the dispatch does not recurse. Adding a LayoutKind value makes this when non-exhaustive, so
     * it will not compile until the new value gets a branch.
     */
    fun defaultLayout(kind: LayoutKind): ControlLayout = when (kind) {
        LayoutKind.MENU -> defaultMenuLayout()
        LayoutKind.FULL -> defaultFullLayout()
        LayoutKind.GAMEPLAY -> defaultLayout()
    }

    /**
     * A minimal layout with four elements: a D-pad, A and B buttons bound through the JUMP and
     * ACTION sets, and START. It sets menu = true but leaves full at its default.
     */
    fun defaultMenuLayout() = ControlLayout(
        elements = listOf(
            ControlElement(
                "m_dpad", ElementKind.DPAD, ControlAction.Press(emptySet()), ControlIcon.MACRO, "",
                0.15f, 0.66f, 170f,
            ),
            button("m_a", JUMP, ControlIcon.MACRO, "A", 0.845f, 0.78000003f, 76f),
            button("m_b", ACTION, ControlIcon.MACRO, "B", 0.94f, 0.60f, 64f),
            button("m_start", setOf(PadInput.START), ControlIcon.START, "START", 0.62f, 0.09f, 40f),
        ),
        menu = true,
    )

    /**
     * Mirrors the whole pad: two sticks, a D-pad, every face, shoulder and trigger button, the two
     * stick clicks, BACK and START. It sets both menu and full to true. The "stick" and "dpad" ids
     * here match the ids used in the gameplay layout. The face and shoulder buttons, plus L3 and
     * R3, go through pad(), so they get XBOX labels and the MACRO icon.
     */
    fun defaultFullLayout() = ControlLayout(
        elements = listOf(
            ControlElement(
                "stick", ElementKind.STICK, ControlAction.Press(emptySet()), ControlIcon.MACRO, "",
                0.14f, 0.68f, 150f,
            ),
            ControlElement(
                "rstick", ElementKind.STICK, ControlAction.Press(emptySet()), ControlIcon.CAMERA, "R",
                0.62f, 0.76f, 120f,
            ),
            ControlElement(
                "dpad", ElementKind.DPAD, ControlAction.Press(emptySet()), ControlIcon.MACRO, "",
                0.34f, 0.80f, 110f,
            ),
            pad("u_x", PadInput.X, 0.80f, 0.66f, 56f),
            pad("u_y", PadInput.Y, 0.875f, 0.48000002f, 56f),
            pad("u_b", PadInput.B, 0.95f, 0.66f, 56f),
            pad("u_a", PadInput.A, 0.875f, 0.84000003f, 56f),
            pad("u_lb", PadInput.LB, 0.06f, 0.36f, 48f),
            pad("u_lt", PadInput.LT, 0.06f, 0.18f, 48f),
            pad("u_rb", PadInput.RB, 0.94f, 0.36f, 48f),
            pad("u_rt", PadInput.RT, 0.94f, 0.18f, 48f),
            pad("u_l3", PadInput.L3, 0.24f, 0.44f, 40f),
            pad("u_r3", PadInput.R3, 0.76f, 0.44f, 40f),
            button("u_back", setOf(PadInput.BACK), ControlIcon.CODEC, "BACK", 0.38f, 0.09f, 40f),
            button("u_start", setOf(PadInput.START), ControlIcon.START, "START", 0.62f, 0.09f, 40f),
        ),
        menu = true,
        full = true,
    )

    /**
     * Neither menu nor full is set, so the gameplay layout takes ControlLayout's defaults,
     * unlike the menu and full layouts. Labels are literal Xbox strings rather than classicLabel()
     * results.
     */
    fun defaultLayout() = ControlLayout(
        elements = listOf(
            look(),
            stick(),
            dpad(),
            // Four-face diamond, X left.
            button("light", LIGHT, ControlIcon.LIGHT, "X", 0.800f, 0.700f, 62f),
            button("heavy", HEAVY, ControlIcon.HEAVY, "Y", 0.875f, 0.520f, 62f),
            button("action", ACTION, ControlIcon.ACTION, "B", 0.950f, 0.700f, 58f),
            button("jump", JUMP, ControlIcon.JUMP, "A", 0.875f, 0.880f, 62f),
            // Triggers, shoulders and the dodge combo around the face buttons.
            button("blade", BLADE, ControlIcon.BLADE, "LT", 0.705f, 0.660f, 56f),
            ControlElement(
                "dodge", ElementKind.BUTTON, DODGE, ControlIcon.DODGE, "X+A",
                0.715f,
                0.880f,
                48f,
            ),
            button("run", RUN, ControlIcon.RUN, "RT", 0.735f, 0.430f, 52f),
            button("lock", LOCK, ControlIcon.LOCK, "RB", 0.810f, 0.280f, 48f),
            button("subweapon", SUBWEAPON, ControlIcon.SUBWEAPON, "LB", 0.945f, 0.300f, 44f),
            // Item diamond far left, ripper beside it; codec/start top-center.
            ControlElement(
                "items", ElementKind.DPAD, ControlAction.Press(emptySet()), ControlIcon.MACRO, "",
                0.075f, 0.300f, 92f,
            ),
            ControlElement(
                "ripper", ElementKind.BUTTON, RIPPER, ControlIcon.RIPPER, "L3+R3",
                0.190f,
                0.250f, 40f,
            ),
            button("codec", setOf(PadInput.BACK), ControlIcon.CODEC, "BACK", 0.380f, 0.090f, 40f),
            button("start", setOf(PadInput.START), ControlIcon.START, "START", 0.620f, 0.090f, 40f),
        ),
    )
}
