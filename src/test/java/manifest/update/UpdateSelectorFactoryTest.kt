/*
 * Exercises the selection policy that UpdateSelectorFactory.create builds for runtime "1.0":
 * picking the newest update, judging whether one update supersedes another, weighing an embedded
 * update against a directive entry, and filtering a candidate list. Each fixture varies only
 * timestamp, runtime, channel metadata, type or group, so each assertion isolates one rule.
 */
package manifest.update

import directives.Directive
import entity.Update
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import types.UpdateType
import java.util.Date

class UpdateSelectorFactoryTest {
	private val selector = UpdateSelectorFactory.create("1.0")
	private val beta = JSONObject().put("channel", "beta")

	private fun update(time: Long, channel: String? = null, runtime: String = "1.0", type: UpdateType = UpdateType.DOWNLOADED) =
		Update(channel?.let { """{"Channel":"$it"}""" }, runtime, Date(time), "g", type)

	@Test
	fun selectsNewestUpdateForRuntimeVersionAndServerData() {
		val newestOtherRuntime = update(30, runtime = "2.0")
		val newestOtherChannel = update(20, channel = "prod")
		val match = update(10, channel = "beta")
		val updates = listOf(update(5), match, newestOtherChannel, newestOtherRuntime)
		// With the beta filter, the prod update at 20 is passed over and the runtime-2.0 update at
		// 30 never qualifies, so match at 10 wins.
		assertEquals(match, selector.selectUpdate(updates, beta))
		assertEquals(newestOtherChannel, selector.selectUpdate(updates, null))
		assertNull(selector.selectUpdate(listOf(newestOtherRuntime), null))
	}

	@Test
	fun policyComparesTimestampsAndServerData() {
		assertTrue(selector.isNewerApplicable(update(20), update(10), null))
		assertFalse(selector.isNewerApplicable(update(10), update(20), null))
		// True even though 10 is older, because the current update's prod channel fails the beta
		// filter.
		assertTrue(selector.isNewerApplicable(update(10), update(20, channel = "prod"), beta))
		assertFalse(selector.isNewerApplicable(null, update(10), null))

		val embedded = update(0, type = UpdateType.EMBEDDED)
		assertTrue(selector.isEmbeddedNewer(Directive.Entry(Date(30)), embedded, update(20), null))
		assertFalse(selector.isEmbeddedNewer(Directive.Entry(Date(20)), embedded, update(20), null))
		assertFalse(selector.isEmbeddedNewer(Directive.Entry(Date(30)), update(0, channel = "prod"), null, beta))
	}

	@Test
	fun filterLeavesOutNewestMatchingOlderUpdate() {
		val t1 = update(1, channel = "prod")
		val t2 = update(2, channel = "beta")
		val t3 = update(3, channel = "prod")
		val current = update(10, channel = "beta")
		val embedded = update(0, type = UpdateType.EMBEDDED)
		val otherGroup = update(1).copy(groupKey = "h")
		// Here current is the beta update at 10. t2 is the newest older beta update, so it is left
		// out, along with the embedded update, the other group and current itself.
		assertEquals(listOf(t1, t3), selector.filterCandidates(listOf(t1, t2, t3, embedded, otherGroup, current), current, beta))
		assertEquals(listOf(t1, t2), selector.filterCandidates(listOf(t1, t2, t3), current, null))
		assertEquals(emptyList<Update>(), selector.filterCandidates(listOf(t1), null, beta))
	}
}
