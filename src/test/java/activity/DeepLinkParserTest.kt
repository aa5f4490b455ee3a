/*
 * Checks DeepLinkParser.parse against accepted and rejected link strings, and checks that
 * RouteTarget.toUri writes the custom-scheme form back.
 */
package activity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The deep-link entry (LumaQRouteEntryActivity) rests on these parse rules. */
class DeepLinkParserTest {
    @Test
    fun acceptsBothEntriesAndRejectsEveryOtherShape() {
        // Each accepted link must parse to a campaign RouteTarget with the expected id and the
        // expected RouteSource. A null result fails with the link in the message.
        fun ok(uri: String, id: String, source: RouteSource) {
            val r = DeepLinkParser.parse(uri) ?: throw AssertionError("rejected $uri")
            assertEquals(uri, RouteTarget("campaign", id), r.route)
            assertEquals(uri, source, r.source)
        }
        ok("lumaq://op/event/summer-2024", "summer-2024", RouteSource.CUSTOM_SCHEME)
        // Scheme and host are accepted in upper case, while an upper-case id such as ABC is
        // rejected below.
        ok("LUMAQ://OP/event/a_b", "a_b", RouteSource.CUSTOM_SCHEME)
        ok("https://link.app.example/op/event/x1", "x1", RouteSource.APP_LINK)
        // Percent escapes are decoded before the id is checked: %61 becomes a, giving abc.
        ok("lumaq://op/event/%61bc", "abc", RouteSource.CUSTOM_SCHEME)
        // Sixty-four characters is the longest accepted id, and sixty-five is in the rejected
        // list.
        ok("lumaq://op/event/" + "a".repeat(64), "a".repeat(64), RouteSource.CUSTOM_SCHEME)
        // Each of these must give null. The list covers surrounding spaces, missing or extra path
        // parts, other hosts or schemes, a query, fragment, port or user info, a leading dash or
        // underscore, escaped dots or slashes, and malformed or non-ASCII escapes.
        for (bad in listOf(
            "", " lumaq://op/event/a", "lumaq://op/event/a ",
            "lumaq://op/event/", "lumaq://op/event", "lumaq://op/event/a/b", "lumaq://op//event/a",
            "lumaq://other/event/a", "http://link.app.example/op/event/a", "https://evil.example/op/event/a",
            "https://link.app.example/event/a", "lumaq://op/op/event/a",
            "lumaq://op/event/a?x=1", "lumaq://op/event/a#f", "lumaq://op:80/event/a", "https://u@link.app.example/op/event/a",
            "lumaq://op/event/ABC", "lumaq://op/event/-a", "lumaq://op/event/_a", "lumaq://op/event/" + "a".repeat(65),
            "lumaq://op/event/%2E%2E", "lumaq://op/event/a%2Fb", "lumaq://op/event/a%5Cb", "lumaq://op/event/%4",
            "lumaq://op/event/%zz", "lumaq://op/event/%C3%A9", "not a uri",
        )) assertNull(bad, DeepLinkParser.parse(bad))
        // toUri writes the custom scheme, not the app-link host.
        assertEquals("lumaq://op/event/x1", RouteTarget("campaign", "x1").toUri())
    }
}
