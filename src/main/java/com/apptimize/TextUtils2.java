/*
 * Loads the images named by experiment items and reports, for each request, whether they all
 * arrived. resolveUris runs each slot value through the encoder for its type, and the shared
 * placeholder collects the URIs. startFetch labels the request, skips URIs already cached or in
 * flight, and sends each remaining URI by scheme either to the image listener or to the
 * disk-backed downloader. Each arrival passed to deliver, where a null bitmap marks a miss, either
 * fills drawableCache or raises the failure mark in latestRequest. Once no URI is pending,
 * notifyCallbacks resolves every waiting callback: success if its label is newer than the last
 * failure, and failure otherwise.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class TextUtils2 implements EventDispatcher2, Lifecycle {
    /**
     * Decoded once at class load; the rest of the class refers to log messages, schemes and JSON
     * keys only by their index in this table.
     */
    private static final String[] strings = decodeStrings(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
    });
    static final String TAG = TextUtils2.class.getSimpleName();
    /**
     * Read-only view of the scheme set. The constructor gives each member its own encoder, and
     * isKnownScheme tests membership.
     */
    private static final Set<String> KNOWN_SCHEMES = Collections.unmodifiableSet(new SchemeSet());
    final EventTracker interceptor;
    final EventTracker secondaryInterceptor;
    private final Map<String, DrawableEncoder> handlers;
    /**
     * Timeout per URI sent to the image listener; onBitmapLoaded cancels and removes it once that
     * URI arrives.
     */
    final Map<URI, ScheduledFuture<?>> timeouts;
    /**
     * Source of request labels; the first call to startFetch gets label 1.
     */
    private final AtomicInteger requestCounter;
    // Highest request label that saw a failed load.
    private final AtomicInteger latestRequest;
    private final Context context;
    final BitmapDiskCache downloader;

    /**
     * Reverse lookup from a cached drawable to its URI. The weak keys let an entry go once nothing
     * else holds the drawable.
     */
    final Map<Drawable, URI> uriByDrawable;
    private final PlaceholderDrawable placeholder;
    /**
     * Loaded images by URI. A URI in this map is skipped by startFetch and counts as present for
     * isCached.
     */
    final Map<URI, Drawable> drawableCache;
    /**
     * URIs with a fetch in flight. notifyCallbacks waits until this set is empty, and startFetch
     * uses the return value of add to skip URIs already in it.
     */
    private final Set<URI> pendingUris;
    /**
     * Callbacks of unresolved requests, keyed by request label.
     */
    private final Map<Integer, LoadCallback> pendingCallbacks;
    final SdkContext config;
    final DiskCacheIndex diskCache;
    ImageRequestHandler listener;

    public TextUtils2(Context context, ExecutorService executorService, NetworkGate networkGate, SdkContext config) {
        drawableCache = new ConcurrentHashMap();
        uriByDrawable = Collections.synchronizedMap(new WeakHashMap());
        pendingUris = Collections.newSetFromMap(new ConcurrentHashMap());
        timeouts = new ConcurrentHashMap();
        requestCounter = new AtomicInteger(0);
        // Starts at -1 so that, before any failure, every label (the first is 1) compares as newer
        // and succeeds.
        latestRequest = new AtomicInteger(-1);
        pendingCallbacks = new ConcurrentHashMap();
        diskCache = new DiskCacheIndex(this);
        // Keeps the application context rather than the one passed in, so a shorter-lived context
        // is not retained.
        this.context = context.getApplicationContext();
        this.config = config;
        this.downloader = new BitmapDiskCache(new BitmapLoadListener(this), context, executorService, networkGate, this.diskCache);
        this.placeholder = new PlaceholderDrawable(this);
        this.handlers = new HashMap();
        Iterator schemes = KNOWN_SCHEMES.iterator();

        // Each known scheme gets its own encoder, and all of them are built around the same
        // placeholder, which is where resolveUris later reads the URIs from.
        while(schemes.hasNext()) {
            String scheme = (String)schemes.next();
            this.handlers.put(scheme, DrawableEncoder.create(this.placeholder));
        }

        EventTracker primary = null;
        EventTracker secondary = null;

        // If the first lookup throws, neither tracker is built; if only the second throws, the
        // first is kept. The final fields are assigned after the try block so that they get a
        // value on every path, which is null when a lookup failed.
        try {
            primary = (new MethodBinder(this)).addMethod(strings[26], TextUtils2.class.getDeclaredMethod("", String.class)).build(config.getSession());
            secondary = (new MethodBinder(this)).addMethod(strings[25], TextUtils2.class.getDeclaredMethod("", String.class)).build(config.getSession());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorTaggedThrowable(TAG, strings[24], e);
        }

        this.interceptor = primary;
        this.secondaryInterceptor = secondary;
    }

    public static boolean isKnownScheme(String scheme) {
        return KNOWN_SCHEMES.contains(scheme);
    }

    /**
     * Marks the URI as used in the disk cache index without loading anything. A malformed string
     * is logged and ignored.
     */
    private void fetchUri(String uriToFetch) {
        URI uri = null;

        try {
            uri = new URI(uriToFetch);
        } catch (URISyntaxException e) {
            ApptimizeLog.warningTaggedThrowable(TAG, strings[6], e);
        }

        if (uri != null) {
            this.diskCache.touch(uri);
        }

    }

    /**
     * Starts a one-URI request that is answered through a UrlLoadCallback. It calls startFetch
     * directly, so an unparsable string starts no request and no callback runs.
     */
    private void loadUrl(String uriToFetch) {
        this.config.getSession().prepare();
        URI uri = null;

        try {
            uri = new URI(uriToFetch);
        } catch (URISyntaxException e) {
            ApptimizeLog.warningTaggedThrowable(TAG, strings[18], e);
        }

        if (uri != null) {
            List<URI> list = new LinkedList();
            list.add(uri);
            this.startFetch(list, new UrlLoadCallback(this));
        }
    }

    @Override
    public long getStateValue() {
        return 0L;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    public Resources getResources() {
        return this.context.getResources();
    }

    public void setListener(ImageRequestHandler listener) {
        this.listener = listener;
    }

    /**
     * Runs one conversion only for its side effects, and the result of toView is discarded. A
     * value of the wrong type raises a JSONException, which resolveUris uses as the signal to try
     * a fallback converter.
     */
    private static <S, T> void applyConverted(Converter<S, T> converter, Object value) throws JSONException, ApplyException {
        ApptimizeLog.debugNoTrace(TAG, strings[23] + converter + strings[22] + value);
        if (converter.getModelClass().isInstance(value)) {
            converter.toView(converter.getModelClass().cast(value));
        } else {
            throw new JSONException(strings[21] + value);
        }
    }

    private List<URI> resolveUris(List<ExperimentItem> items) {
        List<Element> elements = ExperimentItem.toElements(items);
        // Clearing first means the result holds only URIs from this call's items. isCached and
        // dispatch also call this method, so each call replaces the previous list.
        this.placeholder.clearUris();

        try {
            Iterator iterator = elements.iterator();

            while(iterator.hasNext()) {
                Element element = (Element)iterator.next();
                if (element instanceof Slot) {
                    Slot slot = (Slot)element;
                    if (this.handlers.containsKey(slot.getType())) {
                        DrawableEncoder handler = this.handlers.get(slot.getType());

                        try {
                            applyConverted(handler, slot.getValue());
                        } catch (JSONException e) {
                            // Fall back to the converter registered for the value's own type.
                            Converter converter = handler.converterFor(slot.getValueType());
                            if (converter != null) {
                                // A failure in the fallback is not caught here. It reaches the
                                // outer catch, which ends the whole loop, so all later slots are
                                // skipped.
                                applyConverted(converter, slot.getValue());
                                continue;
                            }

                            ApptimizeLog.warningTaggedThrowable(TAG, strings[4], e);
                        }
                    }
                }
            }
        } catch (ApplyException e) {
            // An ApplyException from either converter also ends the loop, and the URIs gathered so
            // far are still returned.
            ApptimizeLog.warningTaggedThrowable(TAG, strings[5], e);
        } catch (JSONException e) {
            ApptimizeLog.warningTaggedThrowable(TAG, strings[5], e);
        }

        ApptimizeLog.debugNoTrace(TAG, strings[3] + this.placeholder.getUris());
        return this.placeholder.getUris();
    }

    public void load(List<ExperimentItem> items, LoadCallback callback) {
        List<URI> uris = this.resolveUris(items);
        this.fetchAll(uris, callback);
    }

    public void fetchAll(List<URI> uris, LoadCallback callback) {
        // An empty list succeeds at once, without taking a label or waiting on pending URIs.
        if (uris.isEmpty()) {
            callback.onSuccess();
        } else {
            this.startFetch(uris, callback);
        }

    }

    private void startFetch(List<URI> uris, LoadCallback callback) {
        // Each call takes a new label, even when every URI is already cached or in flight.
        int requestLabel = this.requestCounter.incrementAndGet();
        Iterator iterator = uris.iterator();

        URI uri;
        while(iterator.hasNext()) {
            uri = (URI)iterator.next();
            // add returns false for a URI already in flight, so that URI is fetched only once and
            // this request waits alongside the others.
            if (!this.drawableCache.containsKey(uri) && this.pendingUris.add(uri)) {
                ApptimizeLog.debugTagged(TAG, strings[8] + uri);
                String scheme = uri.getScheme();
                // URIs with the strings[9] scheme go to the image listener, and those with the
                // strings[11] or strings[12] schemes go to the downloader. Any other scheme is
                // taken out of the pending set again so it cannot block the callbacks. It counts
                // neither as cached nor as a failure, and a warning is logged unless the scheme is
                // strings[7].
                if (scheme.equals(strings[9])) {
                    this.scheduleFetch(uri, requestLabel);
                } else if (!scheme.equals(strings[11]) && !scheme.equals(strings[12])) {
                    this.pendingUris.remove(uri);
                    if (!scheme.equals(strings[7])) {
                        ApptimizeLog.warningTagged(TAG, strings[10] + uri);
                    }
                } else {
                    this.downloader.scheduleLoad(uri);
                }
            }
        }

        // Registered before notifyCallbacks runs, so a request whose URIs were all cached or
        // dropped resolves right away, provided nothing else is pending.
        this.pendingCallbacks.put(requestLabel, callback);
        this.notifyCallbacks();
    }

    private void scheduleFetch(URI uri, int requestLabel) {
        if (this.listener != null && this.listener.isAvailable()) {
            // Timeout of 500 ms per URI, which onBitmapLoaded cancels when the image arrives.
            ScheduledFuture timeout = ExecutorHolder.scheduler.schedule(new ImageTimeoutTask(this, uri), 500L, TimeUnit.MILLISECONDS);
            this.timeouts.put(uri, timeout);
            this.listener.requestImage(uri);
        } else {
            // Without an available listener, the URI is delivered at once as missing, which counts
            // as a failure.
            this.deliver(uri, null);
        }

    }

    private void notifyCallbacks() {
        // Callbacks are resolved only when no URI of any request is in flight, so one slow URI
        // holds back every waiting request.
        if (this.pendingUris.isEmpty()) {
            // Takes a snapshot of the labels. latestRequest is read once, so every callback in
            // this pass is judged against the same failure mark.
            List<Integer> callbacks = new ArrayList(this.pendingCallbacks.keySet());
            Integer label = this.latestRequest.get();
            Iterator iterator = callbacks.iterator();

            while(true) {
                Integer callbackLabel;
                LoadCallback callback;
                do {
                    if (!iterator.hasNext()) {
                        // The disk index is told the batch is finished only after every callback
                        // in the snapshot has run.
                        this.diskCache.finishBatch();
                        return;
                    }

                    callbackLabel = (Integer)iterator.next();
                    // remove returns null when another pass has already taken this callback, so
                    // each callback runs only once.
                    callback = this.pendingCallbacks.remove(callbackLabel);
                } while(callback == null);

                // Requests started after the latest failure succeeded.
                if (callbackLabel > label) {
                    callback.onSuccess();
                } else {
                    // Example: a failure while the counter stood at 4 sets the mark to 4, so
                    // requests 3 and 4 fail and request 5 succeeds.
                    callback.onFailure();
                }
            }
        }
    }

    private void onBitmapLoaded(URI uri, Bitmap image) {
        // Runs for both hits and misses, so either way the URI is touched in the disk index and
        // leaves the pending set.
        this.diskCache.touch(uri);
        this.pendingUris.remove(uri);
        ScheduledFuture future = this.timeouts.remove(uri);
        if (future != null) {
            // cancel(false) lets a timeout task that has already started run to completion.
            future.cancel(false);
        }

        if (image != null) {
            BitmapDrawable drawable = new BitmapDrawable(this.context.getResources(), image);
            this.drawableCache.put(uri, drawable);
            this.uriByDrawable.put(drawable, uri);
        }

        // Counts as a failure only if nothing is cached for the URI, so a null image for a URI
        // that already has a drawable is ignored. The mark uses the current counter rather than
        // this URI's request. For example, a miss for request 2 that arrives after request 3 began
        // fails both requests.
        if (this.drawableCache.get(uri) == null) {
            this.updateLatest(this.requestCounter.get());
        }

    }

    void deliver(URI uri, Bitmap image) {
        ApptimizeLog.infoTagged(TAG, (image != null ? strings[19] : strings[20]) + uri);
        this.onBitmapLoaded(uri, image);
        this.notifyCallbacks();
    }

    /**
     * Raises latestRequest to the given label and never lowers it. With the mark at 5, a label of
     * 3 leaves it at 5. A failed compareAndSet means another thread changed the value, so it is
     * read again.
     */
    private void updateLatest(int requestLabel) {
        int current;
        do {
            current = this.latestRequest.get();
        } while(current < requestLabel && !this.latestRequest.compareAndSet(current, requestLabel));

    }

    /**
     * Takes a response carrying an encoded image and its URI, and stores the raw bytes in the disk
     * index before delivery. decodeByteArray returns null for bytes that are not an image, and
     * deliver then treats that as a miss. Any parse error is only logged, so the URI stays pending
     * and this call resolves no callback.
     */
    public void handleJsonResponse(JSONObject response) {
        try {
            String dataUri = response.getString(strings[15]);
            byte[] decoded = this.decodeDataUri(dataUri);
            Bitmap image = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            URI uri = new URI(response.getString(strings[13]));
            this.diskCache.store(uri, decoded);
            this.deliver(uri, image);
        } catch (JSONException e) {
            ApptimizeLog.infoTaggedThrowable(TAG, strings[16], e);
        } catch (IOException e) {
            ApptimizeLog.infoTaggedThrowable(TAG, strings[17], e);
        } catch (URISyntaxException e) {
            ApptimizeLog.infoTaggedThrowable(TAG, strings[14], e);
        }

    }

    private byte[] decodeDataUri(String dataUri) throws IOException {
        // Input without the expected prefix raises an IOException, which handleJsonResponse logs.
        // Otherwise the text after a fixed-length header is decoded with ByteEncoder.
        if (!dataUri.startsWith(strings[2])) {
            throw new IOException(strings[0] + dataUri);
        } else {
            return ByteEncoder.decode(dataUri.substring(strings[1].length()));
        }
    }

    @Override
    public void dispatch(SyncMode mode, TreeNode tree, EvalContext evalContext, LoadCallback callback) {
        List uris = this.resolveUris(tree.getRecords());
        // In CACHED mode, images are first read from disk so that startFetch, reached through
        // fetchAll, skips them. When readFromDisk returns null, no failure is recorded and the URI
        // is fetched normally.
        if (mode == SyncMode.CACHED) {
            Iterator iterator = uris.iterator();

            while(iterator.hasNext()) {
                URI uri = (URI)iterator.next();
                if (!this.drawableCache.containsKey(uri)) {
                    Bitmap image = this.downloader.readFromDisk(uri);
                    if (image != null) {
                        this.onBitmapLoaded(uri, image);
                    }
                }
            }
        }

        this.fetchAll(uris, callback);
    }

    public ConfigContext createBuilder() {
        return new ImageConfigContext(this);
    }

    /**
     * Returns true when every resolved URI is in memory, including when there are none. It re-runs
     * resolveUris, which replaces the placeholder's URI list.
     */
    public boolean isCached(List<ExperimentItem> items) {
        Iterator iterator = this.resolveUris(items).iterator();

        URI uri;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            uri = (URI)iterator.next();
        } while(this.drawableCache.containsKey(uri));

        return false;
    }

    // Decodes the string table with a rotating five-value XOR key.
    private static String[] decodeStrings(String[] encoded) {
        // The output keeps the order and lengths of the input, and interning makes equal entries
        // share one instance.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 18;
                        break;
                    case 2:
                        key = 17;
                        break;
                    case 3:
                        key = 37;
                        break;
                    default:
                        key = 110;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    // Flag read by guard lines of StateListDrawableConverter (always 0).
    static int depth;
}
