/*
 * Holds the running SDK instance. Android process facts are read into an app descriptor, and one
 * per-process preferences file is opened. A foreground executor runs on the main looper and a
 * background timer executor runs the rest. Modules are created lazily from providers and destroyed
 * in reverse order of completion. Modules can publish descriptors, and registered callbacks
 * receive them in batches. Initialize builds an instance, loads the requested modules on the
 * background executor and then swaps it in as the current instance. Shutdown clears the weak
 * context, and teardown destroys modules, stops both executors and releases waiters.
 */
package com.belvelix.ogm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.ReturnThis;
import androidx.annotation.WorkerThread;
import androidx.core.util.Consumer;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.belvelix.ogm.util.AndroidContexts;
import com.belvelix.ogm.util.BiConsumer;
import com.belvelix.ogm.util.Gzip;
import com.belvelix.ogm.util.MoreFutures;
import com.belvelix.ogm.util.ProtobufMessage;
import com.belvelix.ogm.util.Sync;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public final class OriginMobile {
    
    public static final String VERSION = "0.5.13.1";
    
    
    /**
     * Collects configuration for initialize(); it is single-use only in the sense that each
     * initialize() call builds a fresh OriginMobile from the current field values.
     */
    public static final class Initializer {
        
        /**
         * When true and running on Android P or later, secondary processes get their own WebView
         * data directory suffix.
         */
        private boolean webkitSpecialization = false;
        
        /**
         * Keyed by the provider's module class with identity semantics, so adding a second
         * provider for the same class replaces the first.
         */
        private @Nullable IdentityHashMap<Class<? extends OriginModule>, OriginModule.Provider<?>> modules;
        
        private @Nullable Context context;
        private @Nullable AppDescriptor app;
        
        
        private Initializer() {}
        
        
        /**
         * Starts from the caller's descriptor (or an empty builder) and overlays package name,
         * label, version, process and user ids and installer, only replacing fields with non-empty
         * values so caller-supplied values survive when the platform returns blanks.
         */
        static AppDescriptor buildDescriptor(Initializer initializer) {
            Context context = initializer.context;
            AppDescriptor app = initializer.app;
            
            AppDescriptor.Builder builder = app == null ? AppDescriptor.ofBuilder() : app.toBuilder();
            
            PackageManager manager;
            String bundle;
            
            try {
                manager = context.getPackageManager();
                bundle = Strings.nullToEmpty(context.getPackageName());
            } catch (Throwable exc) {
                // If even the package manager is unreachable (for example a null context throws
                // here), the descriptor is built from the caller's values alone.
                return builder.build();
            }
            
            try {
                // A missing label becomes the empty string and is then skipped below rather than
                // stored.
                String name = MoreObjects.firstNonNull(manager.getApplicationLabel(manager.getApplicationInfo(bundle, 0)), "").toString();
                String version = Strings.nullToEmpty(manager.getPackageInfo(bundle, 0).versionName);
                
                if (!bundle.isEmpty())
                    builder.bundle(bundle);
                
                if (!name.isEmpty())
                    builder.name(name);
                
                if (!version.isEmpty())
                    builder.version(version);
                
                // These are set only if the label and version lookups above did not throw, because
                // a failure there jumps straight to the catch.
                builder.processId(android.os.Process.myPid());
                builder.processName(AndroidContexts.currentProcessName(context));
                builder.userId(android.os.Process.myUid());
            } catch (Throwable exc) {
                // Package metadata is optional; keep whatever was collected.
            }
            
            String installer = "";
            
            // On R and later the installer is taken from the first non-null of installing,
            // initiating and originating package names; if getInstallSourceInfo throws, the older
            // lookup below is skipped too.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    InstallSourceInfo info = manager.getInstallSourceInfo(bundle);
                    installer = MoreObjects.firstNonNull(info.getInstallingPackageName(),
                            MoreObjects.firstNonNull(info.getInitiatingPackageName(),
                            MoreObjects.firstNonNull(info.getOriginatingPackageName(), "")));
                }
                
                // Falls back to the older getInstallerPackageName when the newer source is
                // unavailable or returned nothing.
                if (installer.isEmpty())
                    installer = Strings.nullToEmpty(manager.getInstallerPackageName(bundle));
                
                if (!installer.isEmpty())
                    builder.installerBundle(installer);
            } catch (Throwable exc) {
                // The installer is optional as well.
            }
            
            return builder.build();
        }
        
        
        /**
         * A non-Application context is swapped for its application context so the SDK does not
         * hold an Activity; a null application context fails with NullPointerException here, not
         * at initialize().
         */
        public @ReturnThis Initializer context(Context context) {
            if (!(context instanceof Application))
                context = context.getApplicationContext();
            
            this.context = Objects.requireNonNull(context);
            return this;
        }
        
        
        public @ReturnThis Initializer addModule(OriginModule.Provider<?> module) {
            if (modules == null)
                modules = new IdentityHashMap<>();
            
            modules.put(module.getModuleClass(), module);
            return this;
        }
        
        public @ReturnThis Initializer addModules(Iterable<OriginModule.Provider<?>> modules) {
            for (OriginModule.Provider<?> provider : modules)
                addModule(provider);
            
            return this;
        }
        
        
        public @ReturnThis Initializer app(@Nullable AppDescriptor app) {
            this.app = app;
            return this;
        }
        
        public @ReturnThis Initializer enableWebkitDataSpecialization(boolean enabled) {
            this.webkitSpecialization = enabled;
            return this;
        }
        
        
        @MainThread
        public void initialize() {
            initialize((mobile, initException) -> {});
        }
        
        /**
         * Must run on the main thread and after context() was set, otherwise it throws before
         * anything is built. The callback receives either the instance or the failure, never both.
         */
        @MainThread
        public void initialize(BiConsumer<OriginMobile, ? super Throwable> callback) {
            Sync.checkMainThread();
            
            Preconditions.checkState(context != null, "context not specified");
            
            OriginMobile mobile = new OriginMobile(this);
            
            // The suffix is applied only when the process name is known and differs from the
            // package name, so the main process keeps the default directory.
            if (webkitSpecialization && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String processName = null;
                
                if (!Strings.isNullOrEmpty(processName = mobile.app.processName()) && !processName.equals(mobile.app.bundle())) {
                    // For a process named com.app:remote the suffix becomes com_app-remote, since
                    // dots become underscores and colons become dashes.
                    String dirSuffix = processName.replace('.', '_').replace(':', '-');
                    
                    try {
                        // Give each secondary process its own WebView data directory.
                        WebView.setDataDirectorySuffix(dirSuffix);
                    } catch (Throwable exc) {}
                }
            }
            
            // The key list is copied now, so providers added to the Initializer after this call
            // are neither registered nor loaded by this instance.
            List<Class<? extends OriginModule>> modules = this.modules == null ? Collections.emptyList() : new ArrayList<>(this.modules.keySet());
            
            if (!modules.isEmpty())
                mobile.modules.putAll(this.modules);
            
            // Modules load in the order of the copied key list, and the instance becomes current
            // only after every load succeeded; any failure skips replaceInstance.
            MoreFutures.addFallibleListener(mobile.background.submit(() -> {
                for (Class<? extends OriginModule> module : modules)
                    mobile.getOrLoadModuleSync(module);
                
                replaceInstance(mobile);
            }, null), (Object v, Throwable exc) -> {
                // On failure the stored settings are wiped and the instance is shut down before
                // the callback sees the error; the callback runs even if that cleanup throws.
                try {
                    if (exc != null) {
                        // On failure, wipe the stored settings and shut the instance down.
                        try {
                            if (mobile.preferences != null)
                                mobile.preferences.edit().clear().apply();
                        }
                        finally { mobile.shutdown(); }
                    }
                }
                finally { callback.accept(exc != null ? null : mobile, exc); }
            });
        }
    }
    
    public static Initializer initializer() {
        return new Initializer();
    }
    
    
    /**
     * Guards modules; readers use the read lock, and loading and unloading take the write lock.
     */
    private final ReadWriteLock moduleLock;
    /**
     * Each value is a Provider not yet used, a SettableFuture while loading, the OriginModule once
     * ready, or a Throwable after a failed load or unload. Insertion order drives destruction
     * order.
     */
    private final LinkedHashMap<Class<?>, Object> modules;
    private final CountDownLatch terminationLatch;
    
    private final ReadWriteLock descriptorLock;
    /**
     * Latest descriptor per module, read by descriptorOf().
     */
    private final IdentityHashMap<OriginModule, ProtobufMessage> descriptors;
    /**
     * Descriptors stored since the last callback batch; cleared each time callbacks are notified.
     */
    private final IdentityHashMap<OriginModule, ProtobufMessage> descriptorsSnapshot;
    private final IdentityHashMap<Consumer<Map<OriginModule, ProtobufMessage>>, Boolean> descriptorCallbacks;
    
    /**
     * Non-null while a batch notification is scheduled, so further stores within that window join
     * the same batch instead of scheduling another.
     */
    private @Nullable DelayedFuture pendingNotification;
    
    
    /**
     * Cleared by shutdown(); its clearing is what isShutdown() reports. It is registered with the
     * watcher's queue in the constructor.
     */
    final WeakReference<Context> context;
    /**
     * Null when the preferences file could not be opened; every setting accessor then falls back
     * to defaults or does nothing.
     */
    final @Nullable SharedPreferences preferences;
    
    private final HandlerExecutor foreground;
    private final TimerExecutor background;
    
    private final AppDescriptor app;
    
    private final UUID startupId;
    
    
    /**
     * Read without locking by current(), but only written while INSTANCE_LOCK is held.
     */
    private static volatile @Nullable OriginMobile instance;
    
    private static final ReentrantLock INSTANCE_LOCK = new ReentrantLock();
    /**
     * Guarded by INSTANCE_LOCK; identity keys mean the same handler object is registered at most
     * once.
     */
    private static final IdentityHashMap<Consumer<OriginMobile>, Boolean> installCallbacks = new IdentityHashMap<>();
    
    static {
        // Runs once, when this class is first initialized.
        OriginMobileBootstrap.startInitRetry();
    }
    
    
    /**
     * Throws until an initialize() call has finished loading its modules and published the
     * instance, and again after the current instance's teardown cleared it.
     */
    public static OriginMobile current() {
        OriginMobile instance = OriginMobile.instance;
        if (instance != null)
            return instance;
        
        throw new IllegalStateException("module not yet initialized");
    }
    
    
    /**
     * Callers hold INSTANCE_LOCK, which also protects the iteration over installCallbacks; every
     * handler is run on the new instance's background executor, not inline.
     */
    private static void publishInstance(OriginMobile mobile) {
        instance = mobile;
        
        for (Consumer<OriginMobile> handler : installCallbacks.keySet())
            mobile.background().execute(() -> handler.accept(mobile));
    }
    
    /**
     * Registers the handler for future instances and, if a live instance already exists, also runs
     * it once on that instance's background executor.
     */
    public static void registerInstallCallback(Consumer<OriginMobile> handler) {
        INSTANCE_LOCK.lock();
        
        OriginMobile reference;
        
        try {
            // A handler that is already registered is neither re-added nor re-run.
            if (installCallbacks.put(handler, Boolean.TRUE) != null)
                return;
            
            reference = instance;
            
            if (reference == null || reference.isShutdown())
                return;
        }
        finally { INSTANCE_LOCK.unlock(); }
        
        try {
            // The instance is checked again on the background thread, because it may have been
            // replaced or shut down between scheduling and running; a rejected submission means
            // the executor already stopped, so the handler is skipped.
            reference.background.submit(() -> {
                INSTANCE_LOCK.lock();
                
                boolean current;
                
                try {
                    current = reference == instance && !reference.isShutdown();
                }
                finally { INSTANCE_LOCK.unlock(); }
                
                if (current)
                    handler.accept(reference);
            }, null);
        } catch (RejectedExecutionException exc) {}
    }
    
    public static void deregisterInstallCallback(Consumer<OriginMobile> handler) {
        INSTANCE_LOCK.lock();
        
        try {
            installCallbacks.remove(handler);
        }
        finally { INSTANCE_LOCK.unlock(); }
    }
    
    
    /**
     * True as soon as shutdown() clears the context, which can be well before isTerminated()
     * becomes true.
     */
    public boolean isShutdown() {
        return context.get() == null;
    }
    
    public boolean isTerminated() {
        return terminationLatch.getCount() == 0;
    }
    
    public UUID startupId() {
        return startupId;
    }
    
    public AppDescriptor app() {
        return app;
    }
    
    
    public Context context() {
        Context context = this.context.get();
        if (context != null)
            return context;
        
        throw new IllegalStateException();
    }
    
    
    /**
     * Writes use apply(), so they are committed asynchronously and a read right after sees the new
     * value in memory.
     */
    public void removeSetting(String key) {
        SharedPreferences preferences = this.preferences;
        if (preferences != null)
            preferences.edit().remove(key).apply();
    }
    
    public String getSetting(String key, String def) {
        SharedPreferences preferences = this.preferences;
        return preferences == null ? def : preferences.getString(key, def);
    }
    
    public void putSetting(String key, String val) {
        SharedPreferences preferences = this.preferences;
        if (preferences != null)
            preferences.edit().putString(key, val).apply();
    }
    
    /**
     * Values are stored as Gzip-compressed JSON text; an empty stored string, or one that fails to
     * decompress or parse, yields def.
     */
    public JSONObject getJsonObjectSetting(String key, JSONObject def) {
        String serialized = getSetting(key, "");
        if (serialized.isEmpty())
            return def;
        
        try { return new JSONObject(Gzip.decompressString(serialized)); }
        catch (Throwable exc) { /* malformed data falls back to the default */ }
        
        return def;
    }
    
    /**
     * Any failure to serialize or compress leaves the stored value untouched.
     */
    public void putJsonObjectSetting(String key, JSONObject value) {
        try { putSetting(key, Gzip.compressString(value.toString())); }
        catch (Throwable exc) { /* the previous value is kept */ }
    }
    
    public long getLongSetting(String key, long def) {
        SharedPreferences preferences = this.preferences;
        return preferences == null ? def : preferences.getLong(key, def);
    }
    
    public void putLongSetting(String key, long val) {
        SharedPreferences preferences = this.preferences;
        if (preferences != null)
            preferences.edit().putLong(key, val).apply();
    }
    
    
    public ListeningScheduledExecutorService foreground() {
        return foreground;
    }
    
    public ListeningScheduledExecutorService background() {
        return background;
    }
    
    
    /**
     * Runs the task inline when already on the main thread, returning a completed or failed
     * future; otherwise submits it to the foreground executor. Only Exceptions are turned into
     * failed futures, so an Error thrown inline reaches the caller.
     */
    public ListenableFuture<?> runInForeground(Runnable task) {
        if (Sync.isMainThread()) {
            try { task.run(); }
            catch (Exception exc) { return Futures.immediateFailedFuture(exc); }
            
            return Futures.immediateVoidFuture();
        }
        
        return foreground.submit(task);
    }
    
    public <V> ListenableFuture<V> callInForeground(Callable<V> task) {
        if (Sync.isMainThread()) {
            try { return Futures.immediateFuture(task.call()); }
            catch (Exception exc) { return Futures.immediateFailedFuture(exc); }
        }
        
        return foreground.submit(task);
    }
    
    /**
     * Mirror of runInForeground: any non-main thread runs the task inline, and only calls from the
     * main thread are handed to the background executor.
     */
    public ListenableFuture<?> runInBackground(Runnable task) {
        if (!Sync.isMainThread()) {
            try { task.run(); }
            catch (Exception exc) { return Futures.immediateFailedFuture(exc); }
            
            return Futures.immediateVoidFuture();
        }
        
        return background.submit(task);
    }
    
    public <V> ListenableFuture<V> callInBackground(Callable<V> task) {
        if (!Sync.isMainThread()) {
            try { return Futures.immediateFuture(task.call()); }
            catch (Exception exc) { return Futures.immediateFailedFuture(exc); }
        }
        
        return background.submit(task);
    }
    
    /**
     * Wraps the task with both executors and enqueues it on the foreground executor with zero
     * delay; the wrapper itself is the returned future.
     */
    public ListenableFuture<?> runPunting(Runnable task) {
        ExecutorTask<?> etask = new ExecutorTask<>(foreground, background, task);
        foreground.enqueue(etask, 0, false);
        return etask;
    }
    
    public <V> ListenableFuture<V> callPunting(Callable<V> task) {
        ExecutorTask<V> etask = new ExecutorTask<>(foreground, background, task);
        foreground.enqueue(etask, 0, false);
        return etask;
    }
    
    public ListenableFuture<?> runPuntingDelayed(Runnable task, long delay, TimeUnit unit) {
        return foreground.scheduleTask(new ExecutorTask<>(foreground, background, task), delay, unit);
    }
    
    public <V> ListenableFuture<V> callPuntingDelayed(Callable<V> task, long delay, TimeUnit unit) {
        return foreground.scheduleTask(new ExecutorTask<>(foreground, background, task), delay, unit);
    }
    
    /**
     * Period and delta are converted to milliseconds, and the first run is enqueued at the time
     * the task computes as its next run.
     */
    public ListenableFuture<?> schedulePuntingWithFixedDelay(Runnable task, long period, long delta, TimeUnit unit) {
        ExecutorDelayedTask etask = new ExecutorDelayedTask(foreground, background, task, unit.toMillis(period), unit.toMillis(delta));
        foreground.enqueue(etask, etask.nextRunMillis, false);
        return etask;
    }
    
    
    /**
     * Records the descriptor both as current and as pending for the next batch; the batch is
     * delivered from the background executor about 10 milliseconds after the first store in the
     * window.
     */
    final void storeDescriptor(OriginModule module, ProtobufMessage descriptor) {
        module.sdk();
        
        Lock lock = descriptorLock.writeLock();
        lock.lock();
        
        try {
            descriptors.put(module, descriptor);
            descriptorsSnapshot.put(module, descriptor);
            
            DelayedFuture pendingNotification = this.pendingNotification;
            
            // Coalescing example: if modules A and B store within 10 ms, callbacks get one map
            // holding both; if A stores twice, only its later descriptor appears.
            if (pendingNotification == null) {
                try {
                    this.pendingNotification = background.scheduleTask(new ListenableFutureTask(background, this::notifyDescriptorCallbacks, null), 10, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException exc) {
                    // The background executor is already shut down; no notification is sent.
                }
            }
        }
        finally { lock.unlock(); }
    }
    
    public @Nullable ProtobufMessage descriptorOf(OriginModule module) {
        module.sdk();
        
        Lock lock = descriptorLock.readLock();
        lock.lock();
        
        try { return descriptors.get(module); }
        finally { lock.unlock(); }
    }
    
    /**
     * Callbacks are kept by identity, so the same object is registered once, and one batch reaches
     * every callback registered when it is delivered.
     */
    public void registerDescriptorsUpdateCallback(Consumer<Map<OriginModule, ProtobufMessage>> callback) {
        Lock lock = descriptorLock.writeLock();
        lock.lock();
        
        try { descriptorCallbacks.put(callback, Boolean.TRUE); }
        finally { lock.unlock(); }
    }
    
    public void unregisterDescriptorsUpdateCallback(Consumer<Map<OriginModule, ProtobufMessage>> callback) {
        Lock lock = descriptorLock.writeLock();
        lock.lock();
        
        try { descriptorCallbacks.remove(callback); }
        finally { lock.unlock(); }
    }
    
    
    /**
     * Returns only fully created modules; an entry that is still a provider, loading future or
     * failure gives null.
     */
    public @Nullable <M extends OriginModule> M findModule(Class<M> type) {
        Lock lock = moduleLock.readLock();
        lock.lock();
        
        try {
            Object entry = modules.get(type);
            return entry instanceof OriginModule ? (M) entry : null;
        }
        finally { lock.unlock(); }
    }
    
    public <M extends OriginModule> M getModule(Class<M> type) {
        M module = findModule(type);
        
        if (module != null)
            return module;
        
        throw new IllegalArgumentException();
    }
    
    /**
     * Must not run on the main thread, because it may block for up to a minute waiting on another
     * load. Loading failures surface as IllegalStateException.
     */
    @WorkerThread
    public <M extends OriginModule> M getOrLoadModuleSync(Class<M> type) {
        Sync.checkNonMainThread();
        
        M module = findModule(type);
        
        if (module == null) {
            Sync.checkNonMainThread();
            Lock lock = moduleLock.writeLock();
            
            Object result = null;
            
            lock.lock();
            
            try {
                // The entry is read again under the write lock because another thread may have
                // started or finished loading since the read-locked lookup.
                result = modules.get(type);
                
                if (result == null)
                    result = loadProvider(type);
                
                if (result instanceof OriginModule.Provider<?>)
                    result = createModule(lock, type, (OriginModule.Provider<?>) result);
                
                if (result instanceof Throwable)
                    throw new IllegalStateException("module failed to load", (Throwable) result);
            }
            finally { lock.unlock(); }
            
            // A future here means the module is being created by another call; waiting happens
            // after the lock is released so that call can finish. A module whose setup loads
            // itself waits here until the minute runs out and is reported as a recursive
            // dependency.
            if (result instanceof Future<?>) {
                try {
                    result = ((Future<?>) result).get(1L, TimeUnit.MINUTES);
                } catch (TimeoutException exc) {
                    throw new IllegalStateException("recursive dependency on " + type + " detected");
                } catch (ExecutionException | InterruptedException exc) {
                    throw new IllegalStateException("module failed to load", exc);
                }
            }
            
            module = (M) result;
        }
        
        return module;
    }
    
    /**
     * The callback runs synchronously on the calling thread when the module is already loaded;
     * otherwise it is attached to a background load and receives either the module or the error.
     */
    public <M extends OriginModule> void getOrLoadModule(Class<M> type, BiConsumer<M, ? super Throwable> callback) {
        M module = findModule(type);
        
        if (module != null)
            callback.accept(module, /* error */ null);
        else
            MoreFutures.addFallibleListener(background.submit(() -> getOrLoadModuleSync(type)), callback);
    }
    
    
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return terminationLatch.await(timeout, unit);
    }
    
    /**
     * Enqueues the context reference on the watcher's queue and clears it, so isShutdown() becomes
     * true immediately and context() throws from then on.
     */
    public void shutdown() {
        this.context.enqueue();
        this.context.clear();
    }
    
    
    @Override
    public String toString() {
        return "OriginMobile[" + this.startupId + "]";
    }
    
    /**
     * Modules are destroyed outside the lock from a copied entry list, so a module's destroy() can
     * still look up other modules.
     */
    private void destroyModules() {
        IllegalStateException removeValue = new IllegalStateException("module unloaded");
        
        ArrayList<Map.Entry<Class<?>, Object>> modules; {
            moduleLock.readLock().lock();
            
            try { modules = new ArrayList<>(this.modules.entrySet()); }
            finally { moduleLock.readLock().unlock(); }
        }
        
        // Walking from the end of the list destroys modules in reverse order of completion: if A's
        // setup loaded B, B finished first, so A is destroyed before B.
        while (!modules.isEmpty()) {
            Map.Entry<Class<?>, Object> entry = modules.remove(modules.size() - 1);
            OriginModule module = entry.getValue() instanceof OriginModule ? (OriginModule) entry.getValue() : null;
            
            if (module == null)
                continue;
            
            try { module.destroy(); }
            catch (Exception exc) { /* the module is marked as unloaded regardless */ }
            
            moduleLock.writeLock().lock();
            
            // Replacing the entry with a shared exception makes later loads of this type fail with
            // "module unloaded" instead of creating it again.
            try { this.modules.put(entry.getKey(), removeValue); }
            finally { moduleLock.writeLock().unlock(); }
        }
    }
    
    /**
     * Asks for an orderly stop, waits up to a minute, then forces shutdownNow and waits again; an
     * interrupt uses up one of the two waits, and the method returns even if the executor is still
     * running.
     */
    private static void shutdownService(String type, ExecutorService executor) {
        executor.shutdown();
        
        for (int count = 0; count < 2; ++count) {
            try {
                if (executor.awaitTermination(1L, TimeUnit.MINUTES))
                    return;
                
                executor.shutdownNow();
            } catch (InterruptedException exc) {
                continue;
            }
        }
    }
    
    /**
     * Takes a copy of the pending batch and the callback set, then clears the batch and the
     * pending marker so the next store schedules a fresh notification.
     */
    private void notifyDescriptorCallbacks() {
        Lock lock = descriptorLock.readLock();
        lock.lock();
        
        Map<OriginModule, ProtobufMessage> snapshot;
        Consumer<Map<OriginModule, ProtobufMessage>>[] callbacks;
        
        try {
            snapshot = new IdentityHashMap<>(descriptorsSnapshot);
            snapshot = Collections.unmodifiableMap(snapshot);
            
            callbacks = this.descriptorCallbacks.keySet().toArray(new Consumer[0]);
            
            descriptorsSnapshot.clear();
        }
        finally {
            pendingNotification = null;
            lock.unlock();
        }
        
        // Callbacks run outside the lock and their exceptions are swallowed, so one failing
        // callback does not stop the others or the batch cycle.
        for (Consumer<Map<OriginModule, ProtobufMessage>> callback : callbacks) {
            try { callback.accept(snapshot); }
            catch (Throwable throwable) {}
        }
    }
    
    
    /**
     * Calls the type's static no-argument ofProvider() by reflection; a missing or failing method,
     * or a result that is not a Provider, becomes IllegalArgumentException, and nothing is cached,
     * so a later call tries again.
     */
    private static OriginModule.Provider<?> loadProvider(Class<?> type) {
        Object result;
        
        try {
            Method ofProvider = type.getDeclaredMethod("ofProvider");
            result = ofProvider.invoke(null);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException exc) {
            result = exc;
        }
        
        if (!(result instanceof Throwable)) {
            if (result instanceof OriginModule.Provider<?>)
                return (OriginModule.Provider<?>) result;
            
            throw new IllegalArgumentException(type.getSimpleName() + "::ofProvider() did not return a provider");
        }
        
        throw new IllegalArgumentException("unable to access " + type.getSimpleName() + "::ofProvider()", (Throwable) result);
    }
    
    /**
     * Called with the write lock held and returns with it held again, because the caller's finally
     * unlocks it. Returns the module on success or the Throwable on failure, and leaves the same
     * value in the map.
     */
    private Object createModule(Lock lock, Class<?> type, OriginModule.Provider<?> provider) {
        if (!type.isAssignableFrom(provider.getModuleClass())) {
            Class<?> instanceType = provider.getClass();
            Class<?> providedType = provider.getModuleClass();
            
            throw new IllegalArgumentException(instanceType + " provides module type " + providedType + ", which "
                    + "is not assignable to " + type);
        }
        
        OriginModule module = null;
        Object value = null;
        
        Context context = context();
        
        SettableFuture<OriginModule> future = SettableFuture.create();
        // The future marks the type as loading before the lock is released, so concurrent callers
        // wait on it instead of creating a second instance.
        this.modules.put(type, future);
        
        // The lock is released while the provider and setup run so they can load other modules
        // without deadlocking on this non-reentrant section.
        lock.unlock();
        
        try {
            module = provider.provide(this, context);
            
            value = module;
            module.setup(context);
            
            future.set(module);
        } catch (Throwable exc) {
            // A module that was provided but failed in setup is destroyed before the failure is
            // recorded.
            if (module != null) {
                try { module.destroy(); }
                catch (Throwable nested) {}
            }
            
            // The lock is taken again before rethrowing, so the caller's unlock still matches.
            try { future.setException(exc); }
            catch (Throwable nested) { lock.lock(); throw nested; }
            
            value = exc;
        }
        
        lock.lock();
        
        if (value instanceof OriginModule) {
            // Re-inserting moves the entry to the back of the linked map, so
            // modules are destroyed in reverse order of completion.
            
            this.modules.remove(type);
            this.modules.put(type, (OriginModule) value);
        }
        else
            this.modules.put(type, value);
        
        return value;
    }
    
    
    /**
     * Shuts down the previous instance and waits up to five one-minute periods for its termination
     * before publishing the new one; interrupts use up attempts. If it never terminates, the
     * exception fails the initialize load and the new instance is shut down.
     */
    static void replaceInstance(OriginMobile newInstance) {
        INSTANCE_LOCK.lock();
        
        try {
            OriginMobile oldInstance;
            
            if ((oldInstance = instance) == null) {
                publishInstance(newInstance);
                return;
            }
            
            oldInstance.shutdown();
            
            // This waits while holding INSTANCE_LOCK. It works because teardown counts down the
            // latch before it tries to take that lock.
            for (int count = 0; count != 5; ++count) {
                try {
                    if (oldInstance.awaitTermination(1L, TimeUnit.MINUTES)) {
                        publishInstance(newInstance);
                        return;
                    }
                } catch (InterruptedException ex) {
                    continue;
                }
            }
            
            throw new IllegalStateException("failed to stop previous SDK");
        }
        finally { INSTANCE_LOCK.unlock(); }
    }
    
    /**
     * Destroys modules, then stops the background and foreground executors, and always releases
     * awaitTermination() waiters and clears the current instance if it is still this one.
     */
    static void teardown(OriginMobile mobile) {
        try {
            mobile.destroyModules();
            
            shutdownService("background", mobile.background);
            shutdownService("foreground", mobile.foreground);
        }
        finally {
            // The latch is counted down before INSTANCE_LOCK is taken, so replaceInstance, which
            // waits on this latch while holding the lock, can continue.
            mobile.terminationLatch.countDown();
            
            INSTANCE_LOCK.lock();
            
            try {
                if (instance == mobile)
                    instance = null;
            }
            finally { INSTANCE_LOCK.unlock(); }
        }
    }
    
    
    /**
     * The descriptor is built before the preferences are opened because the preferences file name
     * depends on its process name, giving each process its own settings file.
     */
    OriginMobile(Initializer initializer) {
        Context context = initializer.context;
        
        ReferenceQueueWatcher watcher = new ReferenceQueueWatcher(this);
        
        startupId = UUID.randomUUID();
        
        this.app = Initializer.buildDescriptor(initializer);
        
        // Registering the reference with the watcher's queue is what lets shutdown() enqueue it
        // where the watcher thread reads it.
        this.context = new WeakReference<>(context, watcher.queue);
        
        String processName = this.app.processName();
        
        SharedPreferences preferences = null; {
            try {
                String prefix = "pgogm_";
                // A failure to open the file leaves preferences null instead of failing
                // construction.
                preferences = context.getSharedPreferences(Gzip.compressString(prefix + processName), Context.MODE_PRIVATE);
            } catch (Throwable exc) {}
        }
        this.preferences = preferences;
        
        this.foreground = new HandlerExecutor(context.getMainLooper());
        this.background = new TimerExecutor();
        
        this.moduleLock = Sync.newReadWriteLock();
        this.modules = new LinkedHashMap<>();
        this.terminationLatch = new CountDownLatch(1);
        
        this.descriptorLock = Sync.newReadWriteLock();
        this.descriptors = new IdentityHashMap<>();
        this.descriptorsSnapshot = new IdentityHashMap<>();
        this.descriptorCallbacks = new IdentityHashMap<>();
        
        // The watcher thread is started last, once every field it might reach has been assigned.
        new Thread(watcher).start();
    }
    
}
