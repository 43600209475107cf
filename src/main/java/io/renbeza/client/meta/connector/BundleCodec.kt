/*
 * Encodes outgoing request headers as nested PersistableBundles and decodes the bundles that come
 * back describing the connected app, session capabilities, server time and request type.
 * Implementers supply only a client and an optional log. The client's clientManager and
 * clientOptions feed the header, and the log receives parse failures. buildRequestHeader writes
 * session, descriptor, client, time, activity and request sub-bundles under HeaderKeys entries of
 * one header. Every parse method returns null for a null or empty bundle, or when an error reaches
 * its outer catch. parseSessionConfig also fills defaults for missing sections and records each
 * default as a bit in a flags value.
 */
package io.renbeza.client.meta.connector

import android.os.PersistableBundle
import io.renbeza.client.ClientCompatibility
import io.renbeza.client.LocalisedTextIds
import io.renbeza.client.Privilege
import io.renbeza.client.Privileges
import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp
import io.renbeza.client.domain.Country
import io.renbeza.client.domain.Currencies
import io.renbeza.client.domain.Scheme
import io.renbeza.client.meta.dispatch.ActionDescriptor
import io.renbeza.client.meta.dispatch.ClientCapabilities as ClientCapabilitiesImpl
import io.renbeza.client.meta.dispatch.ClientDescriptor
import io.renbeza.client.meta.dispatch.ClientManagerImpl
import io.renbeza.client.meta.core.DefaultPrivileges
import io.renbeza.client.meta.dispatch.ManagedRequest
import io.renbeza.client.meta.dispatch.RequestOptionsImpl
import io.renbeza.client.meta.dispatch.RenbezaClient
import io.renbeza.client.meta.core.type
import io.renbeza.client.meta.info.ServerTime
import io.renbeza.client.meta.util.Version
import io.renbeza.client.meta.logging.Logger2
import io.renbeza.client.meta.message.MessageTypes
import io.renbeza.client.meta.message.RequestType
import io.renbeza.client.meta.message.keys.CollectionKeys
import io.renbeza.client.meta.message.keys.HeaderKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.ActivityKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.ClientKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.ConfigKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.DescriptorKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.RequestKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.SessionKeys
import io.renbeza.client.meta.message.keys.HeaderKeys.TimeKeys
import io.renbeza.client.meta.protocol.BundleException
import io.renbeza.client.meta.protocol.ListSource
import io.renbeza.client.meta.bridge.PartialList
import io.renbeza.client.meta.protocol.PartialMode
import io.renbeza.client.meta.bridge.Protocol
import io.renbeza.client.meta.bridge.RequestId
import io.renbeza.client.meta.protocol.bundleAt
import io.renbeza.client.meta.protocol.counterOf
import io.renbeza.client.meta.protocol.encode
import io.renbeza.client.meta.protocol.get
import io.renbeza.client.meta.protocol.getRequired
import io.renbeza.client.meta.protocol.getRequiredPair
import io.renbeza.client.meta.protocol.messageCode
import io.renbeza.client.meta.protocol.messageTypeOf
import io.renbeza.client.meta.protocol.put
import io.renbeza.client.meta.terminal.isRestricted
import io.renbeza.client.transaction.TippingVariant
import java.util.Currency
import java.util.Locale

/**
 * All behaviour lives in default methods, so an implementer only needs to provide client and log.
 */
internal interface BundleCodec {

    /**
     * Provides clientManager, which supplies descriptor, connection ids, environment, target and
     * action classes, and clientOptions, whose resumed setting gates the activity to resume.
     */
    val client: RenbezaClient

    /**
     * Optional logger. When it is null, parse failures go unlogged and parseSessionConfig switches
     * to FULL mode, where a single bad list entry aborts the whole parse.
     */
    val log: Logger2?

    private fun buildClientBundle(clientManager: ClientManagerImpl?, protocol: Protocol): PersistableBundle? {
        // With no client manager there is no client section, and buildRequestHeader passes this
        // null on to put for the CLIENT key.
        if (clientManager == null)
            return null
        val bundle = PersistableBundle()
        val integratorId = clientManager.connectionId()
        val merchantId = clientManager.connectionMerchant()
        // the ids of the texts this SDK lets the app set
        val acceptedIds = intArrayOf(LocalisedTextIds.TEXT_CONFIRM_AMOUNT_CHANGE_LOYALTY)
        val environment = clientManager.environment()
        val target = clientManager.currentTarget()
        val secret = clientManager.secretCopy()
        put(bundle, ClientKeys.INTEGRATOR_ID, integratorId)
        put(bundle, ClientKeys.MERCHANT, merchantId)
        put(bundle, ClientKeys.ACCEPTED_IDS, acceptedIds)
        // The environment is flattened into one string of its type and description joined by a
        // colon, e.g. a type of 2 with description "test" gives "2:test".
        put(bundle, ClientKeys.ENVIRONMENT, "${environment.type}:${environment.description}")
        put(bundle, ClientKeys.TARGET, target.toString())
        put(bundle, ClientKeys.SECRET, secret)
        return bundle
    }

    private fun buildDescriptorBundle(descriptor: ClientDescriptor?, protocol: Protocol): PersistableBundle? {
        // A null descriptor gives a null section, as in buildClientBundle.
        if (descriptor == null)
            return null
        val bundle = PersistableBundle()
        val versionCode = descriptor.versionCode.toString()
        // Non-release builds get an asterisk after the version code, so versionCode 42 yields "42"
        // for a release and "42*" otherwise.
        val versionLabel = if (descriptor.isRelease) versionCode else "$versionCode*"
        put(bundle, DescriptorKeys.VERSION_LABEL, versionLabel)
        put(bundle, DescriptorKeys.APP_ID, descriptor.appId)
        put(bundle, DescriptorKeys.APP_NAME, descriptor.appName)
        put(bundle, DescriptorKeys.APP_VERSION, descriptor.appVersion)
        put(bundle, DescriptorKeys.BUILD_CODE, descriptor.buildCode)
        put(bundle, DescriptorKeys.APP_NAME, descriptor.appName)
        put(bundle, DescriptorKeys.APP_VERSION, descriptor.appVersion)
        put(bundle, DescriptorKeys.PACKAGE_NAME, descriptor.packageName)
        put(bundle, DescriptorKeys.SIGNATURE, descriptor.signature)
        put(bundle, DescriptorKeys.BUILD_TIME, descriptor.buildTime)
        put(bundle, DescriptorKeys.SDK_NAME, descriptor.sdkName)
        put(bundle, DescriptorKeys.SDK_VERSION, descriptor.sdkVersion)
        // Version parts are written under separate keys. parseConnectedApp reads MAJOR, MINOR,
        // PATCH and BUILD back from the peer's bundle in the same split form.
        put(bundle, DescriptorKeys.MAJOR, descriptor.version.major)
        put(bundle, DescriptorKeys.MINOR, descriptor.version.minor)
        put(bundle, DescriptorKeys.PATCH, descriptor.version.patch)
        put(bundle, DescriptorKeys.BUILD, descriptor.version.build)
        return bundle
    }

    /**
     * Fills the given header in place and returns that same instance, so a caller may pre-seed it
     * with other entries. Each section key is written again on every call.
     */
    fun buildRequestHeader(sessionId: String?, clientRequestId: RequestId?, request: ManagedRequest?, options: RequestOptionsImpl?, requestType: RequestType, header: PersistableBundle, protocol: Protocol): PersistableBundle {
        val clientManager = client.clientManager
        var sessionBundle: PersistableBundle? = null
        // Without a session id, the SESSION entry is put as null rather than as an empty bundle.
        // Otherwise it carries the id and this process's pid.
        if (sessionId != null) {
            sessionBundle = PersistableBundle()
            put(sessionBundle, SessionKeys.SESSION_ID, sessionId)
            put(sessionBundle, SessionKeys.PID, android.os.Process.myPid())
        }
        put(header, HeaderKeys.SESSION, sessionBundle)

        // The descriptor and client sections are rebuilt from the client manager on each call, so
        // the header reflects the manager's state at build time.
        put(header, HeaderKeys.DESCRIPTOR, buildDescriptorBundle(clientManager.descriptor, protocol))

        val clientBundle = buildClientBundle(clientManager, protocol)
        put(header, HeaderKeys.CLIENT, clientBundle)

        // The activity to resume is dropped when resume is disabled in the client options.
        val activityToResume = options?.takeUnless { client.clientOptions.resumed == false }?.activityToResume
        // Stamped with local wall-clock milliseconds when the header is built, not when it is
        // sent.
        val timeBundle = PersistableBundle()
        put(timeBundle, TimeKeys.TIME, System.currentTimeMillis())
        put(header, HeaderKeys.TIME, timeBundle)

        // PACKAGE always names this app. The class name and activity package are null when there
        // is no activity to resume.
        val activityBundle = PersistableBundle()
        put(activityBundle, ActivityKeys.PACKAGE, clientManager.descriptor.appPackage)
        put(activityBundle, ActivityKeys.CLASS_NAME, activityToResume?.className)
        put(activityBundle, ActivityKeys.ACTIVITY_PACKAGE, activityToResume?.packageName)
        // The token is only sent alongside an activity to resume. If resume is disabled or there
        // is no activity, it is null.
        put(activityBundle, ActivityKeys.TOKEN, if (activityToResume == null || options == null) null else options.token)
        put(header, HeaderKeys.ACTIVITY, activityBundle)

        // FULL is replaced by the options' supportability only when the protocol is older than
        // fullCompatibility and the request id's message type is the compatibility type. Any other
        // combination keeps the requested value.
        var compatibility = options?.compatibility
        if (compatibility == ClientCompatibility.FULL && protocol < ProtocolVersions.fullCompatibility() && clientRequestId?.messageType == MessageTypes.compatibilityType())
            compatibility = options?.supportability

        val requestBundle = PersistableBundle()
        // withMode gives the request id carrying the chosen compatibility mode. If the id is null,
        // or withMode returns null, none of these request-id fields are written.
        clientRequestId?.withMode(BundleParsers.compatibilityMode(compatibility))?.let { clientRequestId ->
            put(requestBundle, RequestKeys.REQUEST_ID, clientRequestId.id)
            put(requestBundle, RequestKeys.MESSAGE_ID, clientRequestId.messageType?.let { messageCode(it) })
            put(requestBundle, RequestKeys.COUNTER, counterOf(clientRequestId))
            put(requestBundle, RequestKeys.STARTED, clientRequestId.startedAt)
            put(requestBundle, RequestKeys.FINISHED, clientRequestId.finishedAt)
            // The protocol field is the request id's version encoded against the current protocol.
            put(requestBundle, RequestKeys.PROTOCOL, clientRequestId.version.encode(protocol))
            put(requestBundle, RequestKeys.MERCHANT_ID, clientRequestId.merchantId)
            put(requestBundle, RequestKeys.STATE, clientRequestId.state)
            put(requestBundle, RequestKeys.KIND, clientRequestId.partialMode?.name)
        }
        // This STATE put comes after the one in the request-id block, so the request's state is
        // the one written last.
        put(requestBundle, RequestKeys.STATE, request?.state)
        put(requestBundle, RequestKeys.REQUEST_TYPE, requestType.toString())
        // Locales travel as BCP 47 language tags, so Danish in Denmark becomes "da-DK".
        put(requestBundle, RequestKeys.POS_LOCALE, options?.posLocale?.toLanguageTag())
        put(requestBundle, RequestKeys.APP_LOCALE, options?.appLocale?.toLanguageTag())
        // PROCESSING is true only when the request has info with a processing action. BACKGROUND
        // is false unless the request explicitly requires staying in the background.
        put(requestBundle, RequestKeys.PROCESSING, request?.info?.processingAction != null)
        put(requestBundle, RequestKeys.BACKGROUND, request?.mustRemainInBackground == true)
        put(requestBundle, RequestKeys.SWITCH_BACK_TIMEOUT, options?.switchBackTimeout)
        put(header, HeaderKeys.REQUEST, requestBundle)

        return header
    }

    /**
     * Convenience overload that starts from a fresh empty header bundle.
     */
    fun buildRequestHeader(sessionId: String?, clientRequestId: RequestId?, request: ManagedRequest?, options: RequestOptionsImpl?, requestType: RequestType, protocol: Protocol): PersistableBundle =
        buildRequestHeader(sessionId, clientRequestId, request, options, requestType, PersistableBundle(), protocol)

    /**
     * Rebuilds the peer app's descriptor. MAJOR, MINOR, PATCH, BUILD, SDK_NAME, SDK_VERSION,
     * APP_NAME and APP_VERSION are read through getRequired. A failure there, or a non-numeric
     * value given to toInt, lands in the catch below, and the method returns null.
     */
    fun parseConnectedApp(data: PersistableBundle?, protocol: Protocol, packageName: String?, targetApp: RenbezaTargetApp): ActionDescriptor? {
        val log = log
        if (data != null && !data.isEmpty) {
            try {
                // PATCH is passed as read, while MAJOR, MINOR and BUILD are converted with toInt.
                val version = Version(
                    getRequired(data, DescriptorKeys.MAJOR, protocol).toInt(),
                    getRequired(data, DescriptorKeys.MINOR, protocol).toInt(),
                    getRequired(data, DescriptorKeys.PATCH, protocol),
                    getRequired(data, DescriptorKeys.BUILD, protocol).toInt()
                )
                // app stays null unless the peer reports a recognised target different from the
                // expected one. In that case it becomes a copy with the peer's target and the same
                // name and variant.
                var app: RenbezaTargetApp? = null
                get(data, DescriptorKeys.TARGET)?.let { targetValue ->
                    val target = when {
                        "PRODUCTION".equals(targetValue, ignoreCase = true) -> RenbezaTarget.PRODUCTION
                        "SANDBOX".equals(targetValue, ignoreCase = true) -> RenbezaTarget.SANDBOX
                        "ANY".equals(targetValue, ignoreCase = true) -> RenbezaTarget.ANY
                        else -> null
                    }
                    // Target names match case-insensitively. An unrecognised value such as
                    // "STAGING" maps to null and leaves the expected targetApp in place.
                    if (target != null && target != targetApp.target) {
                        app = RenbezaTargetApp(targetApp.name, target, targetApp.variant)
                    }
                }
                // The override is logged at level 4, as "resolved", when the peer's target
                // compares above the expected one. Otherwise it is logged at level 6 as a
                // mismatch. The message is built lazily inside the lambda.
                app?.let { connected ->
                    val resolved = connected.target > targetApp.target
                    if (log != null) {
                        log.log(if (resolved) 4 else 6) {
                            log.format(
                                "Actual target for connected Renbeza app %s: %s -> %s",
                                if (resolved) "resolved" else "mismatch, integrator uses incorrect target (app)",
                                targetApp,
                                connected
                            )
                        }
                    }
                }
                // BUILD_TIME, ACQUIRER and APP_ID are optional and may be null in the result.
                val buildTime = get(data, DescriptorKeys.BUILD_TIME)
                val acquirer = get(data, DescriptorKeys.ACQUIRER)
                val sdkName = getRequired(data, DescriptorKeys.SDK_NAME, protocol)
                val sdkVersion = getRequired(data, DescriptorKeys.SDK_VERSION, protocol)
                val build = getRequired(data, DescriptorKeys.BUILD, protocol).toInt()
                val appName = getRequired(data, DescriptorKeys.APP_NAME, protocol)
                val appVersion = getRequired(data, DescriptorKeys.APP_VERSION, protocol)
                val appId = get(data, DescriptorKeys.APP_ID)
                // Falls back to the caller's targetApp when no target override was made.
                return ActionDescriptor(version, acquirer, sdkName, sdkVersion, build, buildTime, packageName, appId, appName, appVersion, app ?: targetApp)
            } catch (t: Throwable) {
                // Any failure is logged at level 6 with the raw bundle and the throwable, then
                // control falls through to return null.
                log?.write(
                    6, t,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    data, t
                )
            }
        }
        return null
    }

    /**
     * A null or empty bundle returns null unless mixed is set. With mixed, parsing continues on an
     * empty bundle, so every section takes its default and sets its flag bits.
     */
    fun parseSessionConfig(data: PersistableBundle?, id: String, descriptor: ActionDescriptor, mixed: Boolean, protocol: Protocol): ClientCapabilitiesImpl? {
        val bundle: PersistableBundle
        if (data == null || data.isEmpty) {
            if (mixed) {
                bundle = PersistableBundle()
            } else {
                return null
            }
        } else {
            bundle = data
        }
        // Any exception not handled per entry, including the BundleException thrown in FULL mode,
        // makes the whole method return null.
        return try {
            val log = log
            // without a log, any unreadable entry fails the whole parse
            val partialMode = if (log == null) PartialMode.FULL else PartialMode.PARTIAL
            // privileged, locked and partnerId are optional and passed through to the capabilities
            // as read.
            val privileged = get(bundle, ConfigKeys.PRIVILEGED)
            val locked = get(bundle, ConfigKeys.LOCKED)
            val partnerId = get(bundle, ConfigKeys.PARTNER_ID)

            // Each entry is decoded as a Privilege. Entries that decode to null are dropped
            // without counting as errors. Entries that throw either abort the parse in FULL mode,
            // or are counted and logged at level 5 in PARTIAL mode.
            val privileges: List<Privilege>? = get(bundle, ConfigKeys.PRIVILEGES)?.let { array ->
                var error = 0
                val parsed = ArrayList<Privilege>(array.size)
                for (i in array.indices) {
                    try {
                        ClientCodec.decode(array[i] as String, Privilege::class.java)?.let { parsed.add(it) }
                    } catch (t: Throwable) {
                        if (partialMode == PartialMode.FULL) {
                            // The path names the failing index, e.g. "a[3]" for the fourth entry.
                            throw BundleException(protocol, path = "a[$i]", cause = t)
                        }
                        ++error
                        log?.write(
                            5, t,
                            "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                            array, i, t
                        )
                    }
                }
                // One summary error with the failure count and the array size is logged after the
                // loop.
                if (log != null && error > 0) {
                    log.error {
                        log.format(
                            "__bc34042c0c611ec4eb7ce33478d3748dcf66d61c46ce6edc02aed2fca2f40a67f4be456aa8c2cf067073c609ef502386__%d__f221112cc6cd2a0942615ce84c754508__%d",
                            error, array.size
                        )
                    }
                }
                // An array whose entries all fail or decode to null is treated the same as a
                // missing array.
                parsed.ifEmpty { null }
            }

            // bit flags describing defaulted values and terminal state
            var flags: Int
            var privilegeList: List<Privilege>
            // With no privileges, a privileged client gets an empty list. Any other client gets
            // the protocol's default list, and bit 1 marks that default.
            if (privileges == null) {
                if (privileged == true) {
                    privilegeList = emptyList()
                    flags = 0
                } else {
                    privilegeList = DefaultPrivileges.forProtocol(protocol)
                    flags = 1
                }
            } else {
                privilegeList = privileges
                flags = 0
            }
            // Only explicit lists qualify: flags 0 with privileged not true means the privileges
            // came from the bundle. On protocols before loginPrivilege, such a list containing
            // CONFIG also gets LOGIN appended.
            if (flags == 0 && protocol < ProtocolVersions.loginPrivilege() && privileged != true && privilegeList.contains(Privileges.CONFIG)) {
                privilegeList = privilegeList + Privileges.LOGIN
            }

            val schemeBundle = get(bundle, ConfigKeys.CONFIG)
            var schemes: List<Scheme>? = null
            if (schemeBundle != null) {
                // "s" holds an explicit element count, else every entry is an element
                val count = get(schemeBundle, "s", Int::class.java) ?: schemeBundle.size()
                val total = get(schemeBundle, CollectionKeys.Stats.TOTAL)
                // Stats are read only when TOTAL is present. In that case the result becomes a
                // PartialList carrying this metadata.
                val info = if (total == null) {
                    null
                } else {
                    val received = get(schemeBundle, CollectionKeys.Stats.COUNT) ?: 0
                    val limit = get(schemeBundle, CollectionKeys.Stats.LIMIT)
                    // COMPLETE defaults to whether the received count reached the limit. COUNT 50
                    // with LIMIT 50 is complete, a missing COUNT counts as 0, and a missing LIMIT
                    // means incomplete.
                    val complete = get(schemeBundle, CollectionKeys.Stats.COMPLETE) ?: (limit != null && received >= limit)
                    val truncated = get(schemeBundle, CollectionKeys.Stats.TRUNCATED) ?: false
                    val valid = get(schemeBundle, CollectionKeys.Stats.VALID) ?: true
                    // An out-of-range SOURCE index throws, and that is turned into a null source
                    // rather than failing the parse.
                    val source = get(schemeBundle, CollectionKeys.Stats.SOURCE)?.let {
                        try {
                            ListSource.values()[it]
                        } catch (e: Exception) {
                            null
                        }
                    }
                    PartialList.Info(total, received, limit, truncated, complete, source, valid)
                }
                var error = 0
                val parsed = ArrayList<Scheme>(count)
                for (i in 0 until count) {
                    try {
                        // bundleAt fetches element i. A scheme that parses to null is skipped, and
                        // a throwing one is handled according to partialMode.
                        BundleParsers.parseScheme(bundleAt(schemeBundle, i), protocol, this.log)?.let { parsed.add(it) }
                    } catch (t: Throwable) {
                        if (partialMode == PartialMode.FULL) {
                            throw BundleException(protocol, schemeBundle, "[$i]", t)
                        }
                        ++error
                        log?.write(
                            5, t,
                            "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                            schemeBundle, i, t
                        )
                    }
                }
                // Without stats, an empty result becomes null. With stats, the list is kept even
                // when empty, and the error count is recorded in its info.
                schemes = if (info == null) {
                    parsed.ifEmpty { null }
                } else {
                    info.recordErrors(error)
                    PartialList(parsed, info)
                }
                if (log != null && error > 0) {
                    log.error {
                        log.format(
                            "__bc34042c0c611ec4eb7ce33478d3748de8211ed98095282383fe91fb3459cddb6743e11c19235cab2c111f688ed27569__%d__f221112cc6cd2a0942615ce84c754508__%s",
                            error, info ?: count
                        )
                    }
                }
            }

            // Bit 0x10 marks missing schemes. A stats-bearing PartialList is never null, so it
            // never sets this bit, even when empty.
            val schemeList: List<Scheme> = schemes ?: run {
                flags = flags or 0x10
                emptyList()
            }
            // The selected scheme is the first listed scheme whose id equals SCHEME_ID. No id, or
            // no match, leaves it null.
            val scheme = get(bundle, ConfigKeys.SCHEME_ID)?.let { schemeId ->
                schemeList.firstOrNull { it.id == schemeId }
            }
            val terminal = BundleParsers.parseTerminal(get(bundle, ConfigKeys.TERMINAL), protocol, this.log)
            // Bit 0x100 marks a parsed terminal that isRestricted reports as restricted.
            if (terminal != null && isRestricted(terminal)) {
                flags = flags or 0x100
            }

            val locales: List<Locale>? = get(bundle, ConfigKeys.LOCALES)?.let { array ->
                var error = 0
                val parsed = ArrayList<Locale>(array.size)
                for (i in array.indices) {
                    try {
                        val tag = array[i] as String
                        val locale = try {
                            // Tags without a country are discarded, so "da" is dropped while
                            // "da-DK" is kept.
                            Locale.forLanguageTag(tag).takeUnless { it.country.isNullOrBlank() }
                        } catch (e: Exception) {
                            null
                        }
                        locale?.let { parsed.add(it) }
                    } catch (t: Throwable) {
                        if (partialMode == PartialMode.FULL) {
                            throw BundleException(protocol, path = "a[$i]", cause = t)
                        }
                        ++error
                        log?.write(
                            5, t,
                            "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                            array, i, t
                        )
                    }
                }
                if (log != null && error > 0) {
                    log.error {
                        log.format(
                            "__bc34042c0c611ec4eb7ce33478d3748dcf66d61c46ce6edc02aed2fca2f40a67f4be456aa8c2cf067073c609ef502386__%d__f221112cc6cd2a0942615ce84c754508__%d",
                            error, array.size
                        )
                    }
                }
                parsed.ifEmpty { null }
            }
            // Bit 8 marks defaulted locales, which fall back to the Denmark and United States
            // locales in that order.
            val localeList: List<Locale> = locales ?: run {
                flags = flags or 8
                listOf(Country.Denmark.locale(), Country.UnitedStatesOfAmerica.locale())
            }
            // When localeFor yields a terminal locale, it is appended after localeList at
            // construction, even if the list already holds it.
            val terminalLocale = BundleParsers.localeFor(terminal, localeList)

            val currencies: List<Currency>? = get(bundle, ConfigKeys.CURRENCIES)?.let { array ->
                var error = 0
                val parsed = ArrayList<Currency>(array.size)
                for (i in array.indices) {
                    try {
                        // Entries for which Currencies.get returns null are skipped without
                        // counting as errors.
                        Currencies.get(array[i] as String)?.let { parsed.add(it) }
                    } catch (t: Throwable) {
                        if (partialMode == PartialMode.FULL) {
                            throw BundleException(protocol, path = "a[$i]", cause = t)
                        }
                        ++error
                        log?.write(
                            5, t,
                            "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                            array, i, t
                        )
                    }
                }
                if (log != null && error > 0) {
                    log.error {
                        log.format(
                            "__bc34042c0c611ec4eb7ce33478d3748dcf66d61c46ce6edc02aed2fca2f40a67f4be456aa8c2cf067073c609ef502386__%d__f221112cc6cd2a0942615ce84c754508__%d",
                            error, array.size
                        )
                    }
                }
                parsed.ifEmpty { null }
            }
            // Bit 4 marks defaulted currencies: Denmark's currency, then EUR. The list is a var
            // because the terminal's currency may be appended later.
            var currencyList: List<Currency> = currencies ?: run {
                flags = flags or 4
                listOf(Country.Denmark.currency(), Currencies.of("EUR"))
            }
            // Read here, but merged into currencyList only after merchant parsing, just before
            // features are parsed.
            val terminalCurrency = terminal?.store?.country?.currency()

            val tippingVariants: List<TippingVariant>? = get(bundle, ConfigKeys.TIPPING)?.let { array ->
                var error = 0
                val parsed = ArrayList<TippingVariant>(array.size)
                for (i in array.indices) {
                    try {
                        ClientCodec.decode(array[i] as String, TippingVariant::class.java)?.let { parsed.add(it) }
                    } catch (t: Throwable) {
                        if (partialMode == PartialMode.FULL) {
                            throw BundleException(protocol, path = "a[$i]", cause = t)
                        }
                        ++error
                        log?.write(
                            5, t,
                            "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__25bbf738d27a24bfe921d9858905d923__%d__9324f0986411cc70db9762d1e8dc6a3f__%s",
                            array, i, t
                        )
                    }
                }
                if (log != null && error > 0) {
                    log.error {
                        log.format(
                            "__bc34042c0c611ec4eb7ce33478d3748dcf66d61c46ce6edc02aed2fca2f40a67f4be456aa8c2cf067073c609ef502386__%d__f221112cc6cd2a0942615ce84c754508__%d",
                            error, array.size
                        )
                    }
                }
                parsed.ifEmpty { null }
            }
            // Missing tipping always gives an empty list. Bit 0x20 is set only from the
            // capabilityDefaults protocol onwards.
            val tipping: List<TippingVariant> = tippingVariants ?: run {
                if (protocol >= ProtocolVersions.capabilityDefaults()) {
                    flags = flags or 0x20
                }
                emptyList()
            }

            // When ids are missing, newer protocols set bit 0x40 and get an empty set. Older
            // protocols build a set by version, e.g. one at or past both extendedIds and
            // loginPrivilege yields {100, 110, 200}.
            val acceptedIds: Set<Int> = get(bundle, ConfigKeys.ACCEPTED_IDS)?.toSet() ?: run {
                if (protocol >= ProtocolVersions.capabilityDefaults()) {
                    flags = flags or 0x40
                }
                LinkedHashSet<Int>().apply {
                    if (protocol < ProtocolVersions.capabilityDefaults()) {
                        add(100)
                        if (protocol >= ProtocolVersions.extendedIds()) {
                            add(110)
                        }
                        if (protocol >= ProtocolVersions.loginPrivilege()) {
                            add(200)
                        }
                    }
                }
            }

            val compatibilityBundle = get(bundle, ConfigKeys.COMPATIBILITY)
            val keys = compatibilityBundle?.keySet()
            // Bit 0x80 marks missing compatibility settings, on capabilityDefaults protocols only.
            val compatibilities = if (compatibilityBundle == null || keys == null) {
                if (protocol >= ProtocolVersions.capabilityDefaults()) {
                    flags = flags or 0x80
                }
                emptyMap()
            } else {
                // Each key is read as a message type. It is kept only if the client manager knows
                // an action class for it and its value names a ClientCompatibility constant after
                // uppercasing, so "full" maps to FULL. An unknown value makes valueOf throw, and
                // the key is dropped.
                keys.mapNotNull { key ->
                    val type = client.clientManager.actionClass(messageTypeOf(key))
                    val compatibility = if (type != null) {
                        try {
                            compatibilityBundle.getString(key)?.let { ClientCompatibility.valueOf(it.uppercase(Locale.ROOT)) }
                        } catch (t: Throwable) {
                            null
                        }
                    } else {
                        null
                    }
                    if (type != null && compatibility != null) type to compatibility else null
                }.toMap()
            }

            val paymentServiceProvider = BundleParsers.parseMerchant(get(bundle, ConfigKeys.MERCHANT), protocol, this.log)
            // The terminal store's currency is added at the end if it is absent, so parseFeatures
            // sees every currency the terminal can use.
            if (terminalCurrency != null && !currencyList.contains(terminalCurrency)) {
                currencyList = currencyList + terminalCurrency
            }
            // parseFeatures returns a pair: the first part becomes the features argument, and the
            // second part's bits are OR-ed into flags at construction.
            val features = BundleParsers.parseFeatures(bundle, protocol, terminal, currencyList, this.log)
            // Privileges are deduplicated and sorted by their string form. The flags combine the
            // bits set above with the bits returned by parseFeatures.
            ClientCapabilitiesImpl(
                client,
                id,
                partnerId,
                protocol,
                descriptor,
                privileged,
                locked,
                features?.first,
                paymentServiceProvider,
                flags or (features?.second?.toInt() ?: 0),
                privilegeList.toSortedSet(Comparator<Privilege> { first, second -> first.toString().compareTo(second.toString()) }),
                scheme,
                schemeList,
                if (terminalLocale == null) localeList else localeList + terminalLocale,
                tipping,
                acceptedIds,
                compatibilities
            )
        } catch (t: Throwable) {
            // Any failure past the initial checks yields null, with nothing logged at this level.
            null
        }
    }

    /**
     * From the serverTimeZone protocol onwards, zone and offset are optional (defaulting to "N/A"
     * and 0) and only TIME is required. Older protocols carry the zone string under the OFFSET
     * key, paired with TIME.
     */
    fun parseServerTime(data: PersistableBundle?, protocol: Protocol): ServerTime? {
        val log = log
        if (data != null && !data.isEmpty) {
            try {
                if (protocol >= ProtocolVersions.serverTimeZone()) {
                    val zone = get(data, TimeKeys.ZONE) ?: "N/A"
                    // An offset that is not a Long is treated as 0 through the safe cast.
                    val offset = get(data, TimeKeys.OFFSET) as? Long ?: 0L
                    val time = getRequired(data, TimeKeys.TIME, protocol).toLong()
                    return ServerTime(zone, offset, time)
                } else {
                    val (zone, time) = getRequiredPair(data, TimeKeys.OFFSET, TimeKeys.TIME, protocol)
                    // The first element of the pair must be a String, otherwise the cast throws
                    // and the method returns null after logging.
                    return ServerTime(zone as String, time.toLong())
                }
            } catch (t: Throwable) {
                log?.write(
                    6, t,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    data, t
                )
            }
        }
        return null
    }

    /**
     * Returns null for an empty bundle or a missing REQUEST_TYPE. A value that is not the exact
     * name of a RequestType constant makes valueOf throw, which is logged at level 6 and also
     * yields null.
     */
    fun parseRequestType(data: PersistableBundle?, protocol: Protocol): RequestType? {
        val log = log
        if (data != null && !data.isEmpty) {
            try {
                return get(data, RequestKeys.REQUEST_TYPE)?.let { RequestType.valueOf(it) }
            } catch (t: Throwable) {
                log?.write(
                    6, t,
                    "__bc34042c0c611ec4eb7ce33478d3748d270879f3d071d417035c94435f13bf60__%s__1b98ce22e8b882a24b047a8c7358d911__%s",
                    data, t
                )
            }
        }
        return null
    }
}
