/*
 * Answers a configure call's store requests. Every way of naming a store funnels into
 * dispatchStoreOrReference: a store, a store reference or an acquirer store id. That function
 * needs the request's manager to be a ConfigActionHandler. A FlaggedStore is answered at once
 * through respond, with the partner terminal id attached when one is given. Anything else becomes
 * a StoreReference and is looked up with GetStore.Caller.call. The lookup's callback answers with
 * the store, fails with the lookup failure, or fails with "no such store", and it acts only while
 * the request is not final. Pages at positions 0 to 5 use the large chunk size, later ones the
 * normal size.
 */
package io.renbeza.client.meta.config

import io.renbeza.client.ChunkedList
import io.renbeza.client.Failure
import io.renbeza.client.Request
import io.renbeza.client.Tier
import io.renbeza.client.config.ConfigureRenbezaOnStoreCallback
import io.renbeza.client.config.GetStore
import io.renbeza.client.config.StoreReference
import io.renbeza.client.config.StoreReferenceType
import io.renbeza.client.config.acquirerStoreIdReferenceOf
import io.renbeza.client.config.nonNullable
import io.renbeza.client.config.nullable
import io.renbeza.client.config.partnerStoreIdReferenceOf
import io.renbeza.client.config.storeIdReferenceOf
import io.renbeza.client.domain.Store
import io.renbeza.client.meta.bridge.AmountRequest
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.dispatch.FailureImpl
import io.renbeza.client.meta.dispatch.FailureSupport
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.Chunks
import io.renbeza.client.meta.dispatch.ResponseCallback
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.model.FlaggedStore
import io.renbeza.client.meta.store.StoreDescription
import io.renbeza.client.meta.model.withPartnerTerminal
import io.renbeza.client.meta.request.ChunkSize

/**
 * Registers for FlaggedStore results with a 90000 ms timeout; the caller's callback is handed to
 * ResponseCallback unchanged.
 */
internal class StoreReferenceAction(
    request: ManagedRequest,
    chunk: ChunkedList.Chunk?,
    callback: (ResponseCallback<Store>, Request, AmountRequest?, Store?, RequestId?, Any?, Boolean) -> Int
) : ResponseCallback<Store>(
    FlaggedStore::class.java,
    220,
    timeout = 90000L,
    request = request,
    chunk = chunk,
    callback = callback
), ConfigureRenbezaOnStoreCallback {

    // The first pages are requested with the large page size.
    override fun createChunk(requestId: RequestId, current: Chunks.Current): RequestId =
        replaceRequestId(
            requestId.withChunk(
                current.sized(if (current.position >= 0 && current.position < 6) ChunkSize.LARGE else ChunkSize.NORMAL)
            )
        )

    /**
     * For example, a FlaggedStore with terminal id "T1" is answered as
     * store.withPartnerTerminal("T1"), and with a null id as the store itself. A plain Store is
     * not answered directly; it goes through dispatchStoreOrReference.
     */
    override fun invoke(request: Request, store: Store, partnerTerminalId: String?): Boolean =
        if (store is FlaggedStore) respond(request, partnerTerminalId?.let { store.withPartnerTerminal(it) } ?: store, null)
        else dispatchStoreOrReference(request, store, partnerTerminalId)

    /**
     * Same as the three-argument form with no partner terminal id.
     */
    override fun invoke(request: Request, value: Store): Boolean =
        invoke(request, value, null)

    /**
     * If value.nullable() gives null, the request fails in the missing store or reference branch.
     */
    override fun invoke(request: Request, value: StoreReference<*>?, partnerTerminalId: String?): Boolean =
        dispatchStoreOrReference(request, value.nullable(), partnerTerminalId)

    /**
     * Wraps the acquirer store id in an acquirer store id reference before invoking.
     */
    override fun invoke(request: Request, acquirerStoreId: String): Boolean =
        invoke(request, acquirerStoreIdReferenceOf(acquirerStoreId))

    // Resolves a store or store reference, loading the store through the config manager when needed.
    fun dispatchStoreOrReference(request: Request, storeOrReference: Any?, partnerTerminalId: String?): Boolean {
        // Null both when the request is not a ManagedRequest and when its manager is some other
        // type; either case takes the first failure branch.
        val manager = (request as? ManagedRequest)?.manager as? ConfigActionHandler
        return when {
            // Without a ConfigActionHandler there is no logger for referenceOf and no manager to
            // look the store up, so the request fails at once.
            manager == null -> failWithReason(
                request,
                FailureImpl(code = FailureSupport.newCode(310), detailedCode = FailureSupport.newCode(120), severity = 180, message = "!$request")
            )
            // Fails locally with code 320 and a fixed reason.
            storeOrReference == null -> fail(
                request,
                DEFAULT_CODE_320,
                reason = "missing store or reference",
                origin = Tier.LOCAL
            )
            else -> {
                // A StoreReference is used as it is; any other object goes through referenceOf,
                // which also logs it.
                val reference =
                    (storeOrReference as? StoreReference<*>) ?: storeOrReference.referenceOf(manager.log)
                when {
                    // The text is built inside runCatching, so a toString that throws still gives
                    // a message, reading 'null'.
                    reference == null -> fail(
                        request,
                        DEFAULT_CODE_320,
                        108,
                        "invalid store type: '${runCatching { storeOrReference.toString() }.getOrNull()}'",
                        Tier.LOCAL
                    )
                    // A STORE-type reference that already holds a FlaggedStore is answered without
                    // a lookup.
                    reference.type == StoreReferenceType.STORE &&
                            reference.reference is FlaggedStore ->
                        invoke(
                            request, (reference.reference as Store),
                            partnerTerminalId
                        )
                    else ->
                        GetStore.Caller.call(manager, reference, request.requestCode) { store: Store?, failure: Failure? ->
                            if (!(request as ManagedRequest).state.final) {
                                // Reached only while the request is not final. A found store wins
                                // over a failure. When both are null, the request fails locally
                                // with 2400 and 1070, naming the reference.
                                when {
                                    store != null ->
                                        invoke(request, store, partnerTerminalId)
                                    failure != null ->
                                        failWithReason(request, failure)
                                    else ->
                                        fail(
                                            request,
                                            2400,
                                            1070,
                                            "no such store: '${reference.nonNullable()?.toString(true)}'",
                                            Tier.LOCAL
                                        )
                                }
                            }
                        }
                }
            }
        }
    }

    // Builds a reference from a store's partner store id, acquirer store id or id, and logs the unexpected type.
    fun Any.referenceOf(log: Logger2): StoreReference<*>? {
        // Any receiver that is not a Store leaves store null, so all three attempts stay null and
        // the function returns null after logging.
        val store = this as? Store
        // Order is partner id, then acquirer store id, then store id. Each builder runs in
        // runCatching, so one that throws falls through to the next. For example, a store with no
        // partner id and acquirer store id "A7" gives an acquirer reference.
        var reference: StoreReference<*>? = store?.let {
            runCatching { it.partnerId?.let { partnerId -> partnerStoreIdReferenceOf(partnerId) } }.getOrNull()
        }
        if (reference == null)
            reference = store?.let {
                runCatching { it.acquirerStoreId?.let { id -> acquirerStoreIdReferenceOf(id) } }.getOrNull()
            }
        if (reference == null)
            reference = store?.let {
                runCatching { storeIdReferenceOf(it.id) }.getOrNull()
            }
        // Logged at level 5 on every call, whether or not a reference was found.
        log.log(
            5,
            "Unexpected store type to be resolved by reference: '%s' -> %s: %s",
            reference?.toString(true),
            store?.let { runCatching { it.toString() }.getOrNull() },
            store?.let {
                // If describing the store throws, the exception is logged separately and the
                // description argument becomes null.
                runCatching { StoreDescription.describe(it) }.getOrElse { e ->
                    log.log(
                        5,
                        e,
                        "__01e91ecbe8c6ac8981b3570350a10b8a4c1159d0d8a0892cd7e8b0f452d800ee__%s",
                        e.toString()
                    )
                    null
                }
            }
        )
        return reference
    }

}
