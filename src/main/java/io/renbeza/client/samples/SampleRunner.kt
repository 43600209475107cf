package io.renbeza.client.samples
