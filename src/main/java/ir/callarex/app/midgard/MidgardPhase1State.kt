/*
 * Lists the phase-one progress steps, each ranked from 0 to 7 in the order declared.
 */
package ir.callarex.app.midgard

enum class MidgardPhase1State(val rank: Int) {
    P1_GATE_AVAILABLE(0),
    P1_INTRO_SEEN(1),
    P1_PLAYER_INITIALIZED(2),
    P1_FIRST_QUEST_ASSIGNED(3),
    P1_FRAGMENT_VISIBLE(4),
    P1_FRAGMENT_CLAIMED(5),
    P1_ANOMALY_INSPECTED(6),
    P1_COMPLETE(7);

    companion object {
        /**
         * A null name, an unknown name or one in different casing falls back to P1_GATE_AVAILABLE,
         * rank 0.
         */
        fun from(raw: String?): MidgardPhase1State =
            entries.firstOrNull { it.name == raw } ?: P1_GATE_AVAILABLE
    }
}
