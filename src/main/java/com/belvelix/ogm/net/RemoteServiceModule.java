/*
 * Queues protobuf requests and sends them over HTTPS POST to a remote service, batched by the
 * upper 32 bits of each request id. Each enqueue makes sure one flush task is pending on the
 * background executor. That task resolves a root host if needed, drains up to the batch size,
 * posts each group to the host cached for its shard, and loops until the queue is empty. Network
 * failures put requests back on the queue and schedule a retry after the configured delay. A
 * read-write lock guards the destroyed flag and the pending flush future, and the host map is
 * persisted as a JSON setting.
 */
package com.belvelix.ogm.net;

import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.belvelix.ogm.OriginMobile;
import com.belvelix.ogm.OriginModule;
import com.belvelix.ogm.PendingResponse;
import com.belvelix.ogm.util.ProtobufMessage;
import com.belvelix.ogm.util.ProtobufReader;
import com.belvelix.ogm.util.ProtobufWriter;
import com.belvelix.ogm.util.Sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteServiceModule extends OriginModule {
	/**
	 * Timeouts and the retry delay are already in milliseconds; the Provider has replaced any zero
	 * with its default.
	 */
	private final int connectTimeoutMs;
	private final int retryDelayMs;
	final int readTimeoutMs;

	/**
	 * Maximum number of requests drained in one pass of flushQueue; never zero, since the Provider
	 * maps zero to 64.
	 */
	private final int exchangeBatchSize;
	/**
	 * True when no root host was configured, so the built-in hosts are tried and the resolved root
	 * may replace rootHost.
	 */
	private final boolean useDefaultHosts;
	private final ConnectivityModule connectivity;
	/**
	 * Guards destroyed and flushFuture: enqueue and flushQueue check them under the read lock and
	 * take the write lock only to start or clear a flush.
	 */
	private final ReadWriteLock stateLock;
	private boolean destroyed;
	/**
	 * Non-null while a flush run is submitted or scheduled; enqueue submits no other while it is
	 * set, and flushQueue clears it when nothing is left to send.
	 */
	ListenableFuture flushFuture;
	String rootHost;
	/**
	 * Set once a root host was loaded from settings or confirmed by chooseHost; flushQueue then
	 * starts from rootHost without a lookup.
	 */
	private boolean hostResolved;
	/**
	 * Maps a shard id (the upper 32 bits of a request id) to its host; key 0 overrides the default
	 * host for shards that have no entry.
	 */
	final SparseArray hostCache;
	/**
	 * Unbounded queue shared by enqueue, flushQueue, the requeue path and destroy.
	 */
	final LinkedTransferQueue pendingRequests;

	/**
	 * Each overload wraps the request in a PendingResponse, queues it and returns that entry's
	 * future; the upper 32 bits of requestId choose the shard host.
	 */
	public <T extends ProtobufMessage> ListenableFuture<T> sendRequest(long requestId, @Nullable ProtobufMessage request, T response) {
		PendingResponse pendingResponse = new PendingResponse(requestId, request, response);
		enqueue(pendingResponse);
		return pendingResponse.result;
	}

	public ListenableFuture<ByteBuffer> sendRequest(long requestId, @Nullable ProtobufMessage request) {
		PendingResponse pendingResponse = new PendingResponse(requestId, request, null);
		enqueue(pendingResponse);
		return pendingResponse.result;
	}

	public ListenableFuture<ByteBuffer> sendRequest(long requestId, @Nullable ByteBuffer request) {
		PendingResponse pendingResponse = new PendingResponse(requestId, request, null);
		enqueue(pendingResponse);
		return pendingResponse.result;
	}

	public ListenableFuture<ByteBuffer> sendRequest(long requestId) {
		PendingResponse pendingResponse = new PendingResponse(requestId, null, null);
		enqueue(pendingResponse);
		return pendingResponse.result;
	}

	@Override
	protected void setup(Context context) {
		Lock writeLock = stateLock.writeLock();
		writeLock.lock();

		boolean hostResolved = false;
		try {
			// Any failure while loading, such as a non-numeric shard key, leaves hostResolved
			// false, so the first flush looks up a host over the network.
			hostResolved = loadSettings();
		} catch (Throwable ignored) {}
		finally {
			this.hostResolved = hostResolved;
			writeLock.unlock();
		}
	}

	@Override
	protected void destroy() {
		ListenableFuture flushFuture;

		// The flag is set under the write lock so later enqueue calls fail at once. The flush
		// future is taken here but awaited only after unlocking, because flushQueue needs the read
		// lock to see the flag and return.
		Lock writeLock = stateLock.writeLock();
		writeLock.lock();
		try {
			if (destroyed) return;
			destroyed = true;
			flushFuture = this.flushFuture;
		} finally {
			writeLock.unlock();
		}

		if (flushFuture != null) {
			try {
				Futures.getUnchecked(flushFuture);
			} catch (Throwable ignored) {}
		}

		// Whatever is still queued, including requests put back after network failures, fails with
		// IllegalStateException.
		PendingResponse current;
		while ((current = (PendingResponse) pendingRequests.poll()) != null) {
			current.result.setException(new IllegalStateException("module destroyed"));
		}
	}

	/**
	 * Stores the root host under key "0" and the shard map under "1", with shard ids as decimal
	 * strings; nothing is written until a root host is known.
	 */
	private void saveSettings() throws JSONException {
		if (rootHost == null) return;
		JSONObject v = new JSONObject();
		JSONObject hosts = new JSONObject();
		for (int i = 0; i < hostCache.size(); i++) {
			hosts.put(Integer.toString(hostCache.keyAt(i)), hostCache.valueAt(i));
		}
		v.put("0", rootHost).put("1", hosts);
		sdk().putJsonObjectSetting("ogm_remotesvc", v);
	}

	/**
	 * Restores what saveSettings wrote. Returns true only when a non-empty root and a shard map
	 * were saved and, if a root host was configured, the saved root matches it; on a mismatch
	 * hostCache stays empty.
	 */
	private boolean loadSettings() throws JSONException {
		JSONObject v = sdk().getJsonObjectSetting("ogm_remotesvc", new JSONObject());
		String rootHost = v.optString("0", "");

		JSONObject hosts;
		if (rootHost.isEmpty() ||
			(hosts = v.optJSONObject("1")) == null ||
			(!useDefaultHosts && !rootHost.equals(this.rootHost)))
			return false;

		for (Iterator<String> i = hosts.keys(); i.hasNext(); ) {
			String k = i.next();
			hostCache.put(Integer.parseInt(k), hosts.getString(k));
		}
		this.rootHost = rootHost;
		return true;
	}

	public static Provider ofProvider() {
		return new Provider();
	}

	/**
	 * ConnectivityModule is loaded synchronously because chooseHost reads the active subscription
	 * from it.
	 */
	RemoteServiceModule(OriginMobile sdk, Provider provider) {
		super("remote-service", sdk);
		connectivity = sdk.getOrLoadModuleSync(ConnectivityModule.class);
		useDefaultHosts = provider.rootHost == null;
		connectTimeoutMs = provider.connectTimeoutMs;
		readTimeoutMs = provider.readTimeoutMs;
		retryDelayMs = provider.retryDelayMs;
		exchangeBatchSize = provider.batchSize;
		stateLock = Sync.newReadWriteLock();
		rootHost = provider.rootHost;
		hostCache = new SparseArray();
		pendingRequests = new LinkedTransferQueue();
	}

	/**
	 * Applies the configured timeouts; postBatch uses this for every exchange, including host
	 * lookups.
	 */
	HttpURLConnection openConnection(URL url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(connectTimeoutMs);
		c.setReadTimeout(readTimeoutMs);
		return c;
	}

	/**
	 * Sends every request in one POST and completes each one from the matching field of the reply;
	 * transport errors and non-200 statuses reach the caller as IOException.
	 */
	private void postBatch(String host, List requests) throws IOException {
		if (requests.isEmpty()) return;

		URL url = new URL("https://" + host);
		HttpURLConnection c = openConnection(url);
		c.setDoOutput(true);
		// A chunk length of 0 lets the connection use its default chunk size, so the body is
		// streamed without a Content-Length.
		c.setChunkedStreamingMode(0);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/octet-stream");
		c.setRequestProperty("Host", url.getHost());
		c.setRequestProperty("x-ogm-sid", sdk().startupId().toString());
		c.setRequestProperty("x-ogm-sdy", "com.belvelix.ogm");
		c.setRequestProperty("x-ogm-svr", OriginMobile.VERSION);
		c.setRequestProperty("x-ogm-app", sdk().app().bundle());
		c.setRequestProperty("x-ogm-os", "Android");
		c.setRequestProperty("x-requested-with", sdk().app().bundle());
		try {
			try (OutputStream out = c.getOutputStream()) {
				ProtobufWriter protoWriter = new ProtobufWriter();
				// Field number i + 1 records each request's position so the reply can be matched;
				// three requests are written as fields 1, 2 and 3.
				for (int i = 0; i < requests.size(); i++) {
					PendingResponse current = (PendingResponse) requests.get(i);
					protoWriter.writeMessage(i + 1, current::writeTo);
				}
				ByteBuffer v = protoWriter.finish();
				out.write(v.array(), v.arrayOffset() + v.position(), v.remaining());
			}

			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("invalid response code " + c.getResponseCode() + ": " + c.getResponseMessage());
			}

			try (InputStream stream = c.getInputStream()) {
				// InputStream.readAllBytes is available only from API 33; older devices read the
				// stream with Guava.
				byte[] v = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
					stream.readAllBytes() : ByteStreams.toByteArray(stream);
				ProtobufReader reader = new ProtobufReader(ByteBuffer.wrap(v));
				// Each response is tagged with the 1-based position of its request
				while (reader.hasRemaining()) {
					// A tag outside 1..size makes List.get throw, and sendBatchOrRequeue then
					// fails every request in the batch with that error.
					int index = reader.readTag() - 1;
					((PendingResponse) requests.get(index)).readFrom(new ProtobufReader(reader.readByteBufferView()));
				}
			}
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Returns true only for an IOException, after putting every request back through enqueue. Any
	 * other error fails each request's future and returns false, as success does; the true result
	 * makes flushQueue stop and retry after the delay.
	 */
	private boolean sendBatchOrRequeue(String host, List requests) {
		try {
			postBatch(host, requests);
			return false;
		} catch (IOException e) {
			for (Object o : requests) {
				// enqueue drops entries whose future is already done, and while flushFuture is set
				// it only adds them to the queue.
				enqueue((PendingResponse) o);
			}
			return true;
		} catch (Throwable t) {
			for (Object o : requests) {
				PendingResponse request = (PendingResponse) o;
				request.result.setException(t);
			}
			return false;
		}
	}

	/**
	 * Asks host for the host list with one empty request. In the reply, field 1 names the root
	 * host and each field 2 holds a shard id (field 1) and a host (field 2); host itself is
	 * returned when no root or an empty root is given.
	 */
	private String resolveHost(String host) throws IOException {
		// Request id of the host list lookup
		PendingResponse resolveRequest = new PendingResponse(1869374824L, null, null);
		postBatch(host, Collections.singletonList(resolveRequest));
		ProtobufReader protoReader = new ProtobufReader((ByteBuffer) Futures.getUnchecked(resolveRequest.result));

		String root = host;
		// Clearing first means the map holds only this reply's entries; an entry with no id is
		// stored under -1 and one with no host under an empty string.
		hostCache.clear();
		while (protoReader.hasRemaining()) {
			switch (protoReader.readTag()) {
				case 1:
					if ((root = protoReader.readUtf8()).isEmpty()) root = host;
					break;
				case 2: {
					ProtobufReader readerEntry = new ProtobufReader(protoReader.readByteBufferView());
					int entryId = -1;
					String value = "";
					while (readerEntry.hasRemaining()) {
						switch (readerEntry.readTag()) {
							case 1:
								entryId = readerEntry.readUnsignedInt();
								break;
							case 2:
								value = readerEntry.readUtf8();
								break;
							default:
								readerEntry.readAndDiscard();
						}
					}
					hostCache.put(entryId, value);
					break;
				}
				default:
					protoReader.readAndDiscard();
			}
		}
		return root;
	}

	/**
	 * Uses hosts as a stack, trying the last element first, and returns true once a host names
	 * itself as root; on success the state is saved, and when every candidate fails it is reset.
	 */
	private boolean chooseHost() {
		ArrayList hosts = new ArrayList(3);
		SubscriptionDescriptor sub = connectivity.descriptor().activeSubscription();
		if (!useDefaultHosts) hosts.add(rootHost);
		else if (sub != null && ("cn".equalsIgnoreCase(sub.networkCountryCode()) ||
			("cn".equalsIgnoreCase(sub.countryCode())))) {
			hosts.add("ogsvc.pgoriginad.com");
			hosts.add("ogsvc.pg-adtech.cn");
		} else {
			hosts.add("ogsvc.pg-adtech.cn");
			hosts.add("ogsvc.pgoriginad.com");
		}

		String host;
		while (!hosts.isEmpty()) {
			host = (String) hosts.remove(hosts.size() - 1);
			try {
				String newRoot;
				// A host that names a different root pushes that root, which is tried next.
				if (!(newRoot = resolveHost(host)).equals(host)) {
					hosts.add(newRoot);
					continue;
				}
				if (useDefaultHosts) {
					rootHost = host;
				} else if (!host.equals(this.rootHost)) {
					hostCache.put(0, host);
				}
				hostResolved = true;

				try {
					saveSettings();
				} catch (Throwable ignored) {}
				return true;
			} catch (IOException ignored) {}
			catch (Throwable ignored) {}
		}

		hostCache.clear();
		hostResolved = false;
		if (useDefaultHosts) rootHost = null;
		return false;
	}

	private void scheduleFlush() {
		// The delayed run is stored in flushFuture, so enqueue calls made in the meantime only add
		// to the queue.
		flushFuture = sdk().background().schedule(this::flushQueue, retryDelayMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs passes until the queue is empty or a network failure forces a delayed retry. Each pass
	 * drains at most exchangeBatchSize requests, groups them by shard, sends every group but the
	 * first on the executor and the rest on this thread, then joins them.
	 */
	private void flushQueue() {
		String root = null;
		if (hostResolved) root = rootHost;
		ArrayList futures = new ArrayList();

		while (true) {
			Lock readLock = stateLock.readLock();
			readLock.lock();

			try {
				if (destroyed) {
					flushFuture = null;
					return;
				}
				// If no host can be resolved, the requests stay queued and the whole run is
				// retried after the delay.
				if (root == null && !chooseHost()) {
					scheduleFlush();
					return;
				}
				root = rootHost;
			} finally {
				readLock.unlock();
			}
			if (root == null) return;

			SparseArray byShard = new SparseArray();
			PendingResponse current;
			for (int i = 0; i < exchangeBatchSize && (current = (PendingResponse) pendingRequests.poll()) != null; i++) {
				// The shard is the upper 32 bits of the id: 0x0000000300000007 goes to shard 3,
				// and 0x7 goes to shard 0.
				ArrayList batch = (ArrayList) byShard.get((int) (current.requestId >>> 32));
				if (batch == null) {
					batch = new ArrayList();
					byShard.put((int) (current.requestId >>> 32), batch);
				}
				batch.add(current);
			}

			ArrayList batches = new ArrayList(byShard.size());
			String defaultShard;
			// A non-empty shard 0 entry replaces rootHost as the host for every shard without its
			// own entry.
			if (Strings.isNullOrEmpty(defaultShard = (String) hostCache.get(0, rootHost)))
				defaultShard = rootHost;

			for (int i = 0; i < byShard.size(); i++) {
				String host = (String) hostCache.get(byShard.keyAt(i), defaultShard);
				batches.add(Pair.create(host, byShard.valueAt(i)));
			}

			// The queue is checked again under the write lock because enqueue adds under the read
			// lock and does not submit while flushFuture is set; a request added just before this
			// point is taken by another pass rather than left waiting.
			if (batches.isEmpty()) {
				Lock writeLock = stateLock.writeLock();
				writeLock.lock();
				try {
					if (!destroyed && !pendingRequests.isEmpty()) continue;
					flushFuture = null;
				} finally {
					writeLock.unlock();
				}
				return;
			}

			int i;
			// Groups from the end down to index 1 go to the executor; a rejection stops this loop
			// and leaves the remaining groups to this thread.
			for (i = batches.size() - 1; i >= 1; i--) {
				Pair batch = (Pair) batches.get(i);
				try {
					futures.add(sdk().background().submit(() -> sendBatchOrRequeue((String) batch.first, (List) batch.second)));
				} catch (RejectedExecutionException e) {
					break;
				}
				batches.remove(i);
			}

			for (i = 0; i < batches.size(); i++) {
				Pair batch = (Pair) batches.get(i);
				if (sendBatchOrRequeue((String) batch.first, (List) batch.second)) {
					// After the first network failure here, the groups not yet sent go straight
					// back on the queue, bypassing enqueue, so no second flush starts.
					for (root = null, i++; i < batches.size(); i++) {
						Pair unsent = (Pair) batches.get(i);
						pendingRequests.addAll((Collection) unsent.second);
					}
					break;
				}
			}

			// All background sends are joined before the next pass. A network failure among them
			// clears root as on this thread; other failures are already on each request's future.
			for (i = 0; i < futures.size(); i++) {
				try {
					if (Boolean.TRUE.equals(Futures.getUnchecked((Future) futures.get(i)))) root = null;
				} catch (Throwable ignored) {}
			}

			if (root == null) {
				// scheduleFlush replaces flushFuture with the delayed run, so enqueue still sees a
				// flush pending.
				scheduleFlush();
				return;
			}
		}
	}

	/**
	 * Drops requests that are already done, such as cancelled ones. The read lock covers the
	 * common case where a flush is already pending; the write lock then checks both fields again,
	 * so two racing callers submit only one flush.
	 */
	private void enqueue(PendingResponse pendingResponse) {
		if (pendingResponse.result.isDone()) return;
		Lock readLock = stateLock.readLock();
		readLock.lock();

		try {
			if (destroyed) {
				pendingResponse.result.setException(new IllegalStateException("module destroyed"));
				return;
			}
			pendingRequests.add(pendingResponse);
			if (flushFuture != null) return;
		} finally {
			readLock.unlock();
		}

		Lock writeLock = stateLock.writeLock();
		writeLock.lock();

		try {
			if (destroyed) return;
			if (flushFuture != null) return;
			try {
				flushFuture = sdk().background().submit(this::flushQueue);
			} catch (RejectedExecutionException ignored) {}
		} finally {
			writeLock.unlock();
		}
	}

	public static int fallbackCount;

	public static final class Provider extends OriginModule.Provider<RemoteServiceModule> {
		/**
		 * Converts to milliseconds and clamps to Integer.MAX_VALUE; a result of 0 means the
		 * default, so 500 microseconds rounds down to 0 and yields the default.
		 */
		private static int toMillisClamped(long timeout, TimeUnit unit, int defaultVal) {
			Preconditions.checkArgument(timeout >= 0);
			long v = unit.toMillis(timeout);
			int i = v >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) v;
			return i == 0 ? defaultVal : i;
		}

		private int connectTimeoutMs = defaultConnectTimeoutMs;
		private int readTimeoutMs = defaultReadTimeoutMs;
		private int retryDelayMs = defaultRetryDelayMs;
		private int batchSize = 64;
		private String rootHost;

		private Provider() {
			super(RemoteServiceModule.class);
		}

		public Provider connectTimeout(long timeout, TimeUnit unit) {
			connectTimeoutMs = toMillisClamped(timeout, unit, defaultConnectTimeoutMs);
			return this;
		}

		public Provider readTimeout(long timeout, TimeUnit unit) {
			readTimeoutMs = toMillisClamped(timeout, unit, defaultReadTimeoutMs);
			return this;
		}

		public Provider postRetryDelay(long timeout, TimeUnit unit) {
			retryDelayMs = toMillisClamped(timeout, unit, defaultRetryDelayMs);
			return this;
		}

		/**
		 * Zero selects the default of 64; negative sizes are rejected.
		 */
		public Provider exchangeBatchSize(int size) {
			Preconditions.checkArgument(size >= 0);
			batchSize = size == 0 ? 64 : size;
			return this;
		}

		/**
		 * Null keeps useDefaultHosts true, so the built-in hosts are tried.
		 */
		public Provider rootServiceHost(@Nullable String host) {
			rootHost = host;
			return this;
		}

		@Override
		protected RemoteServiceModule provide(OriginMobile sdk, Context context) {
			// From API 34, an HttpEngineModule is returned whenever its constructor succeeds.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				try {
					return new HttpEngineModule(sdk, context, this);
				} catch (Throwable ignored) {
					// fall back to the HttpURLConnection implementation
				}
			}
			return new RemoteServiceModule(sdk, this);
		}
	}

	/**
	 * These defaults apply both initially and whenever a setter is given zero.
	 */
	private static final int defaultConnectTimeoutMs = (int) TimeUnit.SECONDS.toMillis(30);
	private static final int defaultReadTimeoutMs = (int) TimeUnit.SECONDS.toMillis(30);
	private static final int defaultRetryDelayMs = (int) TimeUnit.SECONDS.toMillis(15);
}
