package io.github.elvevan.checkinreminder.domain

/** What a check alarm shows, if anything, and what happens next. */
data class StageOutcome(val notice: Notice?, val then: Then)
