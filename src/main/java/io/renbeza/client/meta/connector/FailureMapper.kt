/*
 * Turns failures into persistable bundles and back, and on the way back translates a peer's
 * failure codes into this side's codes. toBundle writes the code, the detailed code, the message,
 * an optional nested request-identity bundle, the origin and the id. toFailure reads those keys
 * plus detail, status and call id, rebuilds the request identity and its chunk plan, then maps the
 * received code pair through a fixed table into a new FailureImpl with the origin flipped.
 * Implementers supply log and client, and the client's capabilities feed readiness and privileges
 * into the mapping and the message. An exception during extraction is logged and gives a null
 * result.
 */
package io.renbeza.client.meta.connector

import android.os.PersistableBundle
import io.renbeza.client.ClientUtil
import io.renbeza.client.OutputUtil
import io.renbeza.client.Tier
import io.renbeza.client.meta.bridge.MessageId
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.ReportType
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.bridge.Scheme
import io.renbeza.client.meta.bridge.chunks.ChunkPlan
import io.renbeza.client.meta.bridge.encode
import io.renbeza.client.meta.bridge.get
import io.renbeza.client.meta.bridge.messageIdOf
import io.renbeza.client.meta.bridge.put
import io.renbeza.client.meta.contract.fields.FailureFields
import io.renbeza.client.meta.contract.fields.chunk.ChunkFields
import io.renbeza.client.meta.contract.fields.request.ResponseFields
import io.renbeza.client.meta.dispatch.ActionDescriptor
import io.renbeza.client.meta.dispatch.ClientVersion
import io.renbeza.client.meta.dispatch.ErrorInfo
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.ResultCode
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.core.toCode
import io.renbeza.client.meta.logging.Logger2
import java.util.UUID

/**
 * Serializes failures to bundles and extracts them from bundles.
 */
internal interface FailureMapper {

    /** Contract required log object. */
    val log: Logger2?

    /** Contract required client object. */
    val client: RenbezaClient

    /**
     * Convert the [failure] to a bundle.
     */
    fun toBundle(failure: FailureImpl?, protocol: Protocol): PersistableBundle? {
        // A null failure yields a null bundle rather than an empty one, and toFailure treats null
        // and empty bundles alike by returning null.
        if (failure != null) {
            val bundle = PersistableBundle()
            bundle.put(FailureFields.CODE, failure.code)
            bundle.put(FailureFields.DETAILED_CODE, failure.detailedCode)
            bundle.put(FailureFields.MESSAGE, failure.getMessage())
            // The request identity is nested as its own bundle under REQUEST_ID, and when the
            // failure has none the put receives null.
            bundle.put(FailureFields.REQUEST_ID, failure.requestIdentity?.let {
                val requestId = PersistableBundle()
                requestId.put(ResponseFields.TYPE, it.type)
                requestId.put(ResponseFields.MESSAGE_ID, it.messageId?.toMessageCode())
                requestId.put(ResponseFields.ID, it.id)
                requestId.put(ResponseFields.SERIAL, it.serial)
                requestId.put(ResponseFields.MERCHANT, it.merchant)
                // The chunk plan is the only value here whose encoding is passed the protocol.
                requestId.put(ResponseFields.CHUNK, it.chunks.encode(protocol))
                requestId.put(ResponseFields.POS_ID, it.posId)
                requestId.put(ResponseFields.ACQUIRER, it.acquirer)
                // The scheme is stored by enum name, which toFailure reads back with
                // Scheme.valueOf, so an unknown name there throws and ends in the catch.
                requestId.put(ResponseFields.SCHEME, it.scheme?.name)
                requestId
            })
            bundle.put(FailureFields.ORIGIN, failure.getOrigin().name)
            bundle.put(FailureFields.ID, failure.getId())
            return bundle
        } else {
            return null
        }
    }

    /**
     * Extract a failure from [failure] and map it to a failure seen from the other side.
     */
    fun toFailure(callContext: ActionDescriptor?, messageId: MessageId?, failure: PersistableBundle?, protocol: Protocol): FailureImpl? {
        val log = log
        if (failure != null && !failure.isEmpty) {
            try {
                // Only the exact string LOCAL counts as local, and anything else, including a
                // missing value, becomes REMOTE.
                val origin: Tier = if (failure.get<String?>(FailureFields.ORIGIN) == "LOCAL") Tier.LOCAL else Tier.REMOTE
                val detail: ErrorInfo? = parseErrorInfo(failure.get<PersistableBundle?>(FailureFields.DETAIL), protocol, this.log)
                val id: String? = failure.get<String?>(FailureFields.ID)
                // A missing code defaults to 450, which the table below resolves by the detailed
                // code or the call id.
                val code = toCode(failure.get<Int?>(FailureFields.CODE) ?: 450, Tier.REMOTE)
                val status: Int? = failure.get<Int?>(FailureFields.STATUS)
                val detailedCode = toCode(failure.get<Int?>(FailureFields.DETAILED_CODE), Tier.REMOTE)
                val duration: Int = failure.get<Int?>(FailureFields.DURATION) ?: 0
                val message: String? = failure.get<String?>(FailureFields.MESSAGE)
                val requestId: RequestId? = failure.get<PersistableBundle?>(FailureFields.REQUEST_ID)?.let { bundle ->
                    val type: String = bundle.get<String?>(ResponseFields.TYPE) ?: "pos"
                    val requestMessageId: MessageId? = bundle.get<Int?>(ResponseFields.MESSAGE_ID)?.let { messageIdOf(it) }
                    val requestIdValue: String? = bundle.get<String?>(ResponseFields.ID)
                    var serial: String? = bundle.get<String?>(ResponseFields.SERIAL)
                    // Without a serial, the request id string is used as the serial, so only a
                    // missing ID makes the whole identity null.
                    if (serial == null) serial = requestIdValue
                    val merchant: Long? = bundle.get<Long?>(ResponseFields.MERCHANT)
                    val posId: Long? = bundle.get<Long?>(ResponseFields.POS_ID)
                    val acquirer: Int? = bundle.get<Int?>(ResponseFields.ACQUIRER)
                    val scheme: Scheme? = bundle.get<String?>(ResponseFields.SCHEME)?.let { Scheme.valueOf(it) }
                    if (requestIdValue != null && serial != null) {
                        // UUID.fromString throws on a malformed id, which aborts the whole
                        // extraction through the catch and returns null.
                        val uuid = UUID.fromString(requestIdValue)
                        val chunkPlan: ChunkPlan? = bundle.get<PersistableBundle?>(ResponseFields.CHUNK)?.let { chunks ->
                            val size: Int? = chunks.get<Int?>(ChunkFields.SIZE)
                            // A chunk bundle without SIZE yields no chunk plan at all.
                            if (size != null) {
                                val offset: Int = chunks.get<Int?>(ChunkFields.OFFSET) ?: 0
                                val limit: Int? = chunks.get<Int?>(ChunkFields.LIMIT)
                                // When HAD_FIRST is absent it is derived: offset 20 with limit 10
                                // gives true, while offset 0 with limit 10, or any offset with no
                                // limit, gives false.
                                val hadFirst: Boolean = chunks.get<Boolean?>(ChunkFields.HAD_FIRST) ?: (limit != null && offset >= limit)
                                val hadLast: Boolean = chunks.get<Boolean?>(ChunkFields.HAD_LAST) ?: false
                                val supportsChunks: Boolean = chunks.get<Boolean?>(ChunkFields.SUPPORTS_CHUNKS) ?: true
                                // The report type is read as an ordinal into ReportType.values(),
                                // and an out-of-range index gives null instead of throwing.
                                val reportType: ReportType? = chunks.get<Int?>(ChunkFields.REPORT_TYPE)?.let { ReportType.values().getOrNull(it) }
                                ChunkPlan(size, offset, limit, hadLast, hadFirst, reportType, supportsChunks)
                            } else null
                        }
                        RequestId(type, requestMessageId, uuid, serial, merchant, acquirer, chunkPlan, posId, scheme)
                    } else {
                        null
                    }
                }
                // For a locally originated failure, the version field carries a short form of the
                // call context, or N/A without one; for a remote one it carries this client's
                // current version.
                val runtime: String = if (origin.local) {
                    callContext?.let { OutputUtil.toShortString(it) } ?: "N/A"
                } else {
                    ClientVersion.current()
                }

                // This intermediate failure is only the input of the mapping below and is not
                // returned.
                val remote = FailureImpl(
                    id = id, requestId = requestId,
                    // the call id travels as the remote failure's callback id
                    callbackId = failure.get<Int?>(FailureFields.CALL_ID),
                    code = code, actualCode = status,
                    detailedCode = detailedCode,
                    origin = origin, version = runtime,
                    message = message, unmarshalled = true,
                    failureMessage = detail,
                )
                // A missing call id counts as 0, so an unlisted code ends in the final fallback,
                // 460 with toCode(0).
                val callId: Int = failure.get<Int?>(FailureFields.CALL_ID) ?: 0
                // Without capabilities, readiness is null, and the checks below then choose 2950.
                val readiness = client.clientManager.clientCapabilities()?.readiness

                // map the received code and detail to the local code and detail
                val pair: Pair<Int, Any?> = when (remote.code) {
                    // Code 110 with detailed code 70 maps to 2950 when readiness is neither
                    // expired nor configured, and to 2960 if either flag is true. Detailed code
                    // 592 is tested before the 580..599 range, so it gives 430 rather than 410.
                    110 -> when (remote.detailedCode) {
                        30 -> when {
                            // Detailed code 30 is refined by the message text, and
                            // AUTHENTICATION_REQUIRED is checked first.
                            remote.getMessage().orEmpty().contains("AUTHENTICATION_REQUIRED") -> 2900
                            remote.getMessage().orEmpty().contains("CONFIG_REQUIRED") ->
                                if (readiness?.expired != true && readiness?.configured != true) 2950 else 2960
                            else -> 420
                        }
                        40 -> 2900
                        60, 61 -> 430
                        70 -> if (readiness?.expired != true && readiness?.configured != true) 2950 else 2960
                        71 -> 2960
                        592 -> 430
                        in 580..599 -> 410
                        else -> 420
                    } to remote.toResultWithDetail()

                    // For 490 the detail is a plain number, 78 only for detailed code 501 and 77
                    // otherwise, which toCode converts below.
                    490 -> 490 to (if (remote.detailedCode == 501) 78 else 77)

                    450 -> {
                        val mapped: Int? = when (remote.detailedCode) {
                            550 -> 410
                            551 -> 420
                            552 -> 430
                            else -> null
                        }
                        // 450/551 gives 500 with detail 420, while 450/999 with call id 7 gives
                        // 460 with detail -7.
                        if (mapped != null) 500 to mapped else 460 to -callId
                    }

                    470 -> 470 to remote.toResultWithDetail(5040)

                    // 480 with detailed code 151 becomes 410 with detail 5020, and other 480s keep
                    // their code.
                    480 -> if (remote.detailedCode == 151) 410 to 5020 else 480 to remote.toResultWithDetail()

                    // When the detailed code is absent, the remote code itself becomes the detail.
                    510 -> if (remote.detailedCode == 409) 330 to 199 else 550 to (remote.toResultWithDetail() ?: remote.toResult())

                    // Detailed codes 542 to 544 get fixed details, and any other falls back to the
                    // remote detailed code.
                    100 -> 120 to (when (remote.detailedCode) {
                        542 -> 55
                        543 -> 57
                        544 -> 58
                        else -> null
                    } ?: remote.toResultWithDetail())

                    500 -> 540 to (remote.toResultWithDetail() ?: remote.toResult())
                    520 -> 420 to remote.toResult()
                    600 -> 600 to remote.toResultWithDetail()
                    101 -> 300 to remote.toResult()
                    200 -> 200 to remote.toResult()
                    481 -> 410 to remote.toResult()
                    320 -> 320 to remote.toResultWithDetail()
                    999 -> 999 to remote.toResultWithDetail()
                    else -> when {
                        // Codes without an entry are decided by the call id, and code 120 shares
                        // its outcome with call id -700.
                        remote.code == 120 || callId == -700 -> 700 to remote.toResult()
                        callId == -900 -> 900 to remote.toResult()
                        callId == -100 -> 310 to remote.toResult()
                        callId == -200 -> 450 to remote.toResult()
                        else -> 460 to toCode(callId, Tier.REMOTE)
                    }
                }
                val (mappedCode, mappedDetail) = pair
                // A message containing runtime invalid, in any case, overrides every mapped code
                // with 420 but keeps the mapped detail.
                val finalCode: Int = if (remote.getMessage().orEmpty().contains("runtime invalid", ignoreCase = true)) 420 else mappedCode

                val finalMessage: String = when {
                    finalCode == 300 -> {
                        // For 300 the message up to its first colon is paired with the client's
                        // privileges, or with [] when capabilities are missing.
                        val required = remote.getMessage().orEmpty().split(":", limit = 2)[0]
                        val privileges: Any = client.clientManager.clientCapabilities()?.privileges ?: "[]"
                        "$required != $privileges"
                    }
                    // A 460 keeps the remote message unchanged when that message already contains
                    // the remote code's number.
                    finalCode == 460 && remote.getMessage().orEmpty().contains(remote.code.toString()) -> remote.getMessage().orEmpty()
                    finalCode == 999 -> {
                        val maintenance: String = ClientUtil.ifNotAvailable(remote.getMessage()) { "Vendor maintenance" }
                        // The status page reference is appended only when the message lacks it, so
                        // mapping an already decorated message again does not repeat it.
                        if (!maintenance.contains("status.vendor.example")) {
                            "$maintenance - see https://status.vendor.example for more details"
                        } else {
                            maintenance
                        }
                    }
                    else -> "${remote.getMessage()} (${remote.summary()})"
                }

                val finalResult = toCode(finalCode)
                // Details produced as a ResultCode are used as they are, Int details go through
                // toCode, and any other value, such as null, reaches toCode as null.
                val finalDetail = mappedDetail as? ResultCode ?: toCode(mappedDetail as? Int)
                val exception = remote.asFailureException()
                // The origin is flipped so the failure reads as seen from this side, and a locally
                // originated remote failure takes this client's version instead of the context
                // string set above.
                return FailureImpl(
                    code = finalResult, detailedCode = finalDetail,
                    origin = if (remote.getOrigin() == Tier.LOCAL) Tier.REMOTE else Tier.LOCAL,
                    version = if (remote.getOrigin() == Tier.LOCAL) ClientVersion.current() else remote.getVersion(),
                    message = finalMessage, error = exception,
                )
            } catch (e: Throwable) {
                // Any throwable while parsing, including from valueOf, fromString or the
                // capability lookup, is logged with the bundle and the error, then swallowed,
                // giving null.
                log?.log(6, e, "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s", failure, e)
                return null
            }
        }
        return null
    }

}

/** The remote failure's detailed code as the detail of the mapped failure, else [default]. */
private fun FailureImpl.toResultWithDetail(default: Int? = null): ResultCode? = codes.detailedCode ?: toCode(default, Tier.REMOTE)

/** The remote failure's code as the detail of the mapped failure. */
private fun FailureImpl.toResult(): ResultCode = codes.code

/** The remote failure's codes, e.g. "450/551". */
private fun FailureImpl.summary(): String = codes.toString()
