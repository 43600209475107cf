/*
 * Pairs a main result code with an optional detailed code and compares them by both. It renders
 * them as "code" or "code/detailed", using the failure formatters for local codes and plain digits
 * for the rest.
 */
package io.renbeza.client.meta.dispatch

import io.renbeza.client.Failures
import java.util.Objects

class FailureCode(

    val code: ResultCode,

    val detailedCode: ResultCode?

) {

    override fun equals(other: Any?): Boolean {
        if (other !is FailureCode)
            return false
        if (other === this)
            return true
        return code == other.code && detailedCode == other.detailedCode
    }

    override fun hashCode() = Objects.hash(code, detailedCode)

    override fun toString(): String {
        val codeStr = if (code.isLocal) Failures.codeToString(code.code, true) else code
        val detCodeStr = formatCode(code, detailedCode)
        return if (detCodeStr == null) "$codeStr" else "$codeStr/$detCodeStr"
    }

    /**
     * Local detailed codes go to FailureCodes.formatDetailed, which gets the main code only when
     * that is local too. For other codes, 1234567 becomes "123-4567" and -1234567 becomes
     * "-123-4567", because the sign moves the split by one; 123456 stays as it is.
     */
    fun formatCode(code: ResultCode, detailedCode: ResultCode?): String? {
        return if (detailedCode == null) null
        else if (detailedCode.isLocal) FailureCodes.formatDetailed(if (code.isLocal) code.code else null, detailedCode.code, true)
        // Non-local codes of seven or more digits get a dash after the first three digits
        else "${detailedCode.code}".let {
            val idx = if (detailedCode.code < 0) 1 else 0
            if (it.length >= 7 + idx)
                "${it.substring(0, 3 + idx)}-${it.substring(3 + idx)}"
            else it
        }
    }

}
