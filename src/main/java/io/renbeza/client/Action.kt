package io.renbeza.client

import java.util.Objects
import kotlin.jvm.JvmStatic

interface Action<R> : FailureHandler {

    class Parameter<T>(
            val value: T?,
            val supportability: ClientCompatibility? = null,
            compatibility: ClientCompatibility? = null
    ) {
        companion object Factory {

            /**
             * One shared instance serves every type argument, which works only because its value
             * is null and it carries no compatibility data.
             */
            private val NULL_PARAMETER: Parameter<Any?> = Parameter(null)

            @JvmStatic fun <T> nullParameter(): Parameter<T> {
                @Suppress("UNCHECKED_CAST")
                return NULL_PARAMETER as Parameter<T>
            }

            @JvmStatic fun <T> of(value: T?, supportability: ClientCompatibility? = null, compatibility: ClientCompatibility? = null): Parameter<T> {
                // Only a null value with neither supportability nor compatibility is folded into
                // the shared null parameter; any other combination allocates a new instance.
                return when (value) {
                    null -> when (compatibility) {
                        null -> when (supportability) {
                            null -> nullParameter()
                            else -> Parameter(value, supportability, compatibility)
                        }
                        else -> Parameter(value, supportability, compatibility)
                    }
                    else -> Parameter(value, supportability, compatibility)
                }
            }

        }

        /**
         * Compatibility is never stored below PARTIAL, so of(null, compatibility = lowest value)
         * still yields a distinct parameter whose compatibility reads as PARTIAL.
         */
        val compatibility: ClientCompatibility? = if (compatibility != null) compatibility.coerceAtLeast(ClientCompatibility.PARTIAL) else null

        override fun equals(other: Any?): Boolean {
            return when {
                // The type check runs before the identity check, so a null argument returns false
                // without reaching the field comparison.
                other !is Parameter<*> -> false
                other === this -> true
                else -> value == other.value && supportability == other.supportability && compatibility == other.compatibility
            }
        }

        /**
         * Hashes the same three fields that equals compares, keeping equal parameters in the same
         * hash bucket.
         */
        override fun hashCode(): Int = Objects.hash(value, supportability, compatibility)

        override fun toString(): String {
            var s: String? = supportability?.toString()
            // Formats as "value:[supportability,compatibility]" with "?" for whichever side is
            // absent, e.g. "5:[?,PARTIAL]"; with both absent it is just "5".
            if (compatibility != null) s = if (s == null) "?,$compatibility" else "$s,$compatibility"
            else if (s != null) s = "$s,?"
            return if (s == null) "$value" else "$value:[$s]"
        }

    }

    /**
     * Marker interface used to construct an own caller method in an [Action]-interface.
     */
    interface Caller {

        /**
         * Declares how the caller is supposed to handle processing and waiting.
         */
        enum class Process {
            /**
             * The caller should not block, but return a [Request.Process].
             */
            NON_BLOCKING_WITH_PROCESS,

            /**
             * The caller should block until the request has been processed and return a [Request.Process].
             */
            BLOCKING_UNTIL_REQUEST_WITH_PROCESS,

            /**
             * The caller should block until the request has been processed without returning a [Request.Process].
             */
            BLOCKING_UNTIL_REQUEST,

            /**
             * As [BLOCKING_UNTIL_REQUEST_WITH_PROCESS], with the request placed ahead of all others.
             */
            CRITICAL,

            /**
             * As [BLOCKING_UNTIL_REQUEST_WITH_PROCESS], with the request placed ahead of all but [CRITICAL] ones.
             */
            HIGH
        }
    }

    /**
     * Callback for receiving the result to a method.
     */
    interface Callback<T> {

        /**
         * Returns the time at which the request expires.
         */
        fun expires(): Long

        /**
         * The shorter overloads default quick to true and onAbort to null, matching the defaults
         * of the full abort method.
         */
        fun abort(request: Request, detailedCode: Int, reason: String?): Boolean {
            return abort(request, detailedCode, reason, true, null)
        }

        fun abort(request: Request, detailedCode: Int, reason: String?, onAbort: RequestHandlerOnAbort?): Boolean {
            return abort(request, detailedCode, reason, true, onAbort)
        }

        fun abort(request: Request, detailedCode: Int, reason: String?, quick: Boolean): Boolean {
            return abort(request, detailedCode, reason, quick, null)
        }

        /**
         * Aborts the request with the given detailed code and reason.
         */
        fun abort(request: Request, detailedCode: Int, reason: String? = null, quick: Boolean = true, onAbort: RequestHandlerOnAbort? = null): Boolean

        /**
         * Processes the result of the action. Returns false to indicate that the result cannot be provided to the user.
         */
        @Deprecated(level = DeprecationLevel.ERROR, message = "As of 1.4.4, use Action.Callback.invoke", replaceWith = ReplaceWith("invoke"))
        fun accept(request: Request, value: T): Boolean = invoke(request, value)

        operator fun invoke(request: Request, value: T): Boolean

        fun responseTo(): Int

    }

    interface ChunkableCallback<T> : Callback<T>, Chunkable {

        override fun processChunk(current: ChunkedList.Chunk): Boolean
    }

    interface AwaitingCallbackMethod : CallbackMethod

    /**
     * Called when the request has been executed successfully, prior to providing the result to the callback.
     */
    fun onSuccess(request: Request, result: R)

    /**
     * The priority of the action's request among those waiting; null when it has none.
     */
    val priority: Int? get() = null

}
