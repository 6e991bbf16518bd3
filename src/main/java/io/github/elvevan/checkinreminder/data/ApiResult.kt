package io.github.elvevan.checkinreminder.data

/** Outcome of an API call. */
sealed interface ApiResult<out T> {
    /**
     * Holds the call's value; the other cases carry none.
     */
    data class Success<T>(val value: T) : ApiResult<T>
    /** The session expired. */
    data object SessionExpired : ApiResult<Nothing>
    /** Failure; carries a reason. */
    data class Failed(val reason: String) : ApiResult<Nothing>
}
