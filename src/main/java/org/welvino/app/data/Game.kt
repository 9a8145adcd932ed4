/*
 * Describes each training game as an enum constant carrying its display title, the skill it
 * targets, its instruction lines and the suffix for its score. Store builds its preference keys
 * from the constant's name, so best score, last score and play count are kept separately for each
 * constant. The text fields are never part of those keys.
 */
package org.welvino.app.data

enum class Game(val title: String, val skill: String, val howTo: List<String>, val unit: String) {
    /**
     * Renaming a constant changes the keys "best_", "last_" and "plays_" followed by its name, so
     * scores saved under the old name would no longer be read. Editing the title or howTo text
     * leaves saved data untouched.
     */
    GONOGO("Go / No-Go", "Impulse control",
        listOf("Green circle: tap the screen as fast as you can.", "Red square: do NOT tap. Hold back.", "30 shapes. Stay calm and steady."), "%"),
    /**
     * The unit is a plain suffix string. "%" has no leading space, while word units such as "
     * steps", " found", " pts" and " stars" start with one.
     */
    NBACK("N-Back", "Working memory",
        listOf("Letters appear one at a time.", "Tap Match when the letter is the same as the one N steps back.", "Start with level 1, then try 2 and 3."), "%"),
    SIMON("Simon", "Working memory",
        listOf("Watch the pads light up in order.", "Tap them back in the same order.", "Each round adds one more step."), " steps"),
    SPOT("Spot the difference", "Sustained attention",
        listOf("The two boards look the same, but some cells changed.", "Tap each change on the right board.", "Find as many as you can in 60 seconds."), " found"),
    BALL("Focus Ball", "Attention and calm control",
        listOf("Tilt your phone gently to keep the ball in the middle ring.", "No tilt sensor? Drag your finger to nudge it.", "Ignore the pop-ups. 45 seconds."), "%"),
    PAIRS("Memory pairs", "Visual memory",
        listOf("Flip two cards at a time.", "Find all 8 matching pairs.", "Fewer moves means a higher score."), " pts"),
    STROOP("Stroop colors", "Mental flexibility",
        listOf("A color word appears in a colored ink.", "Tap the INK color, not the word.", "BLUE written in red ink means tap Red."), "%"),
    SWITCH("Rule switch", "Task switching",
        listOf("Match each card to A or B.", "The rule is secret: color, shape, or number. Use the feedback to find it.", "The rule changes without warning. Notice and switch."), "%"),
    TOWER("Tower puzzle", "Planning ahead",
        listOf("Move the whole stack to the right peg.", "Tap a peg to pick up its top disk, then tap where it goes.", "A bigger disk can never sit on a smaller one."), " pts"),
    RHYTHM("Rhythm tap", "Timing and focus",
        listOf("Tap the big button on every beat.", "The speed changes every 8 beats. Stay with it.", "Being on the beat counts, not tapping fast."), "%"),
    WAIT("Wait for it", "Patience",
        listOf("Each round: take 1 star now, or wait for 3 stars.", "Waiting takes a few seconds, and gets longer.", "Practice letting a small urge pass."), " stars"),
    HIDDEN("Hidden objects", "Visual scanning",
        listOf("Find the 5 shapes shown at the top in the busy picture.", "Tap each one when you spot it.", "60 seconds."), " found"),
}
