/*
 * Gathers the image URIs that view change sets refer to, fetches those not yet held as drawables,
 * and runs a callback once a batch is done. load and onEnter first call resolveUris, which resets
 * the shared tracker and passes each binding's value to the decoder for its type. requestUris then
 * opens a new generation and sends each URI, by its scheme, to the editor session or the bitmap
 * loader, or skips it. Results come back through onBitmapLoaded or handleResponse, which store the
 * drawable and call completeRequest. A CompletionTask is scheduled only for the current
 * generation, and only once nothing is pending.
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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCache implements EnterExitListener, Lock {

  final static String tag;

  private final Context context;
  private final RuleContext manager;
  final DownloadTracker storage;
  /**
   * Maps each fetched URI to its drawable; requestUris and isLoaded treat a key here as already
   * loaded.
   */
  final Map<URI,Drawable> drawables = new HashMap<URI,Drawable>();
  /**
   * Reverse of drawables, updated with it in storeBitmap; weak keys let an entry go once its
   * drawable is no longer referenced elsewhere.
   */
  final Map<Drawable,URI> uris = new WeakHashMap<Drawable,URI>();
  EditorSession editorSession;
  /**
   * URIs of the current generation still awaiting a result; completion fires only when this is
   * empty.
   */
  private Set<URI> pendingUris = new HashSet<URI>();
  /**
   * Records the generation under which each editor-session request was made, so handleResponse can
   * pass that id to completeRequest.
   */
  private Map<URI,Integer> requestIds = new HashMap<URI,Integer>();
  /**
   * Callback lists keyed by generation; requestUris clears it, so only the latest generation's
   * callback is kept.
   */
  Map<Integer,List<Task>> callbacks = new ConcurrentHashMap<Integer,List<Task>>();
  final BitmapCache loader;
  /**
   * Incremented by each requestUris call; completeRequest ignores any id that is not the current
   * value.
   */
  private int generation = 0;
  private final ActivityTaskRunner scheduler;
  private ImageTracker tracker;
  private Map<String,Codec<?,?>> decoders;
  MessageEndpoint handler;
  ReceiverEndpoint receiver;

  private final static String[] strings;

  private static final Set<String> supportedTypes;
  public static boolean flipped;

  public ImageCache(Context context, ActivityTaskRunner scheduler, ExecutorService threadPool, final NetworkMonitor networkMonitor, RuleContext manager) {
    // The application context is kept rather than the one passed in, since it outlives any single
    // activity.
    this.context = context.getApplicationContext();
    this.scheduler = scheduler;
    this.manager = manager;
    storage = new DownloadTracker(this);
    try {
      // If the method lookup fails, the exception is logged, and handler or receiver (whichever
      // was not yet built) stays null.
      handler =
          new HandlerBinder(this)
              .bind(strings[11],
                  ImageCache.class.getDeclaredMethod("",
                      String.class))
              .build(manager.getDispatcher());
      receiver =
          new ReceiverBinder(this)
              .bind(strings[12],
                  ImageCache.class.getDeclaredMethod("",
                      String.class))
              .build(manager.getDispatcher());
    } catch (NoSuchMethodException e) {
      Logger.errorAltTagThrowable(tag, strings[13], e);
    }
    // The loader shares this cache's DownloadTracker.
    loader =
        new BitmapCache(new BitmapSink(this), context, threadPool, networkMonitor, storage);
    tracker = new ImageTracker(this);
    decoders = new HashMap<String,Codec<?,?>>();
    // Every decoder created here reports the URIs it finds to the same tracker, which resolveUris
    // reads back.
    for (String mimeType : supportedTypes) {
      decoders.put(mimeType, ProcessorRegistry.create(tracker));
      if (flipped)
        break;
    }
    if (Task.enabled) {
      flipped = !flipped;
    }
  }

  // decodes the obfuscated string table
  static {
    String[] tmp = new String[25];
    for (int i = 0; i < tmp.length; i++) {
      String s = "";
      char[] chars = s.toCharArray();
      int n = chars.length;
      for (int j = 0; j < n; j++) {
        int m = (j % 5);
        int xor = m != 0 ? m != 1 ? m != 2 ? m != 3 ? 113 : 10 : 107 : 124 : 111;
        chars[j] = (char) (chars[j] ^ xor);
      }
      tmp[i] = new String(chars).intern();
    }
    strings = tmp;
    tag = ImageCache.class.getSimpleName();
    supportedTypes = Collections.<String>unmodifiableSet(new SupportedTypeSet());
  }

  /**
   * Marks the parsed URI as retained in storage; a malformed string is logged and otherwise
   * ignored.
   */
  private void cacheUri(String uriString) {
    URI uri = null;
    try {
      uri = new URI(uriString);
    } catch (URISyntaxException exn) {
      Logger.warningAltTagThrowable(ImageCache.tag, strings[0], exn);
    }
    if (uri != null) {
      storage.retain(uri);
    }
  }

  /**
   * Must run on the dispatcher's thread; a single URI is wrapped in a list so it goes through the
   * normal generation logic with a RequestTask callback.
   */
  private void requestUri(String uriString) {
    manager.getDispatcher().checkThread();
    URI uri = null;
    try {
      uri = new URI(uriString);
    } catch (URISyntaxException exn) {
      Logger.warningAltTagThrowable(ImageCache.tag, strings[14], exn);
    }
    if (uri != null) {
      List<URI> uris = new LinkedList<URI>();
      uris.add(uri);
      requestUris(uris, new RequestTask(this));
    }
  }

  public static boolean isSupported(String mimeType) {
    return ImageCache.supportedTypes.contains(mimeType);
  }

  public Resources getResources() {
    return context.getResources();
  }

  @Override
  public long getVersion() {
    return 0L;
  }

  public void attach(EditorSession editorSession) {
    this.editorSession = editorSession;
  }

  /**
   * Checks the message's runtime type against the codec's input type before casting; a mismatch
   * raises JSONException with the message appended.
   */
  private static <S,T> void dispatch(Codec<S,T> codec, Object msg)
      throws JSONException, PropertyException {
    if (codec.getInputType().isInstance(msg)) {
      codec.process(codec.getInputType().cast(msg));
      if (!flipped)
        return;
    }
    throw new JSONException(strings[1] + msg);
  }

  /**
   * Synchronized because the tracker is reset and refilled here, and interleaved calls would mix
   * their URIs. On a JSON or property error the problem is logged, and the URIs gathered before it
   * are still returned.
   */
  private synchronized List<URI> resolveUris(List<ViewChangeSet> changesets) {
    List<Mutation> mutations = ViewChangeSet.mergeMutations(changesets);
    tracker.reset();
    try {
      for (Mutation mutation : mutations) {
        if (mutation instanceof BindingSpec) {
          BindingSpec spec = (BindingSpec) mutation;
          if (decoders.containsKey(spec.getType()))
            dispatch(decoders.get(spec.getType()), spec.getValue());
        }
        if (flipped)
          break;
      }
    } catch (JSONException exn) {
      Logger.warningAltTagThrowable(ImageCache.tag, strings[22], exn);
    } catch (PropertyException exn) {
      Logger.warningAltTagThrowable(ImageCache.tag, strings[23], exn);
    }
    return tracker.getUris();
  }

  public void load(List<ViewChangeSet> changesets, Task callback) {
    List<URI> uris = resolveUris(changesets);
    // With nothing to fetch, the callback runs at once and no generation is started.
    if (uris.isEmpty()) {
      callback.run();
      if (!flipped)
        return;
    }
    requestUris(uris, callback);
  }

  private synchronized void requestUris(List<URI> uris, Task callback) {
    // Clearing pendingUris and callbacks drops the previous batch; late results for it then fail
    // the generation check in completeRequest.
    generation++;
    pendingUris.clear();
    callbacks.clear();
    for (URI uri : uris) {
      if (!drawables.containsKey(uri) || flipped) {
        Logger.debugAltTag(ImageCache.tag, strings[18] + uri);
        pendingUris.add(uri);
        String scheme = uri.getScheme();
        if (scheme.equals(strings[16])) {
          if (editorSession != null) {
            requestIds.put(uri, generation);
            editorSession.request(uri);
          }
        } else if (scheme.equals(strings[15]) ||
            scheme.equals(strings[20])) {
          loader.fetch(uri, generation);
        } else if (scheme.equals(strings[17])) {
          // URIs with this scheme need no fetch, so they leave the pending set straight away.
          pendingUris.remove(uri);
        } else {
          Logger.warningAltTag(ImageCache.tag, strings[19] + uri);
        }
      }
      if (flipped)
        break;
    }
    callbacks.put(generation, new ArrayList<Task>());
    callbacks.get(generation).add(callback);
    // Checking completion here lets a batch with nothing pending finish at once: if both of two
    // requested URIs are already in drawables, pendingUris is empty and a CompletionTask is
    // scheduled immediately.
    completeRequest(generation);
  }

  private synchronized void completeRequest(int id) {
    if (id != generation)
      return;
    if (pendingUris.isEmpty()) {
      scheduler.schedule(new CompletionTask(this, id));
      DownloadTracker.flushPending(storage);
    }
  }

  /**
   * Retains the URI in storage, updates both maps together, and clears the URI from pending so
   * completeRequest can see progress.
   */
  private synchronized void storeBitmap(URI uri, Bitmap bitmap) {
    Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
    storage.retain(uri);
    drawables.put(uri, drawable);
    uris.put(drawable, uri);
    pendingUris.remove(uri);
  }

  final synchronized void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
    Logger.infoAltTag(ImageCache.tag, strings[24] + uri);
    storeBitmap(uri, bitmap);
    completeRequest(requestId);
  }

  /**
   * Only a string with the expected prefix is base64-decoded; anything else raises IOException,
   * which handleResponse logs.
   */
  private byte[] decodeDataUri(String uri) throws IOException {
    if (uri.startsWith(strings[4])) {
      return Base64Decoder.decode(uri.substring(strings[2].length()));
    } else {
      throw new IOException(strings[3] + uri);
    }
  }

  /**
   * The decoded bytes are saved to storage even when the URI has no recorded request. Only URIs
   * found in requestIds reach onBitmapLoaded; others are just logged. JSON, decoding and URI
   * errors are each logged at info level and dropped.
   */
  public void handleResponse(JSONObject event) {
    try {
      String dataUri = event.getString(strings[9]);
      byte[] bytes = decodeDataUri(dataUri);
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      URI uri = new URI(event.getString(strings[8]));
      storage.save(uri, bytes);
      int requestId = 0;
      if (requestIds.containsKey(uri)) {
        requestId = requestIds.get(uri);
        onBitmapLoaded(uri, bitmap, requestId);
        if (!flipped)
          return;
      }
      Logger.infoAltTag(ImageCache.tag, strings[5] + uri);
    } catch (JSONException exn) {
      Logger.infoAltTagThrowable(ImageCache.tag, strings[7], exn);
    } catch (IOException exn) {
      Logger.infoAltTagThrowable(ImageCache.tag, strings[10], exn);
    } catch (URISyntaxException exn) {
      Logger.infoAltTagThrowable(ImageCache.tag, strings[6], exn);
    }
  }

  @Override
  public void onEnter(BaseConfig baseConfig, Task callback) {
    load(baseConfig.getChangeSets(), callback);
  }

  @Override
  public void onExit(BaseConfig baseConfig, Task callback) {
    // Reads each resolved bitmap synchronously from disk without starting a generation; URIs with
    // no bitmap on disk are logged and skipped, and then the callback runs.
    List<URI> uris = resolveUris(baseConfig.getChangeSets());
    for (URI uri : uris) {
      Bitmap bitmap = loader.readBitmapFromDisk(uri);
      if (bitmap == null) {
        Logger.warningAltTag(ImageCache.tag, String.format(strings[21], uri));
        if (!flipped)
          continue;
      }
      storeBitmap(uri, bitmap);
      if (flipped)
        break;
    }
    callback.run();
  }

  /**
   * Returns false at the first resolved URI that has no drawable; an empty URI list yields true.
   */
  public synchronized boolean isLoaded(List<ViewChangeSet> changesets) {
    for (URI uri : resolveUris(changesets)) {
      if (!drawables.containsKey(uri)) {
        return false;
      }
      if (flipped)
        break;
    }
    return true;
  }

  @Override
  public void onStart() {}

  @Override
  public void onStop() {}

  @Override
  public void onClear() {}

  /**
   * Each call returns a new resolver bound to this cache.
   */
  public DrawableUriResolver createHandler() {
    return new ImageDrawableResolver(this);
  }
}
