package io.renbeza.client.meta.bridge

/** The bridge to the payment app, as the connector sees it. */
typealias RemoteBridge = RequestInfo
