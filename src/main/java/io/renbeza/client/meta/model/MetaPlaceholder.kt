package io.renbeza.client.meta.model

/** Empty placeholder class. */
class MetaPlaceholder
