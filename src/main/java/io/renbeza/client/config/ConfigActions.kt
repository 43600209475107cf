package io.renbeza.client.config
