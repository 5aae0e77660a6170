/*
 * Tests ComponentAdapter in two roles and the KeySet it returns. Built with a number, it acts as a
 * collection parent index with field-index members that give fixed answers. Built on a SyncHost,
 * it resolves a target's coverage from the host's views and limbo entries. The helpers build keys
 * under "docs/" and read back last segments, so assertions see each set's sorted order.
 */
package sync

import app.fonts.provider.ComponentAdapter
import collection.KeySet
import model.EntryKey
import model.IndexPosition
import model.IndexSpec
import model.PathSegments
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IndexStoreAndCoverageTest {
    /**
     * Splitting on "/" gives one segment per part, so "rooms/abc/messages" has three.
     */
    private fun path(p: String) = PathSegments(p.split("/"))
    private fun key(p: String) = EntryKey(path("docs/$p"))
    /**
     * Each insert returns a new set, so the fold threads the growing set through and EMPTY_SET
     * itself stays empty.
     */
    private fun set(vararg ids: String) = ids.fold(EntryKey.EMPTY_SET) { s, id -> s.insert(key(id)) }
    private fun ids(s: KeySet) = s.iterator().asSequence().map { it.path.lastSegment() }.toList()

    @Test
    fun parentIndexFilesParentsByCollectionId() {
        val index = ComponentAdapter(7)
        index.start()
        // The repeated rooms/abc path is filed once, so "messages" ends with two parents.
        listOf("rooms/abc/messages", "rooms/xyz/messages", "rooms/abc/messages")
            .forEach { index.addToCollectionParentIndex(path(it)) }
        assertEquals(setOf(path("rooms/abc"), path("rooms/xyz")), index.getCollectionParents("messages").toSet())
        assertEquals(2, index.getCollectionParents("messages").size)
        assertEquals(emptyList<Any>(), index.getCollectionParents("users"))
        // The field-index members answer as written, whatever was added.
        val target = QueryTarget()
        index.addFieldIndex(IndexSpec())
        assertEquals(emptyList<Any>(), index.getFieldIndexes().toList())
        assertNull(index.getDocumentsMatching(target))
        assertEquals(1, index.indexTypeOf(target))
        assertSame(IndexPosition.NONE, index.minOffsetForTarget(target))
        assertSame(IndexPosition.NONE, index.minOffsetForGroup("messages"))
        assertNull(index.nextCollectionGroupToUpdate())
    }

    @Test
    fun coverageIsLimboKeyOrUnionOfTheTargetsViews() {
        val host = SyncHost()
        val state = host.currentState()
        val adapter = ComponentAdapter(host)
        val q = (1..4).map { SyncQuery(path("q$it")) }
        val views = listOf(set("b"), set("a", "c", "d"), set("d", "e"))
        views.forEachIndexed { i, v -> state.viewsByQuery[q[i]] = QueryViewEntry(SyncView(v)) }
        // q[3] has no view and adds nothing.
        state.queriesByTarget[1] = mutableListOf(q[0], q[1], q[2], q[3])
        state.queriesByTarget[2] = mutableListOf(q[0])
        state.limboByTarget[1] = LimboEntry(key("z"), false)
        state.limboByTarget[2] = LimboEntry(key("z"), true)

        // Target 1's views give b, then a c d, then d e; the union lists d once and sorts to a to
        // e, and its false-flag limbo entry adds no z.
        assertEquals(listOf("a", "b", "c", "d", "e"), ids(adapter.resolveCoverage(1)))
        // With the flag true, target 2 answers only its limbo key z, not q[0]'s b.
        assertEquals(listOf("z"), ids(adapter.resolveCoverage(2)))
        // Target 3 has no queries and no limbo entry, so its coverage is empty.
        assertEquals(0, adapter.resolveCoverage(3).backing.size())
        // The views' own sets are left as they were.
        assertEquals(listOf(1, 3, 2), views.map { it.backing.size() })
    }

    @Test
    fun keySetInsertReturnsNewSortedSet() {
        val one = EntryKey.EMPTY_SET.insert(key("m"))
        val two = one.insert(key("a"))
        assertEquals(0, EntryKey.EMPTY_SET.backing.size())
        assertEquals(listOf("m"), ids(one))
        assertEquals(listOf("a", "m"), ids(two))
        // Inserting m again leaves two entries, not three.
        assertEquals(listOf("a", "m"), ids(two.insert(key("m"))))
        // Paths sort segment by segment, so a/b comes before a-b though "/" sorts after "-".
        val paths = EntryKey.EMPTY_SET.insert(EntryKey(path("a-b"))).insert(EntryKey(path("a/b")))
        assertEquals(listOf("a/b", "a-b"), paths.iterator().asSequence().map { it.path.toString() }.toList())
    }
}
