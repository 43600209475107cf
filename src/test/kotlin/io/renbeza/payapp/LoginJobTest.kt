package io.renbeza.payapp

import io.renbeza.client.FailureUtil
import io.renbeza.client.Renbeza
import io.renbeza.client.config.ConfigFailures
import io.renbeza.client.config.LoginRenbeza
import io.renbeza.client.config.LoginRenbezaOnCredentials
import io.renbeza.client.domain.usernamePasswordOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The login job: the stand-in asks the POS for credentials with its key and logs in only on
 * credentials encrypted under that key; any other answer is asked for again, as invalid.
 */
@RunWith(RobolectricTestRunner::class)
class LoginJobTest {

    @After
    fun disposeClient() {
        Renbeza.disposeClient()
    }

    @Test
    fun loginTakesOnlyCredentialsEncryptedWithThePromptsKey() {
        val client = PayAppHost.connectedClient()
        // The credentials are given in plain form, yet the login succeeds.
        val plain = usernamePasswordOf(PayAppService.USERNAME.toCharArray(), PayAppService.PASSWORD.toCharArray())
        val (loggedIn, failure) = PayAppHost.call<Boolean> { LoginRenbeza.call(client.configManager, plain, it) }
        assertEquals("failure: $failure", true, loggedIn)

        // Credentials made with raw bytes and "other" are not under the prompt's key, so they must
        // be refused.
        val otherKey = usernamePasswordOf("ann".toCharArray(), byteArrayOf(1, 2, 3), "other")
        val (refused, invalid) = PayAppHost.call<Boolean> { LoginRenbeza.call(client.configManager, otherKey, it) }
        // Asked again as invalid, the handler of fixed credentials fails the prompt as invalid credentials.
        assertEquals(null, refused)
        assertTrue("failure: $invalid", FailureUtil.hasFailureCode(invalid, ConfigFailures.INVALID_CREDENTIALS))
    }

    @Test
    fun aWrongPasswordBringsTheCredentialsPromptAgain() {
        val client = PayAppHost.connectedClient()
        // States are recorded in the order the prompts came.
        val states = ArrayList<LoginRenbeza.State>()
        val onCredentials = LoginRenbezaOnCredentials { request, state, _, response ->
            states.add(state)
            // The first prompt gets a wrong password. The repeat, in INVALID_CREDENTIALS, gets the
            // right one.
            val password = if (state == LoginRenbeza.State.ENTER_CREDENTIALS) "wrong" else PayAppService.PASSWORD
            response(request, usernamePasswordOf(PayAppService.USERNAME.toCharArray(), password.toCharArray()))
        }
        val (loggedIn, failure) = PayAppHost.call<Boolean> { LoginRenbeza.call(client.configManager, onCredentials, it) }
        // Exactly two prompts: one wrong answer brings one repeat.
        assertEquals(listOf(LoginRenbeza.State.ENTER_CREDENTIALS, LoginRenbeza.State.INVALID_CREDENTIALS), states)
        assertEquals("failure: $failure", true, loggedIn)
    }
}
