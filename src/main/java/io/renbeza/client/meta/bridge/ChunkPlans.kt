package io.renbeza.client.meta.bridge

import android.os.PersistableBundle
import io.renbeza.client.meta.bridge.chunks.ChunkPlan

/** The chunk plan as a bundle, null without a plan. */
fun ChunkPlan?.encode(protocol: Protocol): PersistableBundle? = this?.encode(protocol)
