/*
 * Lists the phase-two progress steps, each ranked from 0 to 7 in the order declared.
 */
package ir.callarex.app.midgard

enum class MidgardPhase2State(val rank: Int) {
    P2_AVAILABLE(0),
    P2_DOSSIER_OPENED(1),
    P2_WITNESS_ASSIGNED(2),
    P2_WITNESS_VISIBLE(3),
    P2_WITNESS_CLAIMED(4),
    P2_WAITING_TEAM(5),
    P2_MILESTONE_UNLOCKED(6),
    P2_MILESTONE_SEEN(7);

    companion object {
        /**
         * A null name or any string that is not an exact constant name falls back to P2_AVAILABLE,
         * rank 0.
         */
        fun from(raw: String?): MidgardPhase2State =
            entries.firstOrNull { it.name == raw } ?: P2_AVAILABLE
    }
}
