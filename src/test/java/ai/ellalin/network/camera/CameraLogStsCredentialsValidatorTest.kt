/*
 * Checks the STS credential validator that gates the log upload. validate takes a credentials
 * response and a clock in milliseconds, then either returns the remaining lifetime in milliseconds
 * or throws IllegalArgumentException whose message names the check that failed. validateJsonShape
 * checks the raw JSON's keys and value types. Each case starts from the fully valid response built
 * by sts and changes one field, so a rejection can only come from that field.
 */
package ai.ellalin.network.camera

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.Instant

/** The log upload (SLS) only uses STS credentials that pass these checks. */
class CameraLogStsCredentialsValidatorTest {
    /**
     * The fixed expiration and its epoch milliseconds let each case set the clock just before, or
     * exactly at, expiry.
     */
    private val expiry = "2030-01-01T00:00:00Z"
    private val expiryMs = Instant.parse(expiry).toEpochMilli()

    /**
     * Builds a response that passes every check; the edit lambda runs last, so it overrides only
     * the fields a case names.
     */
    private fun sts(edit: CameraLogStsCredentialsResponse.() -> Unit = {}) = CameraLogStsCredentialsResponse().apply {
        accessKeyId = "STS.key"; accessKeySecret = "secret"; securityToken = "token"; expiration = expiry
        logEndpoint = "https://cn-hangzhou.log.aliyuncs.com"; project = "lumaq-app"; logstore = "events"
        edit()
    }

    /**
     * Validates with the clock one second before expiry, so the edited field is the only possible
     * cause of the throw, and compares the exception message to the expected code.
     */
    private fun rejected(message: String, edit: CameraLogStsCredentialsResponse.() -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java) {
            CameraLogStsCredentialsValidator.validate(sts(edit), expiryMs - 1000)
        }.message)

    @Test
    fun validatesCredentialsTargetExpiryAndShape() {
        // With no serverTime the result is expiration minus the given clock: expiryMs minus
        // (expiryMs - 1000) = 1000.
        assertEquals(1000L, CameraLogStsCredentialsValidator.validate(sts(), expiryMs - 1000))
        // A set serverTime is used instead of the passed clock: expiry minus serverTime gives
        // 120_000, even though the clock is 1 ms before expiry.
        assertEquals(120_000L, CameraLogStsCredentialsValidator.validate(sts { serverTime = expiryMs - 120_000 }, expiryMs - 1))
        // Upper-case scheme and host and a trailing slash still pass, as does a three-character
        // project with a hyphen; 5 ms remain.
        assertEquals(5L, CameraLogStsCredentialsValidator.validate(
            sts { logEndpoint = "HTTPS://AP-1.LOG-GLOBAL.ALIYUNCS.COM/"; project = "a-b" }, expiryMs - 5))

        // A bare key-id prefix, a different prefix, a blank token and a 4097-character secret each
        // fail as invalid credentials.
        rejected("invalid_sts_credentials") { accessKeyId = "STS." }
        rejected("invalid_sts_credentials") { accessKeyId = "AK.key" }
        rejected("invalid_sts_credentials") { securityToken = "   " }
        rejected("invalid_sts_credentials") { accessKeySecret = "x".repeat(4097) }
        // The endpoint must be https and the host alone: a longer host, a path, a query or user
        // info each fail the target check.
        rejected("invalid_sls_target") { logEndpoint = "http://cn-hangzhou.log.aliyuncs.com" }
        rejected("invalid_sls_target") { logEndpoint = "https://cn-hangzhou.log.aliyuncs.com.evil.example" }
        rejected("invalid_sls_target") { logEndpoint = "https://cn-hangzhou.log.aliyuncs.com/upload" }
        rejected("invalid_sls_target") { logEndpoint = "https://cn-hangzhou.log.aliyuncs.com?x=1" }
        rejected("invalid_sls_target") { logEndpoint = "https://u@cn-hangzhou.log.aliyuncs.com" }
        // A two-character project fails, and so does a logstore that starts with a hyphen or
        // contains upper case.
        rejected("invalid_sls_target") { project = "ab" }
        rejected("invalid_sls_target") { logstore = "-events" }
        rejected("invalid_sls_target") { logstore = "Events" }
        // An unparseable expiration has its own code, separate from the expired code.
        rejected("invalid_sts_expiration") { expiration = "tomorrow" }
        // This expiration is one second before expiry, which equals the clock, so zero ms remain
        // and that counts as expired; a serverTime equal to expiry also gives zero.
        rejected("expired_sts_credentials") { expiration = "2029-12-31T23:59:59Z" }
        rejected("expired_sts_credentials") { serverTime = expiryMs }
        // A null response fails with the credentials code.
        assertEquals("invalid_sts_credentials", assertThrows(IllegalArgumentException::class.java) {
            CameraLogStsCredentialsValidator.validate(null, 0)
        }.message)

        // Every expected key is present with its type; regionId may be null and the numeric fields
        // are JSON numbers.
        val full = """{"accessKeyId":"a","accessKeySecret":"b","securityToken":"c","expiration":"d","logEndpoint":"e",
            "project":"f","logstore":"g","regionId":null,"expiresAt":1,"expiresIn":2,"serverTime":3}"""
        CameraLogStsCredentialsValidator.validateJsonShape(JsonParser.parseString(full))
        // Each bad variant drops a required key, turns a number into a string, a string into a
        // number or null into an array, or uses an array as the root; all give the same shape
        // error, and the variant itself is the assertion message.
        for (bad in listOf(
            full.replace("\"logstore\":\"g\",", ""), full.replace("\"expiresAt\":1", "\"expiresAt\":\"1\""),
            full.replace("\"project\":\"f\"", "\"project\":5"), full.replace("\"regionId\":null", "\"regionId\":[]"), "[]",
        )) assertEquals(bad, "invalid_sts_response_shape", assertThrows(IllegalArgumentException::class.java) {
            CameraLogStsCredentialsValidator.validateJsonShape(JsonParser.parseString(bad))
        }.message)
    }
}
