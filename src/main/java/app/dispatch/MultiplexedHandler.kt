/*
 * Funnels many unrelated jobs through one class: each MultiplexedHandler pairs an untyped target
 * with an integer kind, and every method casts target to the type it needs. Where one interface
 * method serves several jobs (apply, get, runDatabaseTask, onFailure, onSuccess), kind picks the
 * branch. The secondary constructors fix the pairing, so each instance only supports the methods
 * whose casts match the target it was built with. The jobs include grouping cursor rows, posting
 * gzip JSON over HTTP, building JPEG packets from camera frames, searching camera feature sets,
 * pruning and rescheduling stored events, and compare-and-set updates to shared state.
 */
package app.dispatch

import android.content.Context
import android.database.Cursor
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Log
import android.util.Size
import android.widget.TextView
import atomics.AtomicCell
import backends.ClockedContextFactory
import cache.CacheState
import cache.Closed
import cache.Loaded
import cache.ReadFailed
import cache.StateSource
import cache.UnexpectedState
import cache.Uninitialized
import capture.JpegInput
import checks.Validation
import clock.ClockSource
import collectors.ForwardingBlock
import conversion.ConversionException
import core.AnalysisCase
import core.CameraCase
import core.CaptureFailure
import core.ClosableResource
import core.ImageFrame
import core.PreviewCase
import core.SessionSpec
import core.StillCaptureCase
import encoders.EncoderRegistry
import encoding.EncodingException
import errors.UnmatchedBranchException
import eventstore.ContextRows
import eventstore.MetadataEntry
import eventstore.SchemaHelper
import eventstore.SqlEventStore
import eventstore.StoreConfig
import eventstore.StoreFunction
import exif.ExifStreamReader
import features.CameraFeature
import featuretypes.FeatureKind
import featuretypes.StabilizationFeature
import flows.StateCell
import flows.StateCells
import flows.StateStream
import functions.SuspendBlock
import groups.FeatureGroup
import groups.UseCaseType
import guard.GuardedTask
import guards.SharedMutex
import hardware.CameraDetails
import hardware.LensFacingFilter
import hardware.QuirkSet
import imageutil.ExifData
import imageutil.UseCaseChecks
import injection.ValueProvider
import jsonenc.JsonEncodingContext
import listops.ListMath
import listops.SetMath
import mainthread.MainThreadRunner
import packets.ImagePacket
import packets.PendingAction
import payload.LogResponse
import pipeline.JpegQuirkHolder
import pipeline.ResultCallback
import registry.ListenerRegistry
import resolution.Resolved
import resolution.ResolveResult
import resolution.Unresolved
import resolution.UseCaseMismatch
import routing.DeliveryContext
import scheduling.PendingRescheduler
import sessions.CombinationException
import stabilization.StabilizationMode
import supply.InstanceHolder
import supply.InstanceSource
import support.CommonUtils
import symbols.NullSymbols
import sync.SyncSession
import textwidgets.TextViewHelper
import transport.HttpBackend
import transport.HttpResult
import transport.SendRequest
import yuv.YuvJpegEncoder
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.Buffer
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Objects
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Calling a method whose cast does not fit target fails with ClassCastException, so the
 * constructor that created an instance decides which methods it can serve.
 */
class MultiplexedHandler(
    @JvmField var target: Any?,
    @JvmField val kind: Int,
) : InstanceSource, ResultCallback, GuardedTask, StoreFunction, StateSource {
    /**
     * The target comes from createTarget, so kind 16, for example, starts with a state cell
     * holding Uninitialized, which getCurrentState and updateState then read and replace.
     */
    constructor(kind: Int) : this(createTarget(kind), kind)
    constructor(initialValue: Boolean) : this(AtomicBoolean(initialValue), 25)

    /**
     * Kind 0 starts with an atomic cell holding PENDING, which awaitTransition and markCreated
     * then move forward.
     */
    constructor(concurrentSequencer: ConcurrentSequencer) : this(CommonUtils.atomicOf(CreationState.PENDING), 0)
    /**
     * Kind 24 wraps the quirk set in the JpegQuirkHolder that extractJpegBytes reads.
     */
    constructor(quirks: QuirkSet) : this(JpegQuirkHolder(quirks), 24)
    constructor(view: TextView) : this(TextViewHelper(view), 29)
    constructor(registry: EncoderRegistry) : this(RegistryWrapper(registry), 28)

    override fun getStateFlow(): StateStream {
        return (target as StateSource).getStateFlow()
    }

    /**
     * Kind 20 folds cursor rows into the target map; every other kind converts a captured frame
     * into a JPEG ImagePacket.
     */
    override fun apply(obj: Any?): Any? {
        when (kind) {
            20 -> {
                // The map belongs to the caller, which reads the grouped result after this returns
                // null.
                val contextMetadata = target as HashMap<Long, MutableSet<MetadataEntry>?>
                val cursor = obj as Cursor
                // Column 0 is the context id and columns 1 and 2 form the entry; rows sharing an
                // id go into one set, which is created on first sight.
                while (cursor.moveToNext()) {
                    val contextId = cursor.getLong(0)
                    var entries = contextMetadata[contextId]
                    if (entries == null) {
                        entries = HashSet()
                        contextMetadata[contextId] = entries
                    }
                    entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
                }
                return null
            }
            else -> {
                // YUV_420_888 takes the YUV encoding path; JPEG and JPEG_R only have their existing
                // bytes copied out, and any other format is rejected.
                val input = obj as JpegInput
                val packet = input.packet
                val result: ImagePacket
                try {
                    val format = packet.format
                    result = if (format != ImageFormat.YUV_420_888) {
                        if (format != ImageFormat.JPEG && format != ImageFormat.JPEG_R) {
                            throw IllegalArgumentException("Unexpected format: $format")
                        }
                        extractJpegBytes(input, format)
                    } else {
                        encodeJpegWithExif(input)
                    }
                } catch (e: Throwable) {
                    (packet.data as ImageFrame).close()
                    // The frame is closed before rethrowing so a failed conversion does not leak
                    // it; on success it is closed only after the new packet has been built.
                    throw e
                }
                (packet.data as ImageFrame).close()
                return result
            }
        }
    }

    override suspend fun emit(block: SuspendBlock): Any? {
        return (target as StateSource).emit(ForwardingBlock(block, null))
    }

    /**
     * Posts the batch as gzip-compressed JSON and turns every outcome into an HttpResult of
     * status, optional redirect URL and wait time; only a 200 response has its body parsed.
     */
    @Throws(IOException::class)
    fun sendRequest(request: SendRequest): HttpResult {
        val backend = target as HttpBackend
        val url = request.url
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeoutMillis
        connection.doOutput = true
        // Redirects are not followed here: a 301, 302 or 307 is handed back with its Location so
        // the caller can decide whether to retry elsewhere.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/2.3.3 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        // The key header is sent only when the request carries one.
        request.apiKey?.let { connection.setRequestProperty("X-Goog-Api-Key", it) }
        try {
            // The gzip stream is closed before the connection stream, which writes the gzip
            // trailer; the server needs that trailer to read the body.
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    val writer = BufferedWriter(OutputStreamWriter(stream))
                    val config = backend.dataEncoder.config
                    val context = JsonEncodingContext(
                        writer,
                        config.objectEncoders,
                        config.valueEncoders,
                        config.fallbackEncoder,
                        config.ignoreNullValues,
                    )
                    context.add(request.requestBody)
                    context.finish()
                    context.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            // ConnectException and UnknownHostException are subclasses of IOException, so they
            // must be caught first or they would be reported as 400 instead of 500.
            Log.e("TransportRuntime.CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResult(500, null, 0L)
        } catch (e: UnknownHostException) {
            Log.e("TransportRuntime.CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResult(500, null, 0L)
        } catch (e: EncodingException) {
            Log.e("TransportRuntime.CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResult(400, null, 0L)
        } catch (e: IOException) {
            Log.e("TransportRuntime.CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResult(400, null, 0L)
        }
        val responseCode = connection.responseCode
        // Every early result uses a wait of 0; only a parsed 200 body supplies a real wait.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location = connection.getHeaderField("Location")
            return HttpResult(responseCode, URL(location), 0L)
        }
        if (responseCode != 200) {
            return HttpResult(responseCode, null, 0L)
        }
        return connection.inputStream.use { inputStream ->
            val responseStream = if ("gzip" == connection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream
            responseStream.use { stream ->
                val waitMillis = LogResponse.parse(BufferedReader(InputStreamReader(stream))).nextRequestWaitMillis
                HttpResult(responseCode, null, waitMillis)
            }
        }
    }

    /**
     * Moves the shared cell from PENDING to CREATING in one compare-and-set, and throws
     * NullPointerException when the cell held anything else.
     */
    suspend fun awaitTransition() {
        if (!(target as AtomicCell).compareAndSet(CreationState.PENDING, CreationState.CREATING)) {
            throw NullPointerException()
        }
    }

    fun getCurrentState(): CacheState {
        return (target as StateCell).currentValue() as CacheState
    }

    /**
     * Does a backtracking search over subsets of candidates and returns the first combination,
     * together with the required features, that the camera accepts. Each level first includes
     * candidates[index] and then leaves it out, so with candidates [A, B] the order tried is
     * {A,B}, {A}, {B}, {}; larger and earlier choices win. Calls cost up to 2^n checks for n
     * candidates.
     */
    fun resolveCameraFeatures(
        sessionSpec: SessionSpec,
        candidates: ArrayList<CameraFeature>,
        index: Int,
        selected: List<CameraFeature>,
    ): ResolveResult {
        // Base case: every candidate has been decided, so the combined set is validated.
        if (index >= candidates.size) {
            val featureGroup = SetMath.union(sessionSpec.requiredFeatures, selected)
            val featureTypes = featureGroup.map { it.featureType() }
            for (type in ListMath.distinctOf(featureTypes)) {
                val sameType = ArrayList<CameraFeature>()
                for (feature in featureGroup) {
                    if (feature.featureType() == type) {
                        sameType.add(feature)
                    }
                }
                // two features of one kind cannot be combined
                if (sameType.size > 1) {
                    return Unresolved.INSTANCE
                }
            }
            val cameraDetails = target as CameraDetails
            val group = FeatureGroup(featureGroup)
            // Each feature must pass its own support check before the combination as a whole is
            // checked.
            for (feature in featureGroup) {
                if (!feature.isSupportedBy(sessionSpec, cameraDetails)) {
                    return Unresolved.INSTANCE
                }
            }
            // A combination that checkCombination rejects with either exception type counts as
            // unresolvable, not as an error.
            try {
                CommonUtils.checkCombination(cameraDetails, sessionSpec, group)
            } catch (_: IllegalArgumentException) {
                return Unresolved.INSTANCE
            } catch (_: CombinationException) {
                return Unresolved.INSTANCE
            }
            return Resolved(FeatureGroup(featureGroup))
        }
        // first try with the candidate at this index included, then without it
        val withCandidate = resolveCameraFeatures(
            sessionSpec,
            candidates,
            index + 1,
            ListMath.withItem(candidates[index], selected),
        )
        // Only a Resolved result ends the search early; Unresolved falls through to the branch
        // without the candidate.
        if (withCandidate is Resolved) {
            return withCandidate
        }
        return resolveCameraFeatures(sessionSpec, candidates, index + 1, selected)
    }

    /**
     * Kind 7 builds a context factory, kind 21 builds the event store, and every other kind builds
     * the schema helper.
     */
    override fun get(): Any? {
        when (kind) {
            7 -> {
                val context = (target as InstanceHolder).instance as Context
                val primaryClock = ClockSource(22)
                val secondaryClock = ClockSource(21)
                return ClockedContextFactory(context, primaryClock, secondaryClock)
            }
            21 -> {
                val primaryClock = ClockSource(22)
                val secondaryClock = ClockSource(21)
                // For kind 21, target is another handler whose get must yield the SchemaHelper, so
                // these handlers chain.
                val schema = (target as MultiplexedHandler).get() as SchemaHelper
                return SqlEventStore(primaryClock, secondaryClock, StoreConfig.DEFAULT, schema)
            }
            else -> {
                val context = (target as ValueProvider).get() as Context
                // The helper is created with schema version 4.
                return SchemaHelper(4, context, "com.google.android.datatransport.events")
            }
        }
    }

    /**
     * Retained subscriptions are never removed here.
     */
    fun removeListener(subscription: Subscription) {
        if (!subscription.retained) {
            val registry = target as ListenerRegistry
            // The list is locked so removal does not race with other code that locks the same list
            // while iterating or adding.
            synchronized(registry.listeners) {
                registry.listeners.remove(subscription)
            }
        }
    }

    /**
     * Logs the error, wraps a non-Exception throwable so listeners always get an Exception, and
     * hands it to both session listeners.
     */
    fun reportError(error: Throwable) {
        val session = target as SyncSession
        Log.e("n", error.message ?: error.toString(), error)
        val exception: Exception = if (error is Exception) {
            error
        } else {
            Exception(error)
        }
        // Both calls are posted to the main thread, the error listener first, so listener code
        // never runs on the reporting thread.
        MainThreadRunner.post(DeferredCall(14, session.errorListener, exception))
        MainThreadRunner.post(DeferredCall(12, session.failureListener, exception))
    }

    private fun ignoreError(error: Throwable) {
    }

    /**
     * Kind 17 prunes old events; every other kind reschedules delivery for contexts that still
     * have events.
     */
    override fun runDatabaseTask(): Any? {
        when (kind) {
            17 -> {
                val store = target as SqlEventStore
                // For example, now at 100,000,000 ms with a 86,400,000 ms maximum age gives a
                // cutoff of 13,600,000, and only events stamped before that are deleted.
                val cutoff = store.clock.currentTime() - store.config.maxAgeMillis
                val database = store.database()
                database.beginTransaction()
                val deleted: Int
                try {
                    // The delete count is returned only when the transaction commits; on an
                    // exception endTransaction rolls it back and the exception propagates.
                    deleted = database.delete("events", "timestamp_ms < ?", arrayOf(cutoff.toString()))
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return deleted
            }
            else -> {
                val rescheduler = target as PendingRescheduler
                val database = (rescheduler.eventStore as SqlEventStore).database()
                database.beginTransaction()
                val contexts: List<DeliveryContext>
                try {
                    // The join keeps only contexts that still own at least one event, and distinct
                    // stops a context from appearing once per event.
                    contexts = SqlEventStore.readCursor(
                        database.rawQuery(
                            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                            arrayOf<String>(),
                        ),
                        ContextRows.READER,
                    ) as List<DeliveryContext>
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Scheduling runs after the transaction has ended, so the scheduler never runs
                // while the read transaction is open.
                for (context in contexts) {
                    rescheduler.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Copies the frame's first plane into a byte array; when the metadata quirk is present, it
     * tries to drop leading bytes that come before a real start-of-image marker.
     */
    fun extractJpegBytes(input: JpegInput, format: Int): ImagePacket {
        val packet = input.packet
        val image = packet.data as ImageFrame
        val quirk = (target as JpegQuirkHolder).jpegQuirk
        var start = 0
        var bytes: ByteArray
        // With no quirk the full buffer is copied unchanged.
        if (quirk != null) {
            val buffer = image.planes()[0].buffer()
            val capacity = buffer.capacity()
            bytes = ByteArray(capacity)
            (buffer as Buffer).rewind()
            buffer.get(bytes)
            // Both scans start at offset 2, just past the leading two-byte marker, so the marker
            // at offset 0 is never matched again.
            var searchOffset = 2
            var markerOffset = 2
            while (true) {
                // A segment is a 0xFF byte (-1 as a signed byte), a marker byte and a two-byte
                // big-endian length that counts itself but not the two marker bytes.
                if (markerOffset + 4 <= capacity && bytes[markerOffset].toInt() == -1) {
                    // For example, a segment at offset 2 with length bytes 0x00 0x10 moves
                    // markerOffset to 2 + 16 + 2 = 20. Reaching marker -38 leaves start at 0, so
                    // the whole buffer is kept.
                    if (bytes[markerOffset + 1].toInt() != -38) {
                        // skip over this segment to the next marker
                        markerOffset += (((bytes[markerOffset + 2].toInt() and 0xff) shl 8) or (bytes[markerOffset + 3].toInt() and 0xff)) + 2
                        continue
                    }
                } else {
                    // marker chain broken: look for the next start-of-image marker
                    while (true) {
                        // Scans byte by byte for the pair -1, -40; if none is found, start becomes
                        // -1 and the full copy made above is returned.
                        val next = searchOffset + 1
                        if (next >= capacity) {
                            start = -1
                            break
                        }
                        if (bytes[searchOffset].toInt() == -1 && bytes[next].toInt() == -40) {
                            start = searchOffset
                            break
                        }
                        searchOffset = next
                    }
                    if (start == -1) {
                        break
                    }
                }
                // Trims from start to the buffer's limit, dropping any bytes before a marker that
                // was found later on.
                bytes = Arrays.copyOfRange(bytes, start, buffer.limit())
                break
            }
        } else {
            val buffer = image.planes()[0].buffer()
            bytes = ByteArray(buffer.capacity())
            (buffer as Buffer).rewind()
            buffer.get(bytes)
        }
        val exif = packet.exif
        // A packet without Exif fails here with NullPointerException, before any output packet is
        // built.
        Objects.requireNonNull(exif)
        return ImagePacket(
            bytes,
            exif,
            format,
            packet.size,
            packet.cropRect,
            packet.rotationDegrees,
            packet.transform,
            packet.captureMetadata,
        )
    }

    /**
     * Stores CREATED unconditionally, then throws NullPointerException if the value it replaced
     * was CREATING.
     */
    fun markCreated() {
        val cell = target as AtomicCell
        if (AtomicCell.UPDATER.getAndSet(cell, CreationState.CREATED) == CreationState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * A lens facing of -1 is rejected; accepted values go into the insertion-ordered set that
     * createTarget makes for kind 8.
     */
    fun addLensFacing(lensFacing: Int) {
        Validation.require("The specified lens facing is invalid.", lensFacing != -1)
        (target as LinkedHashSet<Any?>).add(LensFacingFilter(lensFacing))
    }

    /**
     * Kinds 9 and 10 release their held frame or resource only on failure; other kinds do nothing.
     */
    override fun onFailure(throwable: Throwable) {
        when (kind) {
            9 -> (target as ImageFrame).close()
            10 -> (target as ClosableResource).close()
            else -> return
        }
    }

    /**
     * Kinds 9 and 10 do nothing on success; every other kind runs its pending action.
     */
    override fun onSuccess(obj: Any?) {
        when (kind) {
            9 -> return
            10 -> return
            else -> {
                (target as PendingAction).run()
                return
            }
        }
    }

    /**
     * A compare-and-set loop that retries until no other writer has changed the cell between
     * reading and replacing it.
     */
    fun updateState(newState: CacheState) {
        val stateCell = target as StateCell
        var current: Any?
        var updated: Any?
        do {
            // Failed or uninitialized states are always replaced. Loaded is replaced only by a
            // newer version, so with loaded version 3 an incoming version 3 is dropped and version
            // 4 wins. Closed is kept as it is, and any other state throws.
            current = stateCell.currentValue()
            updated = current as CacheState?
            if (updated is ReadFailed || updated == Uninitialized.INSTANCE) {
                updated = newState
            } else if (updated is Loaded) {
                if (newState.version > updated.version) {
                    updated = newState
                }
            } else if (updated !is Closed) {
                if (updated is UnexpectedState) {
                    throw IllegalStateException(
                        "This is a bug in DataStore. Please file a bug at: " +
                                "https://issuetracker.google.com/issues/new?component=907884" +
                                "&template=1466542"
                    )
                }
                throw UnmatchedBranchException()
            }
            // Null values are swapped for the shared null symbol before replaceIf, so the expected
            // value matches the cell's stored form.
            val nullSymbol = NullSymbols.NULL
            if (current == null) {
                current = nullSymbol
            }
            if (updated == null) {
                updated = nullSymbol
            }
        } while (!stateCell.replaceIf(current, updated))
    }

    /**
     * Takes the pending value and clears it in one step under its own lock, so a value is consumed
     * only once.
     */
    fun clearPending() {
        val stillCapture = target as StillCaptureCase
        synchronized(stillCapture.pendingValue) {
            val pending = stillCapture.pendingValue.getAndSet(null)
            if (pending != null) {
                // The setting is reapplied only when the pending value differs from the current
                // one; a null pending value does nothing.
                if (pending != stillCapture.currentSetting()) {
                    stillCapture.applySetting()
                }
                return
            }
        }
    }

    companion object {
        /**
         * Gives each int constructor kind its starting target; kinds not listed share a new
         * SharedMutex.
         */
        private fun createTarget(kind: Int): Any? {
            return when (kind) {
                8 -> LinkedHashSet<Any?>()
                15 -> AtomicInteger(0)
                16 -> StateCells.create(Uninitialized.INSTANCE)
                23 -> null
                else -> SharedMutex()
            }
        }

        /**
         * Returns null when the given use cases can host the feature, otherwise a mismatch naming
         * the use cases it needs. For example, an FPS range feature bound with only a
         * still-capture case reports the preview, video-capture or image-analysis requirement.
         */
        @JvmStatic
        fun checkFeatureSupport(feature: CameraFeature, useCases: List<CameraCase?>): UseCaseMismatch? {
            val hasStillCapture = useCases.any { it is StillCaptureCase }
            val hasPreviewOrVideo = useCases.any { it is PreviewCase || UseCaseChecks.isVideoCapture(it) }
            val hasStreamingCase = useCases.any { it is PreviewCase || it is AnalysisCase || UseCaseChecks.isVideoCapture(it) }
            val hasVideo = useCases.any { UseCaseChecks.isVideoCapture(it) }
            val featureType = feature.featureType()
            var missingUseCases: String? = null
            var description: String
            when (featureType) {
                FeatureKind.IMAGE_FORMAT -> {
                    description = UseCaseType.IMAGE_CAPTURE.toString()
                    if (!hasStillCapture) missingUseCases = description
                }
                FeatureKind.DYNAMIC_RANGE -> {
                    description = UseCaseType.PREVIEW.toString() + " or " + UseCaseType.VIDEO_CAPTURE
                    if (!hasPreviewOrVideo) missingUseCases = description
                }
                FeatureKind.FPS_RANGE -> {
                    description = UseCaseType.PREVIEW.toString() + " or " + UseCaseType.VIDEO_CAPTURE + " or " + UseCaseType.IMAGE_ANALYSIS
                    if (!hasStreamingCase) missingUseCases = description
                }
                FeatureKind.VIDEO_STABILIZATION -> {
                    val mode = (feature as StabilizationFeature).mode
                    // Stabilization modes other than PREVIEW and ON add no use-case requirement.
                    when (mode) {
                        StabilizationMode.PREVIEW -> {
                            description = UseCaseType.PREVIEW.toString() + " or " + UseCaseType.VIDEO_CAPTURE + " or " + UseCaseType.IMAGE_ANALYSIS
                            if (!hasStreamingCase) missingUseCases = description
                        }
                        StabilizationMode.ON -> {
                            description = UseCaseType.VIDEO_CAPTURE.toString()
                            if (!hasVideo) missingUseCases = description
                        }
                        else -> {
                        }
                    }
                }
                FeatureKind.RECORDING_QUALITY -> {
                    description = UseCaseType.VIDEO_CAPTURE.toString()
                    if (!hasVideo) missingUseCases = description
                }
                else -> throw UnmatchedBranchException()
            }
            return missingUseCases?.let { UseCaseMismatch(it, feature) }
        }

        /**
         * Encodes the YUV frame's crop region to JPEG at the requested quality and rotation, reads
         * Exif back from the encoded bytes, and resets the packet's geometry to match the cropped
         * output. Encoder failures throw CaptureFailure code 1, and Exif read failures throw code
         * 0.
         */
        @JvmStatic
        @Throws(CaptureFailure::class)
        fun encodeJpegWithExif(input: JpegInput): ImagePacket {
            val packet = input.packet
            val image = packet.data as ImageFrame
            val cropRect = packet.cropRect
            val jpegBytes = try {
                YuvJpegEncoder.encode(image, cropRect, input.quality, packet.rotationDegrees)
            } catch (e: ConversionException) {
                throw CaptureFailure("Failed to encode the image to JPEG.", 1, e)
            }
            val exif = try {
                ExifData(ExifStreamReader(ByteArrayInputStream(jpegBytes)))
            } catch (e: IOException) {
                throw CaptureFailure("Failed to extract Exif from YUV-generated JPEG", 0, e)
            }
            // The output is exactly the crop: a crop from (100,50) to (740,530) gives size
            // 640x480, rect (0,0,640,480), and a transform shifted by (-100,-50).
            val size = Size(cropRect.width(), cropRect.height())
            val rect = Rect(0, 0, cropRect.width(), cropRect.height())
            // shift the transform so that it starts at the crop origin
            val matrix = Matrix(packet.transform)
            matrix.postTranslate(-cropRect.left.toFloat(), -cropRect.top.toFloat())
            return ImagePacket(jpegBytes, exif, ImageFormat.JPEG, size, rect, packet.rotationDegrees, matrix, packet.captureMetadata)
        }
    }
}
