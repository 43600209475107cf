package io.renbeza.client.domain

import io.renbeza.client.RenbezaTarget
import io.renbeza.client.RenbezaTargetApp

/**
 * The integrator of the point-of-sale app: its id, merchant and [secret] as registered at Renbeza,
 * the environment it runs in and the Renbeza [target] (and apps) it talks to.
 */
data class Integrator @JvmOverloads constructor(
    val id: String,
    val merchant: String,
    val secret: IntArray,
    val environment: IntegratorEnvironment,
    val target: RenbezaTarget,
    val targetApps: Collection<RenbezaTargetApp>? = null,
    val label: String? = null
) {

    /** Builds an [Integrator]; id, merchant, secret, environment and target are required. */
    class Builder {
        /**
         * All fields start null, and build() checks the required ones. A missing one throws an
         * IllegalStateException that names it.
         */
        private var id: String? = null
        private var merchant: String? = null
        /**
         * Data-class equals and hashCode compare this IntArray by identity. Two Integrators whose
         * secrets have equal contents but are separate arrays are therefore unequal.
         */
        private var secret: IntArray? = null
        private var environment: IntegratorEnvironment? = null
        private var target: RenbezaTarget? = null
        private var targetApps: Collection<RenbezaTargetApp>? = null
        private var label: String? = null

        fun id(id: String) = apply { this.id = id }
        fun merchant(merchant: String) = apply { this.merchant = merchant }
        /**
         * Stores the caller's array itself, so later changes to that array show in the built
         * Integrator.
         */
        fun secret(secret: IntArray) = apply { this.secret = secret }
        fun environment(environment: IntegratorEnvironment) = apply { this.environment = environment }
        fun target(target: RenbezaTarget) = apply { this.target = target }
        fun targetApps(targetApps: Collection<RenbezaTargetApp>?) = apply { this.targetApps = targetApps }
        fun label(label: String?) = apply { this.label = label }

        /**
         * The checks run in argument order, so when several fields are missing only the first is
         * reported; id comes before merchant.
         */
        fun build() = Integrator(
            id ?: throw IllegalStateException("id required"),
            merchant ?: throw IllegalStateException("merchant required"),
            secret ?: throw IllegalStateException("secret required"),
            environment ?: throw IllegalStateException("environment required"),
            target ?: throw IllegalStateException("target required"),
            targetApps,
            label)
    }
}
