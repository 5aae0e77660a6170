/*
 * Adapts one held object, stored in wrapped, to many unrelated callback and service interfaces.
 * Each method casts wrapped to the type it needs and forwards to it, so only the methods matching
 * what the constructor stored can be used; any other call fails with a ClassCastException. The
 * Matroska methods share state kept on an MkvReader. handleSegmentElement runs when a master
 * element starts, setElementValue handles integer elements and readElement handles binary ones.
 * Across readElement calls the reader's blockState goes 0, then 1, then 2, and back to 0. The
 * companion object caches one instance that wraps a preference store.
 */
package app.fonts.provider

import analytics.ConsentCodes
import measurement.ConsentStatus
import analytics.EventHook
import measurement.ScionFrontend
import measurement.Flags
import analytics.LogBridge
import measurement.LogChannel
import measurement.MeasurementHost
import analytics.ResponseListener
import measurement.ScionComponent
import android.content.ContentProviderClient
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.Observer
import billing.BillingOutcome
import billing.ProductEntry
import billing.SharedHelpers
import callbacks.ResultHandler
import collection.KeyMap
import collection.KeySet
import com.google.android.gms.internal.measurement.zzr
import com.google.android.gms.internal.play_billing.zzco
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import common.LongList
import common.QuerySource
import coroutines.PendingCall
import datastore.DataStream
import encoding.EncodedRequest
import encoding.EncoderConfig
import encoding.FallbackEncoder
import events.EventQueue
import extractor.CryptoInfo
import extractor.ExtractorSource
import extractor.UnseekableMap
import flows.ValueCollector
import flows.ValueStream
import fragments.DialogPage
import fragments.LaunchedRequest
import fragments.PageManager
import futures.FutureResolver
import futures.ResultCompleter
import loading.LoaderGate
import mapping.MappedCollector
import media.ColorSpec
import media.ParseError
import messaging.Messenger
import mkv.MkvReader
import mkv.MkvTrack
import model.EntryKey
import model.IndexPosition
import model.IndexSpec
import model.PathSegments
import pigeon.MessageCodec
import pigeon.PurchasesResultMessage
import playback.PlaybackComponent
import plugin.CallbackApi
import replies.ReplyAdapter
import results.ActivityOutcome
import results.OutcomeCallback
import sources.LoadTracker
import storage.IndexStore
import storage.MessageChannel
import storage.ParentIndex
import subtitles.CueDecoder
import subtitles.TimedSubtitle
import sync.LimboEntry
import sync.QueryTarget
import sync.QueryViewEntry
import sync.SyncHost
import sync.SyncQuery
import translators.Translator
import upstream.LoadCallback
import upstream.LoadTask
import upstream.RetryAction
import upstream.TaskLoader
import util.Checks
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Objects

/**
 * One class serves as a sink for extractor, loader, task, billing, analytics, index-store and
 * subtitle callbacks. It holds no state of its own beyond wrapped, so the constructor used decides
 * which of these roles it can fill.
 */
class ComponentAdapter : QuerySource, PlaybackComponent, LoadCallback, OnCompleteListener<Any?>, IndexStore, zzr,
    ResponseListener, EventHook, ValueStream, FutureResolver, Observer<Any?>, OutcomeCallback,
    com.google.android.gms.common.internal.e_2, TimedSubtitle {

    /**
     * The object every method delegates to. Its type is not fixed and is recovered by a cast in
     * each method, so assigning a different type later changes which methods still work.
     */
    @JvmField
    var wrapped: Any? = null

    /**
     * Holds the process-wide instance that getInstance and getOrCreate return.
     */
    companion object {
        @JvmField
        var instance: ComponentAdapter? = null

        /**
         * Passes the application context down, so the cached instance is built from it rather than
         * from whatever context the caller holds.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ComponentAdapter {
            return getOrCreate(context.applicationContext)
        }

        /**
         * Synchronized on the companion, so two threads cannot both see a null instance and build
         * two stores. Kind 0 falls into the constructor's else branch, so the cached adapter wraps
         * a prepared and refreshed PreferenceStore.
         */
        @JvmStatic
        @Synchronized
        fun getOrCreate(context: Context): ComponentAdapter {
            val existing = instance
            if (existing != null) {
                return existing
            }
            val created = ComponentAdapter(context, 0)
            instance = created
            return created
        }

        /**
         * Only a code of exactly one character is decoded. A null, empty or longer code gives
         * ConsentStatus.UNINITIALIZED: "1" goes through ConsentCodes.fromChar('1'), while "12"
         * gives UNINITIALIZED without calling it.
         */
        @JvmStatic
        fun fromCode(code: String?): ComponentAdapter {
            val state = if (!TextUtils.isEmpty(code) && code!!.length <= 1) ConsentCodes.fromChar(code[0]) else ConsentStatus.UNINITIALIZED
            return ComponentAdapter(state)
        }
    }

    /**
     * Stores any object as is; the caller must then use only the methods whose cast matches it.
     */
    constructor(wrapped: Any?) {
        this.wrapped = wrapped
    }

    /**
     * Kind 26 keeps the application meta-data bundle, which getSessionsEnabled reads. Every other
     * kind wraps the PreferenceStore singleton, which clearPreferences uses, and calls prepare
     * before refresh.
     */
    constructor(context: Context, kind: Int) {
        when (kind) {
            26 -> {
                // metaData is null when the app declares none, so Bundle.EMPTY is stored to keep
                // lookups free of null checks.
                val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
                wrapped = metaData ?: Bundle.EMPTY
            }
            else -> {
                val store = PreferenceStore.getInstance(context)
                wrapped = store
                store.prepare()
                store.refresh()
            }
        }
    }

    /**
     * Stores a function for attach, which casts it to a function of ResultCompleter and calls it
     * once per attach.
     */
    constructor(resolver: (Any?) -> Any?) {
        wrapped = resolver
    }

    /**
     * Kind 7 wraps an empty ParentIndex for the collection-parent methods. Any other kind wraps a
     * CueDecoder.
     */
    constructor(kind: Int) {
        wrapped = when (kind) {
            7 -> ParentIndex(0)
            else -> CueDecoder()
        }
    }

    /**
     * Leaves wrapped null, which takeStream, close and query handle by returning null or doing
     * nothing.
     */
    constructor()

    /**
     * Null values are ignored. A non-null value is checked against the wrapped DialogPage's state.
     */
    override fun onChanged(obj: Any?) {
        if (obj != null) {
            val dialog = wrapped as DialogPage
            // This throws only when a value is supplied, the page shows as a dialog and it has no view.
            if (dialog.showsDialog && dialog.view == null) {
                throw IllegalStateException("Fragment $dialog did not return a View from onCreateView() or this was called before onCreateView().")
            }
        }
    }

    /**
     * This adapter exposes a single event at time 0, as eventTime and nextEventIndex also report.
     */
    override fun eventTimeCount(): Int = 1

    /**
     * Consumes the payload of a binary Matroska element whose header is already read, so
     * contentSize bytes are left in input. Most cases copy the bytes into a field of the current
     * track after requireTrackEntry checks that one is open. Block elements instead parse a header
     * and write sample data.
     */
    fun readElement(elementId: Int, contentSize: Int, input: ExtractorSource) {
        val reader = wrapped as MkvReader
        val tracks = reader.tracks
        when (elementId) {
            134 -> {
                reader.requireTrackEntry(elementId)
                val codecId = ByteArray(contentSize)
                input.readFully(codecId, 0, contentSize, false)
                reader.currentTrack.codecId = String(codecId).trimEnd('\u0000')
            }
            161, 163 -> {
                // Offset in the scratch buffer just past the block header read so far.
                var headerSize = 4
                val blockState = reader.blockState
                val scratch = reader.scratch
                // State 0 means a new block: read its track number as a varint of at most 8 bytes,
                // mark the duration as not set, and restart the scratch buffer from empty.
                if (blockState == 0) {
                    val varintReader = reader.varintReader
                    reader.blockTrackNumber = varintReader.readUnsignedVarint(input, false, true, 8).toInt()
                    reader.blockTrackNumberLength = varintReader.lastLength
                    reader.blockDurationUs = -9223372036854775807L
                    reader.blockState = 1
                    scratch.reset(0)
                }

                // A block for a track number with no track entry is skipped whole at the bottom,
                // minus the track-number bytes already read.
                val track = tracks.get(reader.blockTrackNumber) as MkvTrack?
                if (track != null) {
                    Objects.requireNonNull(track.output)
                    if (reader.blockState == 1) {
                        // The three bytes after the track number hold a two-byte relative timecode
                        // and a flags byte.
                        reader.readScratch(input, 3)
                        // Lacing type from the block header flags.
                        val lacing = (scratch.data[2].toInt() and 6) shr 1
                        if (lacing == 0) {
                            // Without lacing the block holds one sample filling the rest of the
                            // element: contentSize 100 with a one-byte track number gives 100 - 1
                            // - 3 = 96 bytes.
                            reader.blockSampleCount = 1
                            var sizes = reader.blockSampleSizes
                            if (sizes == null) {
                                sizes = IntArray(1)
                            } else if (sizes.size < 1) {
                                // Grows the reused size array to double its length or to the
                                // needed count, whichever is larger, so repeated blocks seldom
                                // reallocate.
                                sizes = IntArray(Math.max(sizes.size * 2, 1))
                            }
                            reader.blockSampleSizes = sizes
                            sizes[0] = contentSize - reader.blockTrackNumberLength - 3
                        } else {
                            reader.readScratch(input, 4)
                            // The fourth header byte stores the sample count minus one, so a byte
                            // of 2 means 3 samples and the count is at most 256.
                            val count = (scratch.data[3].toInt() and 0xFF) + 1
                            reader.blockSampleCount = count
                            var sizes = reader.blockSampleSizes
                            if (sizes == null) {
                                sizes = IntArray(count)
                            } else if (sizes.size < count) {
                                sizes = IntArray(Math.max(sizes.size * 2, count))
                            }
                            reader.blockSampleSizes = sizes
                            if (lacing != 2) {
                                if (lacing == 1) {
                                    // Xiph lacing: each size is a run of 255 bytes ended by a smaller one.
                                    var index = 0
                                    var totalSize = 0
                                    // Sizes are read for all samples but the last, whose size is
                                    // what remains. Example: size bytes 255, 10 make a first
                                    // sample of 265, and headerSize moves past both bytes.
                                    while (index < reader.blockSampleCount - 1) {
                                        reader.blockSampleSizes[index] = 0
                                        while (true) {
                                            val next = headerSize + 1
                                            reader.readScratch(input, next)
                                            val sizeByte = scratch.data[headerSize].toInt() and 0xFF
                                            reader.blockSampleSizes[index] += sizeByte
                                            val size = reader.blockSampleSizes[index]
                                            headerSize = next
                                            if (sizeByte != 255) {
                                                totalSize += size
                                                index++
                                                break
                                            }
                                        }
                                    }
                                    // The last sample takes the bytes left after the track number,
                                    // the lacing header and the other samples. With contentSize
                                    // 400, a one-byte track number, headerSize 6 and 265 bytes
                                    // already sized, that leaves 400 - 1 - 6 - 265 = 128.
                                    reader.blockSampleSizes[reader.blockSampleCount - 1] =
                                        contentSize - reader.blockTrackNumberLength - headerSize - totalSize
                                } else {
                                    if (lacing != 3) {
                                        throw ParseError.malformed(null, "Unexpected lacing value: $lacing")
                                    }
                                    // EBML lacing: the first size is a varint, the rest are signed differences.
                                    var index = 0
                                    var totalSize = 0
                                    while (index < reader.blockSampleCount - 1) {
                                        reader.blockSampleSizes[index] = 0
                                        var readPosition = headerSize + 1
                                        reader.readScratch(input, readPosition)
                                        // A zero first byte has no marker bit, so no varint length
                                        // can be found.
                                        if (scratch.data[headerSize].toInt() == 0) {
                                            throw ParseError.malformed(null, "No valid varint length mask found")
                                        }
                                        var value = 0L
                                        var lengthIndex = 0
                                        while (true) {
                                            if (lengthIndex >= 8) {
                                                headerSize = readPosition
                                                break
                                            }
                                            // The position of the highest set bit gives the
                                            // length: a marker at bit 7 means one byte, at bit 6
                                            // two bytes, and so on.
                                            val mask = 1 shl (7 - lengthIndex)
                                            if ((scratch.data[headerSize].toInt() and mask) == 0) {
                                                lengthIndex++
                                                continue
                                            }
                                            val end = readPosition + lengthIndex
                                            reader.readScratch(input, end)
                                            // The first byte is taken with its marker bit cleared,
                                            // then each following byte is appended as a lower
                                            // eight bits.
                                            value = (scratch.data[headerSize].toInt() and 0xFF and mask.inv()).toLong()
                                            while (readPosition < end) {
                                                value = (value shl 8) or (scratch.data[readPosition].toInt() and 0xFF).toLong()
                                                readPosition++
                                            }
                                            if (index > 0) {
                                                // After the first sample the varint is read as
                                                // signed by subtracting its bias, 2^(7n+6)-1 for n
                                                // extra bytes. For a one-byte varint the bias is 63,
                                                // so a raw 60 means -3, and a previous size of 500
                                                // gives 497.
                                                value -= (1L shl (lengthIndex * 7 + 6)) - 1L
                                            }
                                            headerSize = end
                                            break
                                        }
                                        // Rejects sizes that would overflow an Int before they are
                                        // stored into the size array.
                                        if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) {
                                            throw ParseError.malformed(null, "EBML lacing sample size out of range.")
                                        }
                                        var size = value.toInt()
                                        val laced = reader.blockSampleSizes
                                        if (index != 0) {
                                            size += laced[index - 1]
                                        }
                                        laced[index] = size
                                        totalSize += size
                                        index++
                                    }
                                    reader.blockSampleSizes[reader.blockSampleCount - 1] =
                                        contentSize - reader.blockTrackNumberLength - headerSize - totalSize
                                }
                            } else {
                                // Fixed-size lacing splits the remaining bytes evenly: 90 bytes
                                // over 3 samples gives 30 each. Integer division drops any
                                // remainder.
                                val total = contentSize - reader.blockTrackNumberLength - 4
                                val sampleCount = reader.blockSampleCount
                                Arrays.fill(sizes, 0, sampleCount, total / sampleCount)
                            }
                        }
                        val data = scratch.data
                        // The timecode is a signed 16-bit value relative to the cluster. The high
                        // byte keeps its sign, so bytes 0xFF 0xF6 give -10 before scaling.
                        val timecode = (data[0].toInt() shl 8) or (data[1].toInt() and 0xFF)
                        val clusterTimecodeUs = reader.clusterTimecodeUs
                        reader.blockTimeUs = reader.scaleTimecodeToUs(timecode.toLong()) + clusterTimecodeUs
                        // The flag is 1 when the track type is 2, or when this is element 163 and
                        // the high bit of the flags byte is set. Otherwise it is 0.
                        reader.blockFlags = if (track.type != 2 && (elementId != 163 || (scratch.data[2].toInt() and 0x80) != 0x80)) 0 else 1
                        reader.blockState = 2
                        reader.blockSampleIndex = 0
                    }

                    // Element 163 writes and commits each sample in turn. Every sample after the
                    // first is offset by its index times the track's default duration, turned from
                    // ns into µs: sample 2 with 20,000,000 ns adds 40,000 µs.
                    if (elementId == 163) {
                        // Progress is kept in reader.blockSampleIndex, so a later call in state 2
                        // continues from that sample instead of starting over.
                        while (reader.blockSampleIndex < reader.blockSampleCount) {
                            val sampleIndex = reader.blockSampleIndex
                            val sampleSize = reader.writeSampleData(input, track, reader.blockSampleSizes[sampleIndex], false)
                            val blockTimeUs = reader.blockTimeUs
                            reader.commitSample(track, reader.blockSampleIndex * track.defaultSampleDurationNs / 1000 + blockTimeUs, reader.blockFlags, sampleSize, 0)
                            reader.blockSampleIndex++
                        }
                        // Returning to state 0 makes the next block element start with a fresh
                        // header.
                        reader.blockState = 0
                        return
                    }
                    // Other block elements only write the sample data and store the written sizes
                    // back. blockState stays at 2, which the 165 case checks before reading
                    // additional data.
                    while (reader.blockSampleIndex < reader.blockSampleCount) {
                        val sampleIndex = reader.blockSampleIndex
                        val sizes = reader.blockSampleSizes
                        sizes[sampleIndex] = reader.writeSampleData(input, track, sizes[sampleIndex], true)
                        reader.blockSampleIndex++
                    }
                    return
                }
                input.skipFully(contentSize - reader.blockTrackNumberLength)
                reader.blockState = 0
            }
            165 -> {
                // Additional block data counts only while a block is open in state 2; otherwise
                // the payload is left unread.
                if (reader.blockState == 2) {
                    val track = tracks.get(reader.blockTrackNumber) as MkvTrack?
                    if (reader.blockAdditionalId == 4 && "V_VP9" == track!!.codecId) {
                        val additional = reader.blockAdditionalData
                        additional.reset(contentSize)
                        input.readFully(additional.data, 0, contentSize, false)
                    } else {
                        input.skipFully(contentSize)
                    }
                }
            }
            16877 -> {
                reader.requireTrackEntry(elementId)
                val track = reader.currentTrack
                val addIdType = track.blockAddIdType
                // Block addition types 'dvcC' and 'dvvC' carry a configuration record.
                if (addIdType != 1685485123 && addIdType != 1685480259) {
                    input.skipFully(contentSize)
                } else {
                    // The configuration record is stored on the current track before its bytes are
                    // filled in.
                    val config = ByteArray(contentSize)
                    track.dolbyVisionConfig = config
                    input.readFully(config, 0, contentSize, false)
                }
            }
            16981 -> {
                reader.requireTrackEntry(elementId)
                // Stores the header bytes given for the current track's samples, as read.
                val stripped = ByteArray(contentSize)
                reader.currentTrack.sampleStrippedBytes = stripped
                input.readFully(stripped, 0, contentSize, false)
            }
            18402 -> {
                // The key id is read before the track check, and then wrapped in the track's
                // CryptoInfo.
                val keyId = ByteArray(contentSize)
                input.readFully(keyId, 0, contentSize, false)
                reader.requireTrackEntry(elementId)
                reader.currentTrack.cryptoData = CryptoInfo(1, keyId, 0, 0)
            }
            21419 -> {
                // Seek entry ids are right-aligned in a zeroed 4-byte buffer and read as an
                // unsigned big-endian int. The two bytes AB CD land at offset 2 and read as
                // 0x0000ABCD.
                val buff = reader.seekEntryIdBytes
                Arrays.fill(buff.data, 0.toByte())
                input.readFully(buff.data, 4 - contentSize, contentSize, false)
                buff.setPosition(0)
                reader.seekEntryId = buff.readUnsignedInt().toInt()
            }
            25506 -> {
                reader.requireTrackEntry(elementId)
                // The codec private data is kept whole on the current track, sized to the element.
                val codecPrivate = ByteArray(contentSize)
                reader.currentTrack.codecPrivate = codecPrivate
                input.readFully(codecPrivate, 0, contentSize, false)
            }
            30322 -> {
                reader.requireTrackEntry(elementId)
                val projection = ByteArray(contentSize)
                reader.currentTrack.projectionData = projection
                input.readFully(projection, 0, contentSize, false)
            }
            else -> {
                // Every binary element id not listed here is treated as a malformed file.
                throw ParseError.malformed(null, "Unexpected id: $elementId")
            }
        }
    }

    /**
     * Builds a request over the configured encoders, with a new FallbackEncoder each time.
     */
    fun createRequest(): EncodedRequest {
        val encoders = (wrapped as EncoderConfig).getEncoders()
        val fallback = FallbackEncoder()
        val request = EncodedRequest(encoders)
        request.fallback = fallback
        return request
    }

    @Suppress("UNCHECKED_CAST")
    fun resolveCoverage(targetId: Int): KeySet {
        val state = (wrapped as SyncHost).currentState()
        val limbo = state.limboByTarget.get(targetId) as LimboEntry?
        var keys: KeySet
        if (limbo != null && limbo.receivedDocument) {
            keys = EntryKey.EMPTY_SET.insert(limbo.key)
        } else {
            keys = EntryKey.EMPTY_SET
            val queriesByTarget = state.queriesByTarget
            if (queriesByTarget.containsKey(targetId)) {
                for (query in queriesByTarget.get(targetId) as List<SyncQuery>) {
                    val views = state.viewsByQuery
                    if (views.containsKey(query)) {
                        var merged = (views.get(query) as QueryViewEntry).view.syncedDocuments
                        // Insert the smaller set into the larger one.
                        if (keys.backing.size() >= merged.backing.size()) {
                            val smaller = merged
                            merged = keys
                            keys = smaller
                        }
                        val iterator = keys.iterator()
                        while (iterator.hasNext()) {
                            merged = merged.insert(iterator.next())
                        }
                        keys = merged
                    }
                }
            }
        }
        return keys
    }

    /**
     * Returns null when the meta-data has no such key, so an unset value can be told apart from an
     * explicit false. This needs the kind-26 constructor.
     */
    fun getSessionsEnabled(): Boolean? {
        val bundle = wrapped as Bundle
        if (bundle.containsKey("firebase_sessions_enabled")) {
            return bundle.getBoolean("firebase_sessions_enabled")
        }
        return null
    }

    /**
     * Handles an integer Matroska element. Fields of the current track are set only after
     * requireTrackEntry checks that a track entry is open, and unsupported header values stop
     * parsing with ParseError. Ids not listed are ignored.
     */
    fun setElementValue(elementId: Int, value: Long) {
        val reader = wrapped as MkvReader
        when (elementId) {
            // These checks accept one value each, or 1 to 2 for the doc type version, and throw
            // for any other.
            20529 -> if (value != 0L) throw ParseError.malformed(null, "ContentEncodingOrder $value not supported")
            20530 -> if (value != 1L) throw ParseError.malformed(null, "ContentEncodingScope $value not supported")
            131 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.type = value.toInt()
            }
            136 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.flagDefault = value == 1L
            }
            // Timecodes and durations are stored after scaling to µs by the reader.
            155 -> reader.blockDurationUs = reader.scaleTimecodeToUs(value)
            159 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.channelCount = value.toInt()
            }
            176 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.width = value.toInt()
            }
            179 -> {
                reader.requireCues(elementId)
                // Cue times are appended in file order, so cueTimesUs and cueClusterPositions stay
                // index-aligned only while each cue point adds exactly one of each.
                reader.cueTimesUs.add(reader.scaleTimecodeToUs(value))
            }
            186 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.height = value.toInt()
            }
            215 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.number = value.toInt()
            }
            231 -> reader.clusterTimecodeUs = reader.scaleTimecodeToUs(value)
            238 -> reader.blockAdditionalId = value.toInt()
            241 -> {
                // Only the first cluster position inside a cue point is kept. Element 187 in
                // handleSegmentElement clears the flag for the next cue point.
                if (!reader.seenClusterPositionForCue) {
                    reader.requireCues(elementId)
                    reader.cueClusterPositions.add(value)
                    reader.seenClusterPositionForCue = true
                }
            }
            251 -> reader.blockHasReferenceBlock = true
            16871 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.blockAddIdType = value.toInt()
            }
            16980 -> if (value != 3L) throw ParseError.malformed(null, "ContentCompAlgo $value not supported")
            17029 -> if (value < 1L || value > 2L) throw ParseError.malformed(null, "DocTypeReadVersion $value not supported")
            17143 -> if (value != 1L) throw ParseError.malformed(null, "EBMLReadVersion $value not supported")
            18401 -> if (value != 5L) throw ParseError.malformed(null, "ContentEncAlgo $value not supported")
            18408 -> if (value != 1L) throw ParseError.malformed(null, "AESSettingsCipherMode $value not supported")
            // Seek positions are relative to the segment content, so a value of 500 with the
            // content at byte 1000 gives 1500.
            21420 -> reader.seekEntryPosition = value + reader.segmentContentPosition
            21432 -> {
                val mode = value.toInt()
                reader.requireTrackEntry(elementId)
                // Only the file values 0, 1, 3 and 15 are mapped. Any other value leaves the
                // track's default of -1.
                when (mode) {
                    0 -> reader.currentTrack.stereoMode = 0
                    1 -> reader.currentTrack.stereoMode = 2
                    3 -> reader.currentTrack.stereoMode = 1
                    15 -> reader.currentTrack.stereoMode = 3
                }
            }
            21680 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.displayWidth = value.toInt()
            }
            21682 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.displayUnit = value.toInt()
            }
            21690 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.displayHeight = value.toInt()
            }
            21930 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.flagForced = value == 1L
            }
            21938 -> {
                reader.requireTrackEntry(elementId)
                val track = reader.currentTrack
                track.hasColorInfo = true
                track.bitsPerChannel = value.toInt()
            }
            21998 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.maxBlockAdditionId = value.toInt()
            }
            22186 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.codecDelayNs = value
            }
            22203 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.seekPreRollNs = value
            }
            25188 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.audioBitDepth = value.toInt()
            }
            30114 -> reader.blockDiscardPaddingNs = value
            30321 -> {
                reader.requireTrackEntry(elementId)
                // Only values 0 to 3 are copied. Any other keeps the -1 set when the track entry
                // started.
                when (value.toInt()) {
                    0 -> reader.currentTrack.projectionType = 0
                    1 -> reader.currentTrack.projectionType = 1
                    2 -> reader.currentTrack.projectionType = 2
                    3 -> reader.currentTrack.projectionType = 3
                }
            }
            2352003 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.defaultSampleDurationNs = value.toInt()
            }
            2807729 -> reader.timecodeScale = value
            21945 -> {
                reader.requireTrackEntry(elementId)
                // File values 1 and 2 are stored as 2 and 1. Any other value leaves the default of
                // -1.
                when (value.toInt()) {
                    1 -> reader.currentTrack.colorRange = 2
                    2 -> reader.currentTrack.colorRange = 1
                }
            }
            21946 -> {
                reader.requireTrackEntry(elementId)
                val transfer = ColorSpec.transferFromIso(value.toInt())
                // A result of -1 means the value could not be mapped, so the earlier setting
                // stays.
                if (transfer != -1) reader.currentTrack.colorTransfer = transfer
            }
            21947 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.hasColorInfo = true
                val space = ColorSpec.spaceFromIso(value.toInt())
                if (space != -1) reader.currentTrack.colorSpace = space
            }
            21948 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.maxContentLuminance = value.toInt()
            }
            21949 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.maxFrameAverageLuminance = value.toInt()
            }
        }
    }

    /**
     * Hands the stream over once and clears it, so a second call returns null and the caller
     * becomes responsible for closing it.
     */
    fun takeStream(): InputStream? {
        val stream = wrapped as InputStream?
        wrapped = null
        return stream
    }

    /**
     * Sends a single buffered range from 0, so a position of 5000 goes out as values [[0, 5000]].
     */
    fun sendBufferingUpdate(bufferedPosition: Long) {
        val buffer = HashMap<String, Any>()
        buffer["event"] = "bufferingUpdate"
        val range = listOf(0, bufferedPosition)

        buffer["values"] = Collections.singletonList(range)
        (wrapped as EventQueue).send(buffer)
    }

    /**
     * Width and height go in as a pair, and rotationCorrection is added only when it is non-zero.
     */
    fun sendInitialized(width: Int, height: Int, duration: Long, rotationCorrection: Int) {
        val buffer = HashMap<String, Any>()
        buffer["event"] = "initialized"
        SharedHelpers.putPair(width, buffer, "width", height, "height")
        buffer["duration"] = duration
        if (rotationCorrection != 0) buffer["rotationCorrection"] = rotationCorrection
        (wrapped as EventQueue).send(buffer)
    }

    fun sendPurchasesUpdate(result: BillingOutcome, purchases: List<*>?) {
        val billingResult = Translator.fromBillingResult(result)
        val purchaseMessages = Translator.fromPurchaseList(purchases)
        // The purchases field must be non-null before the message is sent.
        val message = PurchasesResultMessage()
        message.billingResult = billingResult
        // The translator gives an empty list for a null purchase list, so only a translator that
        // returns null would throw here, before anything is sent on the channel.
        if (purchaseMessages == null) {
            throw IllegalStateException("Nonnull field \"purchases\" is null.")
        }
        message.purchases = purchaseMessages
        val api = wrapped as CallbackApi
        val messenger = api.messenger as Messenger
        val channelName = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.onPurchasesUpdated"
        val channel = MessageChannel(messenger, channelName, MessageCodec.INSTANCE, null, 25)
        // The message is sent as the only element of an argument list on the named pigeon channel.
        channel.send(ArrayList(Collections.singletonList(message)), ReplyAdapter(ResultHandler(6), 8))
    }

    @Suppress("UNCHECKED_CAST")
    fun setProducts(products: ArrayList<*>) {
        if (products.isEmpty()) throw IllegalArgumentException("Product list cannot be empty.")
        val productTypes: HashSet<String?> = HashSet<String?>()
        for (product in products as ArrayList<ProductEntry>) {
            if ("play_pass_subs" == product.productType) {
                continue
            }
            productTypes.add(product.productType)
        }
        if (productTypes.size > 1) {
            throw IllegalArgumentException("All products should be of the same product type.")
        } else {
            wrapped = zzco.zzk(products)
        }
    }

    /**
     * Called when a master element starts. It resets or opens the reader state that later
     * setElementValue and readElement calls fill in, and it requires the extractor output to be
     * set first.
     */
    fun handleSegmentElement(elementId: Int, contentPosition: Long, contentSize: Long) {
        val reader = wrapped as MkvReader
        Checks.checkStateNotNull(reader.output)
        when (elementId) {
            // A new block group clears the reference flag and discard padding left from the
            // previous group.
            160 -> {
                reader.blockHasReferenceBlock = false
                reader.blockDiscardPaddingNs = 0L
            }
            174 -> {
                // Each track entry starts from these defaults, so fields that the file omits keep
                // them. For example, -1 marks a size or color value that is not known.
                reader.currentTrack = MkvTrack().apply {
                    width = -1
                    height = -1
                    bitsPerChannel = -1
                    displayWidth = -1
                    displayHeight = -1
                    displayUnit = 0
                    projectionType = -1
                    projectionPoseYaw = 0f
                    projectionPosePitch = 0f
                    projectionPoseRoll = 0f
                    projectionData = null
                    stereoMode = -1
                    hasColorInfo = false
                    colorSpace = -1
                    colorTransfer = -1
                    colorRange = -1
                    maxContentLuminance = 1000
                    maxFrameAverageLuminance = 200
                    primaryRChromaticityX = -1f
                    primaryRChromaticityY = -1f
                    primaryGChromaticityX = -1f
                    primaryGChromaticityY = -1f
                    primaryBChromaticityX = -1f
                    primaryBChromaticityY = -1f
                    whitePointChromaticityX = -1f
                    whitePointChromaticityY = -1f
                    maxMasteringLuminance = -1f
                    minMasteringLuminance = -1f
                    channelCount = 1
                    audioBitDepth = -1
                    sampleRate = 8000
                    codecDelayNs = 0L
                    seekPreRollNs = 0L
                    flagDefault = true
                    language = "eng"
                }
            }
            // A new cue point allows one cluster position to be recorded again.
            187 -> reader.seenClusterPositionForCue = false
            19899 -> {
                // Both are cleared to -1 until the seek entry's id and position elements arrive.
                reader.seekEntryId = -1
                reader.seekEntryPosition = -1L
            }
            20533 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.hasContentEncryption = true
            }
            21968 -> {
                reader.requireTrackEntry(elementId)
                reader.currentTrack.hasColorInfo = true
            }
            408125543 -> {
                val segmentPosition = reader.segmentContentPosition
                // A second Segment at a different content position is rejected. Seeing the same
                // position again, or the first Segment while the stored value is -1, is allowed.
                if (segmentPosition != -1L && segmentPosition != contentPosition) {
                    throw ParseError.malformed(null, "Multiple Segment elements not supported")
                }
                reader.segmentContentPosition = contentPosition
                reader.segmentContentSize = contentSize
            }
            475249515 -> {
                // The cue lists are replaced, not cleared, each time the cues element starts.
                reader.cueTimesUs = LongList(7, 0.toByte())
                reader.cueClusterPositions = LongList(7, 0.toByte())
            }
            524531317 -> {
                // The seek map is sent once at most. When cues can be reached by seeking, it is
                // deferred by setting seekForCues. Otherwise an unseekable map with the known
                // duration is sent now.
                if (!reader.sentSeekMap) {
                    if (reader.seekForCuesEnabled && reader.cuesContentPosition != -1L) {
                        reader.seekForCues = true
                    } else {
                        reader.output.seekMap(UnseekableMap(reader.durationUs))
                        reader.sentSeekMap = true
                    }
                }
            }
        }
    }

    /**
     * Collects the wrapped stream through a MappedCollector around the caller's collector.
     */
    override suspend fun collect(collector: ValueCollector) {
        val mapped = MappedCollector(collector, 1)
        (wrapped as DataStream).collect(mapped)
    }

    /**
     * Holds both this adapter's monitor and the store's own lock. The finally block releases the
     * lock even if the edit throws. apply() only schedules the write, so the return does not mean
     * the data is on disk.
     */
    @Synchronized
    fun clearPreferences() {
        val store = wrapped as PreferenceStore
        val lock = store.lock
        lock.lock()
        try {
            store.prefs.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Must run on the scheduler's worker thread, and does nothing while the host is disabled. The
     * params become a relative URI whose path is the origin, or "auto" for an empty origin: params
     * {a: "1"} with origin "" give "auto?a=1".
     */
    fun recordScreenView(params: Bundle, origin: String) {
        val core = wrapped as MeasurementHost
        val scheduler = core.scheduler
        MeasurementHost.requireCreated(scheduler)
        scheduler.checkOnWorkerThread()
        if (!core.isDisabled()) {
            val link: String?
            if (params.isEmpty) {
                link = null
            } else {
                val path = if (origin.isEmpty()) "auto" else origin
                val builder = Uri.Builder()
                builder.path(path)
                for (key in params.keySet()) {
                    builder.appendQueryParameter(key, params.getString(key))
                }
                link = builder.build().toString()
            }

            // An empty bundle gives no link, so the previous link and its time are kept.
            if (!TextUtils.isEmpty(link)) {
                val prefs = core.prefs
                MeasurementHost.requireInitialized(prefs)
                prefs.lastLink.store(link)
                Objects.requireNonNull(core.clock)
                // The time stored here is what hasSessionData and isSessionExpired compare
                // against.
                prefs.lastLinkTime.store(System.currentTimeMillis())
            }
        }
    }

    /**
     * A stored link time of 0 or less counts as no session.
     */
    fun hasSessionData(): Boolean {
        val prefs = (wrapped as MeasurementHost).prefs
        MeasurementHost.requireInitialized(prefs)
        return prefs.lastLinkTime.read() > 0L
    }

    /**
     * Without session data this is never expired. Otherwise it compares the time since the stored
     * link with LINK_EXPIRY: a link 10,000 ms old against a limit of 5,000 is expired.
     */
    fun isSessionExpired(): Boolean {
        if (!hasSessionData()) return false
        val core = wrapped as MeasurementHost
        Objects.requireNonNull(core.clock)
        val currentTimeMillis = System.currentTimeMillis()
        val prefs = core.prefs
        MeasurementHost.requireInitialized(prefs)
        val elapsed = currentTimeMillis - prefs.lastLinkTime.read()
        return elapsed > core.config.getLong(null, Flags.LINK_EXPIRY)
    }

    /**
     * Times before 0 point at the single event, index 0. Any later time gives -1, meaning no next
     * event.
     */
    override fun nextEventIndex(timeUs: Long): Int = if (timeUs < 0L) 0 else -1

    /**
     * Returns a copy, so callers cannot change the index's set. An unknown collection id gives an
     * empty list.
     */
    override fun getCollectionParents(collectionId: String): List<*> {
        val parents = (wrapped as ParentIndex).entries.get(collectionId) as HashSet<*>?
        return if (parents != null) ArrayList(parents) else Collections.emptyList<Any>()
    }

    /**
     * This index store keeps no field indexes: queries, offsets and the index-changing calls below
     * return nothing or do nothing.
     */
    override fun getDocumentsMatching(target: QueryTarget): List<*>? = null

    /**
     * Releases the provider client when one is held. A null client is ignored.
     */
    override fun close() {
        val client = wrapped as ContentProviderClient?
        if (client != null) {
            client.release()
        }
    }

    override fun addFieldIndex(index: IndexSpec) {}

    /**
     * Passes the selection args to the fixed selection "query = ?". A missing client or a
     * RemoteException gives null, so callers must treat null as no result.
     */
    override fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor? {
        val client = wrapped as ContentProviderClient?
        if (client == null) {
            return null
        }
        try {
            return client.query(uri, projection, "query = ?", selectionArgs, null, null)
        } catch (e: RemoteException) {
            Log.w("FontsProvider", "Unable to query the content provider", e)
            return null
        }
    }

    override fun deleteAllFieldIndexes() {}

    /**
     * Results match the most recently launched request, taken from the tail of the queue. A
     * request whose page is no longer found is logged and dropped.
     */
    override fun onOutcome(result: Any?) {
        val outcome = result as ActivityOutcome
        val manager = wrapped as PageManager
        val request = manager.launchedRequests.pollLast() as LaunchedRequest?
        if (request == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
        } else {
            val who = request.who
            val page = manager.store.findByWho(who)
            if (page == null) {
                Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
            } else {
                page.onActivityResult(request.requestCode, outcome.resultCode, outcome.data)
            }
        }
    }

    override fun deleteFieldIndex(index: IndexSpec) {}

    override fun addToCollectionParentIndex(path: PathSegments) {
        (wrapped as ParentIndex).add(path)
    }

    /**
     * Reports the error and gives up on the load at once, whatever the error count.
     */
    override fun onLoadError(loadable: LoadTask, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException, errorCount: Int): RetryAction {
        (wrapped as LoadTracker).listener.reportError(error)
        return TaskLoader.NO_RETRY
    }

    override fun minOffsetForGroup(collectionGroup: String): IndexPosition = IndexPosition.NONE

    override fun onLoadCanceled(loadable: LoadTask, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {}

    /**
     * Only index 0 is valid, since eventTimeCount is 1.
     */
    override fun eventTime(index: Int): Long {
        Checks.checkArgument(index == 0)
        return 0L
    }

    /**
     * The loaded flag is read under LoaderGate.LOCK. If loading has not finished, the completion
     * is reported as an IOException wrapping a ConcurrentModificationException instead of
     * completing the tracker.
     */
    override fun onLoadCompleted(loadable: LoadTask, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val tracker = wrapped as LoadTracker
        val loaded = synchronized(LoaderGate.LOCK) {
            LoaderGate.loaded
        }
        if (!loaded) {
            val error = IOException(ConcurrentModificationException())
            tracker.listener.reportError(error)
        } else {
            tracker.complete()
        }
    }

    override fun createTargetIndexes(target: QueryTarget) {}

    /**
     * An exception wins over cancellation. A canceled task without an exception cancels the
     * continuation, and any other task resumes it with the task's result.
     */
    override fun onComplete(task: Task<Any?>) {
        val exception = task.exception
        @Suppress("UNCHECKED_CAST")
        val continuation = wrapped as PendingCall<Any?>
        if (exception == null) {
            if (task.isCanceled) {
                continuation.cancel(null)
            } else {
                continuation.resumeWith(Result.success(task.result))
            }
        } else {
            continuation.resumeWith(Result.failure(exception))
        }
    }

    /**
     * Reports the same index type for every target.
     */
    override fun indexTypeOf(target: QueryTarget): Int = 1

    @Suppress("UNCHECKED_CAST")
    override fun attach(completer: ResultCompleter): Any? {
        return (wrapped as (ResultCompleter) -> Any?).invoke(completer)
    }

    /**
     * Returns the whole wrapped cue list for every non-negative time, and none for earlier times.
     */
    override fun cuesAt(timeUs: Long): List<*> = if (timeUs >= 0L) wrapped as List<*> else Collections.emptyList<Any>()

    override fun getFieldIndexes(): Collection<*> = Collections.emptyList<Any>()

    /**
     * Nothing needs starting.
     */
    override fun start() {
    }

    /**
     * Forwards every response unchanged to the wrapped listener.
     */
    override fun onResponse(url: String?, status: Int, error: IOException?, body: ByteArray?, headers: Map<Any?, Any?>?) {
        (wrapped as ResponseListener).onResponse(url, status, error, body, headers)
    }

    /**
     * Only client-side calls are accepted. A non-empty origin throws, and the params are logged as
     * an "_err" event with origin "auto", stamped with the current time.
     */
    override fun onEvent(origin: String?, name: String?, params: Bundle?) {
        val logger = wrapped as ScionFrontend
        if (!TextUtils.isEmpty(origin)) {
            throw IllegalStateException("Unexpected call on client side")
        }
        Objects.requireNonNull(logger.host.clock)
        logger.logEvent("auto", "_err", params, true, true, System.currentTimeMillis())
    }

    override fun updateIndexEntries(entries: KeyMap) {}

    override fun updateCollectionGroup(collectionGroup: String, offset: IndexPosition) {}

    override fun nextCollectionGroupToUpdate(): String? = null

    override fun minOffsetForTarget(target: QueryTarget): IndexPosition = IndexPosition.NONE

    /**
     * Maps level - 1 to a log channel. 1 goes to error, 2 to warnings and 4 to info, and 5 goes to
     * the debug channels. Level 3 and any other level go to verbose. For warnings and debug,
     * serviceSide picks the service channel first, then isInternal picks internal over the plain
     * one.
     */
    override fun zza(level: Int, message: String?, args: MutableList<Any?>, serviceSide: Boolean, isInternal: Boolean) {
        val priority = level - 1
        val bridge: ScionComponent = wrapped as LogBridge
        val channel: LogChannel
        if (priority != 0) {
            if (priority != 1) {
                if (priority != 3) {
                    if (priority != 4) {
                        val logger = bridge.host.logger
                        MeasurementHost.requireCreated(logger)
                        channel = logger.verbose
                    } else if (serviceSide) {
                        val logger = bridge.host.logger
                        MeasurementHost.requireCreated(logger)
                        channel = logger.serviceDebug
                    } else if (!isInternal) {
                        val logger = bridge.host.logger
                        MeasurementHost.requireCreated(logger)
                        channel = logger.debug
                    } else {
                        val logger = bridge.host.logger
                        MeasurementHost.requireCreated(logger)
                        channel = logger.internalDebug
                    }
                } else {
                    val logger = bridge.host.logger
                    MeasurementHost.requireCreated(logger)
                    channel = logger.info
                }
            } else if (serviceSide) {
                val logger = bridge.host.logger
                MeasurementHost.requireCreated(logger)
                channel = logger.serviceWarnings
            } else if (!isInternal) {
                val logger = bridge.host.logger
                MeasurementHost.requireCreated(logger)
                channel = logger.warn
            } else {
                val logger = bridge.host.logger
                MeasurementHost.requireCreated(logger)
                channel = logger.internalWarnings
            }
        } else {
            val logger = bridge.host.logger
            MeasurementHost.requireCreated(logger)
            channel = logger.error
        }

        // The argument count picks the formatting call. With no arguments or more than three, only
        // the message is logged and the arguments are dropped.
        when (args.size) {
            1 -> channel.logValue(args.get(0), message)
            2 -> channel.logValues(message, args.get(0), args.get(1))
            3 -> channel.logTriple(message, args.get(0), args.get(1), args.get(2))
            else -> {
                channel.log(message)
            }
        }
    }
}
