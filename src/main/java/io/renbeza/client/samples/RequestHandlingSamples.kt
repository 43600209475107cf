package io.renbeza.client.samples

import android.app.Activity
import android.content.Context
import android.os.PersistableBundle
import io.renbeza.client.Action
import io.renbeza.client.Client
import io.renbeza.client.ClientOptions
import io.renbeza.client.Failure
import io.renbeza.client.LogOptions
import io.renbeza.client.Logger
import io.renbeza.client.Manager
import io.renbeza.client.Request
import io.renbeza.client.RequestHandler
import io.renbeza.client.RequestOptions
import io.renbeza.client.Renbeza
import io.renbeza.client.Tier
import io.renbeza.client.defaultCurrency
import io.renbeza.client.requestHandlerOf
import io.renbeza.client.sinceLastUpdate
import io.renbeza.client.textOf
import io.renbeza.client.toJson
import io.renbeza.client.domain.Amount
import io.renbeza.client.domain.Integrator
import io.renbeza.client.domain.LoyaltyId
import io.renbeza.client.domain.Scheme
import io.renbeza.client.domain.Transaction
import io.renbeza.client.domain.amountOf
import io.renbeza.client.meta.ShortLived
import io.renbeza.client.transaction.LoyaltyTransaction
import io.renbeza.client.transaction.PaymentTransaction
import io.renbeza.client.transaction.TransactionAction
import io.renbeza.client.transaction.TransactionRequestOptions
import io.renbeza.client.transaction.set
import java.lang.ref.WeakReference
import java.util.Locale

@Suppress(
    "UNUSED_VARIABLE",
    "UNUSED_PARAMETER",
    "LocalVariableName",
    "PrivatePropertyName",
    "ObjectPropertyName",
    "ObjectPropertyNaming",
    "NestedLambdaShadowedImplicitParameter",
    "SpellCheckingInspection",
    "ClassName",
    "ObjectLiteralToLambda",
    "UNCHECKED_CAST"
)
object RequestHandlingSamples {

    ///////////////////////////////////////////////////////
    // Transactions
    ///////////////////////////////////////////////////////

    /**
     * Sample of a payment initiated through the caller API. The app locale of the obtained request is logged and
     * replaced by the given [locale], or by a random locale supported by the Renbeza app.
     */
    fun appLocaleCallSample(client: Client, locale: Locale? = null) {
        // Use the logging function configured for this client
        val log = client.log
        // Obtain the default currency from the capabilities, falling back to "DKK"
        val currency = client.clientManager.capabilities.defaultCurrency("DKK")
        // Create an amount of 111 minor units (of the currency)
        val amount = amountOf(111L, currency)
        // Initiate payment transaction and provide a callback called when the result arrives.
        val request = PaymentTransaction.Caller.call(
            client.transactionManager,
            amount,
            null,
            null,
            null,
            null,
            false
        ) { transaction, failure ->
            // The payment was either processed or failed
            logPaymentResult(log, transaction, failure)
        }
        // A null request means no request id could be obtained, so nothing gets processed.
        if (request == null) {
            log.invoke(
                "Could not get request id for payment"
            )
        } else {
            log.invoke(
                "Got request id for payment: %s -> %s",
                request.id,
                request.action
            )
            // The request provides generic configuration options
            val options = request.options
            // An app locale can be configured, otherwise it will use the locale of the Renbeza app
            val requestAppLocale = options.appLocale
            // Acquire current POS locale
            val posLocale = Locale.getDefault()
            // An exact locale match is checked before a language-only match, so the same locale is
            // never logged as just the same language.
            when {
                // Check if POS and Renbeza locale match
                requestAppLocale == posLocale -> log.invoke(
                    "Renbeza app uses same locale as POS app: %s",
                    requestAppLocale
                )
                // Check if POS and Renbeza language match
                requestAppLocale?.language == posLocale.language -> log.invoke(
                    "Renbeza app uses same language as POS app: %s",
                    requestAppLocale
                )
                // POS and Renbeza locales do not match
                else -> log.invoke(
                    "Renbeza app uses different locale than POS app: %s != %s",
                    requestAppLocale ?: "?",
                    posLocale
                )
            }
            // Choose provided locale or choose a random locale supported by the Renbeza app
            val appLocale = locale
                ?: request.capabilities.supportedLocales.random()
            // Set the Renbeza app locale
            options.appLocale = appLocale
            // The locale has to be set before process(), or the request goes out without it.
            log.invoke("Request Renbeza app to use app locale: %s", appLocale)
            // Nothing happens to the payment until this call; the request is only obtained before
            // it.
            request.process()
        }
    }

    /**
     * Sample of a payment initiated through [io.renbeza.client.transaction.TransactionManager.requestFor]. The app
     * locale of the obtained request is logged and replaced by the given [locale], or by a random locale supported
     * by the Renbeza app.
     */
    fun appLocaleSample(client: Client, locale: Locale? = null) {
        // Use the logging function configured for this client
        val log = client.log
        // Prepare the callbacks for this payment transaction
        val payment = object : PaymentTransaction {

            override val amount = amountOf(100L, client.clientManager.capabilities.defaultCurrency("DKK"))

            override fun onSuccess(request: Request, result: Transaction) {
                // The payment is processed and successful
                log.invoke("Processed payment: %s -> %s", request, result)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // The payment is failed and unsuccessful
                log.invoke(
                    failure.asFailureException(request),
                    if (request == null)
                        "Could not process payment: %s"
                    else
                        "Could not process payment: $request -> %s", failure
                )
            }
        }
        // Kick off the payment request
        client.transactionManager.requestFor(payment) { request ->
            // Display the request id and set the app locale
            logAppLocaleRequest(log, payment, locale, request)
        }
    }

    /**
     * Sample of a payment that obtains processing updates by implementing [RequestHandler.onProcessing].
     * Returns true if the payment was initiated successfully.
     */
    fun paymentTransactionWithProcessingUpdatesSample(
        client: Client,
        amount: Amount,
        scheme: Scheme? = null
    ): Boolean {
        // Use the logging function configured for this client
        val log = client.log
        // Prepare the callbacks for this payment transaction
        val payment = object : PaymentTransaction, RequestHandler {

            override val amount = amount

            override val scheme = scheme

            override fun onProcessing(request: Request, update: String) {
                // The payment is being processed and the Renbeza app provided update.
                log.invoke(
                    "Renbeza processing update: %s -> %s ~%d ms ago",
                    request.state,
                    update,
                    request.sinceLastUpdate()
                )
            }

            override fun onSuccess(request: Request, result: Transaction) {
                // The payment is processed and successful. The processing updates will have been printed.
                log.invoke(
                    "Processed payment with scheme: %s -> %s: %s -> %s",
                    request,
                    result.scheme,
                    result.store,
                    result
                )
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // The payment is failed and unsuccessful
                log.invoke(
                    failure.asFailureException(request),
                    if (request == null)
                        "Could not get request id for payment: %s"
                    else
                        "Could not process payment: $request -> %s", failure
                )
            }
        }
        // Kick off the payment request
        return client.transactionManager.requestFor(payment) { request ->
            log.invoke(
                "Got request id for payment: %s -> %s",
                request.id,
                payment
            )
            // Request to be called with processing updates
            request.options.processingUpdates = true
            // The returned Boolean is what requestFor returns, which the doc above says is true
            // when the payment was started.
            request.process()
        }
    }

    /**
     * Helper function to display the result of a completed payment transaction.
     */
    private fun logPaymentResult(log: Logger, transaction: Transaction?, failure: Failure?) {
        // A failure may still come with a transaction, so it is logged too, or "no transaction"
        // when there is none.
        if (failure != null) {
            // Transaction failed
            log.invoke(
                failure.asFailureException(),
                "Could not process payment: %s",
                transaction ?: "no transaction"
            )
        } else {
            // Transaction succeeded
            log.invoke("Processed payment: %s", transaction)
        }
    }

    /**
     * Helper function to display the request id of a payment transaction and kick off processing.
     */
    private fun logActivityPaymentRequest(
        log: Logger,
        payment: Any,
        request: Request
    ) {
        log.invoke(
            "Got request id for payment: (%d, %s) -> %s",
            request.requestCode,
            request.id,
            payment
        )
        // The request does nothing until process() is called.
        request.process()
    }

    /**
     * Helper function to display and override the app locale of a request obtained in [appLocaleSample].
     */
    private fun logAppLocaleRequest(
        log: Logger,
        payment: Any,
        locale: Locale?,
        request: Request
    ) {
        log.invoke(
            "Got request id for payment: %s -> %s",
            request.id,
            payment
        )
        // The request provides generic configuration options
        val options = request.options
        // An app locale can be configured, otherwise it will use the locale of the Renbeza app
        val requestAppLocale = options.appLocale
        // Acquire current POS locale
        val posLocale = Locale.getDefault()
        // An exact locale match is checked before a language-only match, so the same locale is
        // never logged as just the same language.
        when {
            // Check if POS and Renbeza locale match
            requestAppLocale == posLocale -> log.invoke(
                "Renbeza app uses same locale as POS app: %s",
                requestAppLocale
            )
            // Check if POS and Renbeza language match
            requestAppLocale?.language == posLocale.language -> log.invoke(
                "Renbeza app uses same language as POS app: %s",
                requestAppLocale
            )
            // POS and Renbeza locales do not match
            else -> log.invoke(
                "Renbeza app uses different locale than POS app: %s != %s",
                requestAppLocale ?: "?",
                posLocale
            )
        }
        // Choose provided locale or choose a random locale supported by the Renbeza app
        val appLocale = locale
            ?: request.capabilities.supportedLocales.random()
        // Set the Renbeza app locale
        options.appLocale = appLocale
        // The locale has to be set before process(), or the request goes out without it.
        log.invoke("Request Renbeza app to use app locale: %s", appLocale)
        // Nothing happens to the payment until this call; the request is only obtained before it.
        request.process()
    }

    /**
     * Helper function to display and set the POS data of a request obtained in [posDataSample].
     */
    private fun logPosDataRequest(
        log: Logger,
        loyalty: Any,
        posData: PersistableBundle?,
        request: Request
    ) {
        log.invoke(
            "Got request id for loyalty payment: %s -> %s",
            request.id,
            loyalty
        )
        // The request provides generic configuration options
        val options = request.options
        // Use the given POS data or a new bundle
        val OLD_posData = posData ?: PersistableBundle()
        // Writes into the caller's bundle when one is given, so the caller sees the added key
        // afterwards.
        OLD_posData.putInt("pos-defined-key", 42)
        // Set before process() so the POS data goes along with the request; onAmount later reads
        // this same bundle back from the options.
        options.posData = OLD_posData
        log.invoke(
            "Initial pos data: %s -> %s",
            OLD_posData,
            options.toJson()
        )
        // The request does nothing until process() is called.
        request.process()
    }

    /**
     * Helper function to display the request id of a payment transaction and kick off processing.
     */
    private fun logActionRequest(
        log: Logger,
        loyalty: Boolean,
        action: TransactionAction,
        request: Request
    ) {
        log.invoke(
            "Got request id for %s: %s -> %s",
            if (loyalty) "loyalty payment" else "payment",
            request.id,
            action
        )
        log.invoke(
            "Request Renbeza app to use request options: %s",
            request.options
        )
        // The options are logged before process(), showing what the client options' request
        // handler set on them.
        request.process()
    }

    /**
     * Helper function to display the request id of a payment transaction and kick off processing. The function
     * displays the given request options.
     */
    private fun logActionRequestDetails(
        log: Logger,
        loyalty: Boolean,
        action: TransactionAction,
        request: Request
    ) {
        log.invoke(
            "Got request id for %s: %s -> %s",
            if (loyalty) "loyalty payment" else "payment",
            request.id,
            action
        )
        log.invoke(
            "Request Renbeza app to use request options: %s",
            request.options
        )
        // The options are logged before process(), showing what the client options' request
        // handler set on them.
        request.process()
    }

    ///////////////////////////////////////////////////////
    // Request Handlers
    ///////////////////////////////////////////////////////

    /**
     * Sample of two payments, where the first payment implements [RequestHandler] and kicks off the second payment
     * when its request is final. The client options provide a request handler that logs obtained and final requests.
     */
    fun actionImplementsRequestHandlerSample(
        context: Context,
        integrator: Integrator = ClientSamples.createIntegratorSample()
    ) {
        // Renbeza client options defines what Renbeza is and how it behaves
        val clientOptions = object : ClientOptions(context, integrator) {

            override val logOptions = LogOptions(3)

            override val requestHandler = object : RequestHandler {

                override fun onRequest(request: Request) {
                    // Acquire the logging function for the request
                    val log = request.log
                    // Log whenever a request is obtained
                    log.invoke(
                        "Request obtained: %s = %s -> %s",
                        request.requestCode ?: "no code",
                        request,
                        request.manager
                    )
                }

                override fun onFinal(
                    manager: Manager<*>,
                    requestCode: Long?,
                    request: Request?,
                    produced: Any?
                ) {
                    // Log whenever a request is final
                    manager.log.invoke(
                        "Request final: %s = %s -> %s",
                        requestCode ?: "no code",
                        request,
                        manager
                    )
                }
            }
        }
        // Acquire currency according to the capabilities of an existing client, the default is "DKK"
        val client = Renbeza.clientIfExists()
        // Read before clientWithOptionsOrNew, so only a client that already existed affects the
        // currency.
        val capabilities = client?.clientManager?.capabilities
        // Works on a null capabilities value, so "DKK" is used when no client exists yet.
        val currency = capabilities.defaultCurrency("DKK")
        // Create or acquire client as configured above
        val samplesClient = Renbeza.clientWithOptionsOrNew(clientOptions)
        // Acquire the logging function for the client
        val log = samplesClient.log
        // Prepare the callbacks for the second payment
        val secondPayment = object : PaymentTransaction {

            override val amount = amountOf(200L, currency)

            override fun onSuccess(request: Request, result: Transaction) {
                // The second payment is processed and successful
                log.invoke(
                    "Processed second payment: (%d, %s) -> %s",
                    request.requestCode,
                    request.id,
                    result
                )
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // The second payment is failed and unsuccessful
                log.invoke(
                    failure.asFailureException(request),
                    if (request == null)
                        "Could not get request id for second payment: %s"
                    else
                        "Could not process second payment: $request -> %s", failure
                )
            }
        }
        // Prepare the callbacks for the first payment
        val firstPayment = object : PaymentTransaction, RequestHandler {

            override val amount = amountOf(100L, currency)

            override fun onFinal(
                manager: Manager<*>,
                requestCode: Long?,
                request: Request?,
                produced: Any?
            ) {
                // Log whenever a first payment is final.
                manager.log.invoke(
                    "First payment final: (%d, %s)",
                    requestCode,
                    request
                )
                // Kick off the second payment request
                samplesClient.transactionManager.requestFor(secondPayment, 20L) { request ->
                    // Display the request id of the second payment
                    logSecondPaymentRequest(log, secondPayment, request)
                }
            }

            override fun onSuccess(request: Request, result: Transaction) {
                // The first payment is processed and successful
                log.invoke(
                    "Processed first payment: (%d, %s) -> %s",
                    request.requestCode,
                    request.id,
                    result
                )
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // The first payment is failed and unsuccessful
                log.invoke(
                    failure.asFailureException(request),
                    if (request == null)
                        "Could not get request id for first payment: %s"
                    else
                        "Could not process first payment: $request -> %s", failure
                )
            }
        }
        // Kick off the first payment request which will kick off the second payment in the final request handler
        samplesClient.transactionManager.requestFor(firstPayment, 10L) { request ->
            // Display the request id of the first payment
            logFirstPaymentRequest(log, firstPayment, request)
        }
    }

    /**
     * Helper function to display the request id of the first payment request obtained in the
     * [actionImplementsRequestHandlerSample] and kick off processing.
     */
    private fun logFirstPaymentRequest(
        log: Logger,
        firstPayment: Any,
        request: Request
    ) {
        log.invoke(
            "Got request id for first payment: (%d, %s) -> %s",
            request.requestCode,
            request.id,
            firstPayment
        )
        // The request does nothing until process() is called.
        request.process()
    }

    /**
     * Helper function to display the request id of the second payment request obtained in the
     * [actionImplementsRequestHandlerSample] and kick off processing.
     */
    private fun logSecondPaymentRequest(
        log: Logger,
        secondPayment: Any,
        request: Request
    ) {
        log.invoke(
            "Got request id for second payment: (%d, %s) -> %s",
            request.requestCode,
            request.id,
            secondPayment
        )
        // The request does nothing until process() is called.
        request.process()
    }

    /**
     * Sample of a payment whose client options hold the [activity] weakly. The request handler finishes the
     * activity as soon as an app-switch to the Renbeza app is imminent, and logs whether the app is resumed when
     * a request is final.
     */
    fun activityToResumeSample(
        activity: WeakReference<Activity>,
        resumedDeadline: Long? = null,
        requestCode: Long = 333,
        integrator: Integrator = ClientSamples.createIntegratorSample()
    ) {
        // Use application context instead of an activity context
        val context = activity.get()?.applicationContext
        // The client options define what Renbeza is and how it integrates with the client app
        val clientOptions = ActivityToResumeClientOptions(
            activity,
            resumedDeadline,
            integrator,
            context
        )
        // Create or acquire client as configured above
        val client = Renbeza.clientWithOptionsOrNew(clientOptions)
        // Acquire the logging function for the client
        val log = client.log
        // The payment reads the currency from this client's capabilities, so the client has to
        // exist before the payment is built.
        val payment = activityToResumePayment(client, log)
        // Kick off the payment request
        client.transactionManager.requestFor(payment, requestCode) { request ->
            // Display the request id of the payment
            logActivityPaymentRequest(log, payment, request)
        }
    }

    /**
     * Helper function to create the [PaymentTransaction] used by [activityToResumeSample].
     */
    private fun activityToResumePayment(client: Client, log: Logger): PaymentTransaction {
        return object : PaymentTransaction {

            override val amount = amountOf(
                100L,
                client.clientManager.capabilities.defaultCurrency("DKK")
            )

            override fun onSuccess(request: Request, result: Transaction) {
                // The payment is processed and successful
                log.invoke(
                    "Processed payment: %s -> %s",
                    request,
                    result
                )
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // The payment is failed and unsuccessful
                log.invoke(
                    failure.asFailureException(request),
                    if (request == null)
                        "Could not get request id for payment: %s"
                    else
                        "Could not process payment: $request -> %s", failure
                )
            }
        }
    }

    /**
     * Client Options holding the activity that must be finished when app-switching to the Renbeza app.
     */
    private class ActivityToResumeClientOptions(
        private val reference: WeakReference<Activity>,
        private val resumedDeadline: Long?,
        integrator: Integrator,
        context: Context?
    ) : ClientOptions(context, integrator) {

        /**
         * Safe-guard to always finish the activity when app-switching to the Renbeza app.
         */
        override val requestHandler = object : RequestHandler {

            override fun onRequest(request: Request) {
                // Acquire the logging function for the request
                val log = request.log
                // Log whenever a request is obtained
                log.invoke(
                    "Request obtained: %s = %s -> %s",
                    request.requestCode ?: "no code",
                    request,
                    request.manager
                )

                // Check if an app-switch to the Renbeza app is imminent
                if (request.mustRemainInBackground) {
                    // Acquire the activity, which may or may not be null
                    val activity = reference.get()
                    // Clear the reference, so the activity is only finished once
                    reference.clear()
                    // Null when the activity was already collected or cleared by an earlier
                    // request; nothing is finished then.
                    if (activity != null) {
                        // Forcefully finish the activity
                        request.log.invoke(
                            "App-switch imminent, forcefully finishing activity: %s",
                            activity
                        )
                        activity.finish()
                    }
                }
            }

            override fun onFinal(
                manager: Manager<*>,
                requestCode: Long?,
                request: Request?,
                produced: Any?
            ) {
                // Log whenever a request is final, including whether the app is resumed
                val resumed = if (manager.client.clientManager.resumed) " " else " not "

                manager.log.invoke(
                    "App is%sresumed on final request (deadline: %s): %s = %s -> %s: %s -> %s",
                    resumed,
                    resumedDeadline,
                    requestCode ?: "no code",
                    request,
                    request?.id?.let { requestId ->
                        manager.client.transactionManager.processed(requestId)
                    },
                    manager.client.clientManager.resumedActivity,
                    manager
                )
            }
        }
    }

    ///////////////////////////////////////////////////////
    // Request options
    ///////////////////////////////////////////////////////

    /**
     * Sample of a [PaymentTransaction] or a [LoyaltyTransaction] ([loyalty]) whose client options use a request
     * handler that sets the desired app locale, card holder locale and receipt on the requests.
     */
    fun clientOptionsUsesRequestHandlerSample(
        context: Context,
        loyalty: Boolean = true,
        locale: Locale? = null
    ) {
        // Renbeza client options defines what Renbeza is and how it behaves
        val clientOptions = object : ClientOptions(context, ClientSamples.createIntegratorSample()) {

            override val logOptions = LogOptions(3)

            // Request handler that only handles request options
            override val requestHandler = requestHandlerOf { request, options ->
                applyClientOptions(locale, request, options)
            }
        }
        // Create or acquire client as configured above
        val samplesClient = Renbeza.clientWithOptionsOrNew(clientOptions)
        // Acquire the logging function for the client
        val log = samplesClient.log
        // Both branches ask for 100 minor units in the default currency; the loyalty branch then
        // takes 10 off in onAmount.
        val action: TransactionAction = if (loyalty) {
            object : LoyaltyTransaction {

                override val amount = amountOf(
                    100L,
                    samplesClient.clientManager.capabilities.defaultCurrency("DKK")
                )

                override fun onAmount(
                    request: Request,
                    @ShortLived loyaltyId: LoyaltyId,
                    callback: Action.Callback<Amount>
                ) {
                    // Return a discounted amount
                    callback.invoke(request, amount.minus(10L))
                }

                override fun onSuccess(request: Request, result: Transaction) {
                    // The payment is processed and successful
                    log.invoke(
                        "Processed loyalty payment using primed options: %s -> %s: %s",
                        request.options,
                        request,
                        result
                    )
                }

                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    // The payment is failed and unsuccessful
                    log.invoke(
                        failure.asFailureException(request),
                        if (request == null)
                            "Could not get request id for loyalty payment: %s"
                        else
                            "Could not process loyalty payment: $request -> %s", failure
                    )
                }
            }
        } else {
            object : PaymentTransaction {

                override val amount = amountOf(
                    100L,
                    samplesClient.clientManager.capabilities.defaultCurrency("DKK")
                )

                override fun onSuccess(request: Request, result: Transaction) {
                    // The payment is processed and successful
                    log.invoke(
                        "Processed payment using primed options: %s -> %s: %s",
                        request.options,
                        request,
                        result
                    )
                }

                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    // The payment is failed and unsuccessful
                    log.invoke(
                        failure.asFailureException(request),
                        if (request == null)
                            "Could not get request id for payment: %s"
                        else
                            "Could not process payment: $request -> %s", failure
                    )
                }
            }
        }
        // Kick off the payment request
        samplesClient.transactionManager.requestFor(action) { request ->
            // Display the request id and options, then process
            logActionRequestDetails(log, loyalty, action, request)
        }
    }

    /**
     * Sample of a [PaymentTransaction] or a [LoyaltyTransaction] ([loyalty]) whose client options implement
     * [RequestHandler] and set the desired app locale, card holder locale and receipt on the requests.
     */
    fun clientOptionsImplementsRequestHandlerSample(
        context: Context,
        loyalty: Boolean = true,
        locale: Locale? = null
    ) {
        // Renbeza client options defines what Renbeza is and how it behaves
        val clientOptions = object : ClientOptions(
            context,
            ClientSamples.createIntegratorSample(),
            logOptions = LogOptions(3)
        ), RequestHandler {

            override fun onRequest(request: Request) {
                // Acquire the logging function for the request
                val log = request.log
                // Log whenever a request is obtained
                log.invoke(
                    "Request obtained: %s = %s",
                    request.requestCode ?: "no code",
                    request
                )
            }

            // This is where the client options set the app locale, card holder locale, receipt and
            // loyalty text, through applyClientOptions.
            override fun onRequestOptions(request: Request, options: RequestOptions) {
                applyClientOptions(locale, request, options)
            }

            override fun onFinal(
                manager: Manager<*>,
                requestCode: Long?,
                request: Request?,
                produced: Any?
            ) {
                // Log whenever a request is final
                manager.log.invoke(
                    "Request final: %s = %s",
                    requestCode ?: "no code",
                    request
                )
            }
        }
        // Create or acquire client as configured above
        val samplesClient = Renbeza.clientWithOptionsOrNew(clientOptions)
        // Acquire the logging function for the client
        val log = samplesClient.log
        // Both branches ask for 100 minor units in the default currency; the loyalty branch then
        // takes 10 off in onAmount.
        val action: TransactionAction = if (loyalty) {
            object : LoyaltyTransaction {

                override val amount = amountOf(
                    100L,
                    samplesClient.clientManager.capabilities.defaultCurrency("DKK")
                )

                override fun onAmount(
                    request: Request,
                    @ShortLived loyaltyId: LoyaltyId,
                    callback: Action.Callback<Amount>
                ) {
                    // Return a discounted amount
                    callback.invoke(request, amount.minus(10L))
                }

                override fun onSuccess(request: Request, result: Transaction) {
                    // The payment is processed and successful
                    log.invoke(
                        "Processed loyalty payment using primed options: %s -> %s: %s",
                        request.options,
                        request,
                        result
                    )
                }

                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    // The payment is failed and unsuccessful
                    log.invoke(
                        failure.asFailureException(request),
                        if (request == null)
                            "Could not get request id for loyalty payment: %s"
                        else
                            "Could not process loyalty payment: $request -> %s", failure
                    )
                }
            }
        } else {
            object : PaymentTransaction {

                override val amount = amountOf(
                    100L,
                    samplesClient.clientManager.capabilities.defaultCurrency("DKK")
                )

                override fun onSuccess(request: Request, result: Transaction) {
                    // The payment is processed and successful
                    log.invoke(
                        "Processed payment using primed options: %s -> %s: %s",
                        request.options,
                        request,
                        result
                    )
                }

                override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                    // The payment is failed and unsuccessful
                    log.invoke(
                        failure.asFailureException(request),
                        if (request == null)
                            "Could not get request id for payment: %s"
                        else
                            "Could not process payment: $request -> %s", failure
                    )
                }
            }
        }
        // Loyalty payments use request code 100, regular payments 200
        val requestCode = if (loyalty) 100L else 200L

        // Kick off the payment request
        samplesClient.transactionManager.requestFor(action, requestCode) { request ->
            // Display the request id and options, then process
            logActionRequest(log, loyalty, action, request)
        }
    }

    /**
     * Sample of a [LoyaltyTransaction] that sets POS data on its request, and updates the POS data with discount
     * information in the loyalty-amount callback.
     */
    fun posDataSample(client: Client, posData: PersistableBundle? = null) {
        // Use the logging function configured for this client
        val log = client.log
        // Prepare the callbacks for the loyalty payment
        val loyalty = object : LoyaltyTransaction {

            override val amount = amountOf(
                100L,
                client.clientManager.capabilities.defaultCurrency("DKK")
            )

            override fun onSuccess(request: Request, result: Transaction) {
                // The payment is processed and successful, and the POS data will be displayed by the callback
                log.invoke(
                    "Processed payment with pos data: %s: %s",
                    request,
                    result.toJson()
                )
            }

            override fun onAmount(
                request: Request,
                @ShortLived loyaltyId: LoyaltyId,
                callback: Action.Callback<Amount>
            ) {
                // The discounted amount to pay
                val discount = amountOf(
                    90L,
                    amount.currency
                )
                // With the 100 minor unit amount and a 90 discount this is 10 minor units, the
                // part the customer is spared.
                val amountDiscount = (amount - discount)
                // Acquire the POS data, which was set when the request was obtained, if present
                val options = request.options
                // Null unless posData was set when the request was obtained, so both puts and the
                // log below are skipped without it.
                val OLD_posData = options.posData
                // Add discount information to keys 'pos-discount' and 'pos-discount-value'
                OLD_posData?.putString("pos-discount", "Gave $amountDiscount discount")
                // Stores the 10 from the example above as a long under its own key, next to the
                // text version.
                OLD_posData?.putLong("pos-discount-value", amountDiscount.value)
                log.invoke(
                    "Updated pos data: %s -> %s",
                    OLD_posData,
                    options.toJson()
                )
                // Loyalty id callback returns the discounted amount
                callback.invoke(request, discount)
            }

            override fun onFailure(manager: Manager<*>, request: Request?, failure: Failure) {
                // The payment is failed and unsuccessful
                log.invoke(
                    failure.asFailureException(request),
                    if (request == null)
                        "Could not get request id for payment: %s"
                    else
                        "Could not process payment: $request -> %s", failure
                )
            }
        }
        // Kick off the payment request
        client.transactionManager.requestFor(loyalty) { request ->
            // Display the request id and set the POS data
            logPosDataRequest(log, loyalty, posData, request)
        }
    }

    ///////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////

    private fun applyClientOptions(
        locale: Locale?,
        request: Request,
        options: RequestOptions
    ) {
        val capabilities = request.capabilities
        val appLocales = capabilities.supportedLocales
        // A null locale is never in the supported list, so the default null argument always logs
        // this line yet still goes on to set null below.
        if (!appLocales.contains(locale)) {
            request.log.invoke(
                "Locale is not supported: %s != %s",
                locale,
                appLocales
            )
        }
        // Set the desired locale
        options.appLocale = locale
        // Check if the request is for a transaction
        if (options is TransactionRequestOptions) {
            // For transaction-only options, set the desired card holder locale
            options.cardHolderLocale = locale
            // Always print the payments locally for the card holder
            options.receipt = Tier.LOCAL
            // Check for transaction request that is a loyalty transaction
            val action = request.action
            // Only loyalty actions get the text under key 100; plain payments keep whatever text
            // options they already had.
            if (action is LoyaltyTransaction) {
                // Set a text for loyalty payments
                options[100] = textOf(
                    "Loyalty payment",
                    "Loyalty payment of @{amountFinal} (@{amount})"
                )
            }
        }
    }
}
