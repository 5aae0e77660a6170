/*
 * Robolectric tests that feed Matroska-style elements, by numeric id, straight into an MkvReader
 * through a ComponentAdapter, then check the resulting tracks, samples and seek maps. Integer
 * values go through setElementValue, byte payloads through readElement over an ExtractorSource on
 * a fixed array, and container starts through handleSegmentElement. Each sample written to a
 * track's output is read back as a size, a time in microseconds and flags. The reader keeps state
 * across calls, such as the current track, the block state and the segment offsets, so call order
 * in each test matters.
 */
package mkv

import app.fonts.provider.ComponentAdapter
import extractor.CueSeekMap
import extractor.ExtractorOutput
import extractor.ExtractorSource
import extractor.UnseekableMap
import java.io.ByteArrayInputStream
import media.ParseError
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MkvElementsTest {
    /**
     * Built with true, reaching 524531317 with a cues position known defers the seek map until the
     * cues end; the reader built with false in cuesSeekEntriesAndSeekMap sends an unseekable map
     * there instead.
     */
    private val reader = MkvReader(ExtractorOutput(), true)
    private val adapter = ComponentAdapter(reader)

    /**
     * Each Int becomes one byte, so 0xFF is passed as the raw byte -1.
     */
    private fun src(vararg b: Int) = ExtractorSource(ByteArrayInputStream(ByteArray(b.size) { b[it].toByte() }))

    /** A TrackEntry (number, type, default duration, codec private, codec id), ended as the EBML reading would. */
    private fun track(type: Int, number: Int = 1, durationNs: Long = 20_000_000, codec: String = "V_VP9"): MkvTrack {
        // Opens the track entry; the values that follow land on reader.currentTrack.
        adapter.handleSegmentElement(174, 0, 0)
        // The codec id is written with a trailing zero byte, one byte longer than the string, and
        // reads back as "V_VP9" without it.
        adapter.readElement(134, codec.length + 1, src(*codec.map { it.code }.toIntArray(), 0))
        adapter.setElementValue(215, number.toLong())
        adapter.setElementValue(131, type.toLong())
        adapter.setElementValue(2352003, durationNs)
        adapter.readElement(25506, 2, src(9, 8))
        // Captured before endTrackEntry, which registers the track under its number.
        val t = reader.currentTrack
        reader.endTrackEntry(174)
        return t
    }

    /** A block element: track number bytes, timecode, flags, lacing header, payload 1..n. */
    private fun block(id: Int, head: IntArray, payload: Int) {
        // Payload bytes count up from 1, so a sample's data shows which bytes it took.
        val bytes = head + IntArray(payload) { it + 1 }
        adapter.readElement(id, bytes.size, src(*bytes))
    }

    private fun samples(t: MkvTrack) = (0 until t.output.sizes.size()).map {
        listOf(t.output.sizes.get(it), t.output.timesUs.get(it), t.output.flags.get(it))
    }

    @Test
    fun simpleBlockBecomesSampleOfRegisteredTrack() {
        // The value under 2807729 scales timecodes: cluster 10 plus block 100 gives 110 × 500,000
        // / 1,000 = 55,000 µs.
        adapter.setElementValue(2807729, 500_000)
        val t = track(1)
        assertArrayEquals(byteArrayOf(9, 8), t.codecPrivate)
        assertEquals(t, reader.tracks.get(1))
        adapter.setElementValue(231, 10)
        block(163, intArrayOf(0x81, 0, 100, 0x80), 3)
        assertEquals(listOf(listOf(3L, 55_000L, 1L)), samples(t))
        assertArrayEquals(byteArrayOf(1, 2, 3), t.output.data)
        // The block state is back at 0 once a simple block is written.
        assertEquals(0, reader.blockState)
        // Negative block timecode, no keyframe bit on a video track.
        block(163, intArrayOf(0x81, 0xFF, 0x9C, 0), 1)
        // Bytes 0xFF 0x9C are the signed 16-bit -100, so (10 − 100) × 500 = −45,000 µs.
        assertEquals(listOf(1L, -45_000L, 0L), samples(t)[1])
        // Repeated blocks reuse a scratch buffer that stays at 4 bytes.
        repeat(20) { block(163, intArrayOf(0x81, 0, 0, 0), 1) }
        assertEquals(4, reader.scratch.data.size)
    }

    @Test
    fun lacingGivesSizesBytesAndTimes() {
        val t = track(2)
        adapter.setElementValue(231, 1)
        // Xiph, 3 samples, a two-byte track number: sizes 255+1, 2, rest.
        block(163, intArrayOf(0x40, 1, 0, 0, 0x02, 2, 0xFF, 1, 2), 260)
        // With no scale set, one tick is 1,000 µs, so cluster 1 gives 1,000; each later lace adds
        // the track's 20,000,000 ns default duration as 20,000 µs.
        assertEquals(listOf(listOf(256L, 1000L, 1L), listOf(2L, 21_000L, 1L), listOf(2L, 41_000L, 1L)), samples(t))
        assertArrayEquals(ByteArray(260) { (it + 1).toByte() }, t.output.data)
        // Fixed, 2 samples from 7 bytes: the remainder is dropped.
        block(163, intArrayOf(0x81, 0, 2, 0x04, 1), 7)
        assertEquals(listOf(listOf(3L, 3000L, 1L), listOf(3L, 23_000L, 1L)), samples(t).subList(3, 5))
        // EBML, 3 samples: 5 (two-byte varint), 5 - 2, rest 4.
        block(163, intArrayOf(0x81, 0, 0, 0x06, 2, 0x40, 5, 0xBD), 12)
        // 0xBD is the one-byte signed delta −2, so the second size is 3 and the last is 12 − 5 − 3
        // = 4.
        assertEquals(listOf(5L, 3L, 4L), samples(t).subList(5, 8).map { it[0] })
    }

    @Test
    fun blockGroupIsCommittedAtItsEndAndUnknownTrackIsSkipped() {
        val t = track(1)
        assertEquals("V_VP9", t.codecId)
        // Stripped bytes are put back in front of each sample, so payload 5 is written as 7, 5.
        t.sampleStrippedBytes = byteArrayOf(7)
        // One shared stream: each read consumes its length in order.
        val input = src(0x82, 0, 0, 0, 1, 2, 0x81, 0, 0, 0, 5, 0xA, 0xB, 0x81, 0, 1, 0, 6)
        // Track 2 (0x82) has no entry, so its six bytes are skipped and no sample is added.
        adapter.readElement(163, 6, input)
        assertEquals(0, t.output.sizes.size())
        assertEquals(0, reader.blockState)
        adapter.handleSegmentElement(160, 0, 0)
        // Inside the group, the block is parsed but held in state 2 until the group ends.
        adapter.readElement(161, 5, input)
        assertEquals(2, reader.blockState)
        assertEquals(0, t.output.sizes.size())
        adapter.setElementValue(238, 4)
        // The additional data is kept beside the block, not added to the sample bytes.
        adapter.readElement(165, 2, input)
        assertArrayEquals(byteArrayOf(0xA, 0xB), reader.blockAdditionalData.data)
        // Ending the group commits the held sample with flag 1; the simple block after it, lacking
        // the keyframe bit, gets flag 0 at 1,000 µs.
        reader.endBlockGroup()
        adapter.readElement(163, 5, input)
        assertEquals(listOf(listOf(2L, 0L, 1L), listOf(2L, 1000L, 0L)), samples(t))
        assertArrayEquals(byteArrayOf(7, 5, 7, 6), t.output.data)
    }

    @Test
    fun cuesSeekEntriesAndSeekMap() {
        // Segment at 100 with size 1000; repeating the same values is accepted, while a different
        // position fails in errorPaths.
        adapter.handleSegmentElement(408125543, 100, 1000)
        adapter.handleSegmentElement(408125543, 100, 1000)
        adapter.handleSegmentElement(19899, 0, 0)
        adapter.readElement(21419, 4, src(0x1C, 0x53, 0xBB, 0x6B))
        // Seek positions are relative to the segment, so 100 + 50 = 150.
        adapter.setElementValue(21420, 50)
        reader.endSeekEntry()
        assertEquals(150L, reader.cuesContentPosition)
        adapter.handleSegmentElement(19899, 0, 0)
        // A seek entry closed without an id and position is rejected.
        assertThrows(ParseError::class.java) { reader.endSeekEntry() }
        adapter.handleSegmentElement(524531317, 0, 0)
        assertTrue(reader.seekForCues && !reader.sentSeekMap)
        // A cue value outside the cues element is rejected.
        assertThrows(ParseError::class.java) { adapter.setElementValue(179, 1) }
        adapter.handleSegmentElement(475249515, 0, 0)
        for (p in listOf(7L, 9L)) {
            adapter.handleSegmentElement(187, 0, 0)
            adapter.setElementValue(179, p)
            // Only the first position in each cue point counts, so the later 1 is ignored. With
            // the 1,000 µs tick and the segment start added, 7 becomes 7,000 µs at 800 and 9
            // becomes 9,000 µs at 1,000.
            adapter.setElementValue(241, p * 100)
            adapter.setElementValue(241, 1)
        }
        assertNull(reader.output.currentSeekMap)
        // The seek map is built only when the cues end.
        reader.endCues(475249515)
        val map = reader.output.currentSeekMap as CueSeekMap
        assertEquals(listOf(7000L, 9000L, 800L, 1000L), (map.timesUs + map.positions).toList())
        // Ending the cues again leaves the same map in place.
        reader.endCues(475249515)
        // Coming back to this element after the map exists only marks it sent.
        adapter.handleSegmentElement(524531317, 0, 0)
        assertTrue(map === reader.output.currentSeekMap && reader.sentSeekMap)
        val unseekable = MkvReader(ExtractorOutput(), true)
        // With no cue points, the reader falls back to an unseekable map.
        ComponentAdapter(unseekable).handleSegmentElement(475249515, 0, 0)
        unseekable.endCues(475249515)
        assertEquals(-9223372036854775807L, (unseekable.output.currentSeekMap as UnseekableMap).durationUs)
        // Built with false, the reader sends an unseekable map as soon as this element appears,
        // even with a cues position set.
        val plain = MkvReader(ExtractorOutput(), false).apply { cuesContentPosition = 5 }
        ComponentAdapter(plain).handleSegmentElement(524531317, 0, 0)
        assertTrue(plain.sentSeekMap && plain.output.currentSeekMap is UnseekableMap)
    }

    @Test
    fun trackColourProjectionEncryptionAndDolbyVision() {
        // Track values outside a track entry are rejected.
        assertThrows(ParseError::class.java) { adapter.setElementValue(131, 1) }
        adapter.handleSegmentElement(174, 0, 0)
        val t = reader.currentTrack
        // Mapped values, not raw ones, land on the track: 1 gives range 2, 16 gives transfer 6, 9
        // gives space 6, and 1 gives stereo mode 2. The unmapped 99 leaves transfer at 6.
        for ((id, v) in listOf(21945 to 1L, 21946 to 16L, 21946 to 99L, 21947 to 9L, 21938 to 10L, 30321 to 1L, 21432 to 1L, 16871 to 1685480259L))
            adapter.setElementValue(id, v)
        assertEquals(listOf(2, 6, 6, 10, 1, 2), listOf(t.colorRange, t.colorTransfer, t.colorSpace, t.bitsPerChannel, t.projectionType, t.stereoMode))
        assertTrue(t.hasColorInfo)
        val input = src(1, 2, 3, 0xA, 0xB, 4, 5, 6)
        // Three projection bytes, two key bytes and three config bytes are read in order from one
        // stream.
        adapter.readElement(30322, 3, input)
        adapter.readElement(18402, 2, input)
        adapter.readElement(16877, 3, input)
        assertArrayEquals(byteArrayOf(1, 2, 3), t.projectionData)
        // Reading a key sets the crypto mode to 1.
        assertEquals(1, t.cryptoData.cryptoMode)
        assertArrayEquals(byteArrayOf(0xA, 0xB), t.cryptoData.encryptionKey)
        assertArrayEquals(byteArrayOf(4, 5, 6), t.dolbyVisionConfig)
        adapter.handleSegmentElement(174, 0, 0)
        val other = src(1, 2, 9)
        // On a new track without the earlier 16871 value, the two bytes are skipped, not stored;
        // the next read returning 9 shows exactly two were consumed.
        adapter.readElement(16877, 2, other)
        assertNull(reader.currentTrack.dolbyVisionConfig)
        val next = ByteArray(1)
        other.readFully(next, 0, 1, false)
        assertEquals(9, next[0].toInt())
    }

    @Test
    fun errorPaths() {
        // 2 is accepted for 17029; the 3 and 0 below are not.
        adapter.setElementValue(17029, 2)
        val bad = listOf(20529 to 1L, 20530 to 0L, 17029 to 3L, 17029 to 0L)
        for ((id, v) in bad) assertThrows(ParseError::class.java) { adapter.setElementValue(id, v) }
        adapter.handleSegmentElement(408125543, 10, 5)
        // A second segment at a different position is rejected.
        assertThrows(ParseError::class.java) { adapter.handleSegmentElement(408125543, 20, 5) }
        // readElement rejects an unknown id.
        assertThrows(ParseError::class.java) { adapter.readElement(999, 0, src()) }
        track(1)
        // With lacing flag 0x06, the size byte 0 has no length marker bit, so reading the varint
        // fails.
        val e = assertThrows(ParseError::class.java) { block(163, intArrayOf(0x81, 0, 0, 0x06, 1, 0), 2) }
        assertEquals("No valid varint length mask found", e.message)
    }
}
