package io.renbeza.client.transaction
