/*
 * Tests OriginMobile's lifecycle. Initializing publishes a current instance that describes the
 * host app, and settings persist across instances. Modules load on demand through their providers,
 * together with what they depend on. Descriptors stored by modules reach registered callbacks
 * coalesced, and shutdown destroys modules in reverse load order. The nested modules give
 * providers with known behaviour: one depends on another, one's provider throws, an abstract type
 * is served by a subclass, and one has no provider. Static collections record side effects across
 * tests, and teardown clears destroyed after stopping every instance.
 */
package com.belvelix.ogm;

import static com.belvelix.ogm.TestSdk.await;
import static com.belvelix.ogm.TestSdk.start;
import static com.belvelix.ogm.TestSdk.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import androidx.core.util.Consumer;

import com.belvelix.ogm.net.NetworkDescriptor;
import com.belvelix.ogm.util.BiConsumer;
import com.belvelix.ogm.util.ProtobufMessage;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OriginMobileTest {

    /**
     * Holds the names of destroyed modules in the order each destroy ran, so tests can check
     * shutdown order.
     */
    static final List<String> destroyed = new CopyOnWriteArrayList<>();
    /**
     * Counts calls to BrokenModule's provider; the failure test expects one call across two loads.
     */
    static final AtomicInteger brokenProvides = new AtomicInteger();

    /**
     * Adapts a constructor-like function into a Provider keyed by type; provide ignores the
     * Context it is given.
     */
    static <M extends OriginModule> OriginModule.Provider<M> provider(Class<M> type, Function<OriginMobile, M> create) {
        return new OriginModule.Provider<M>(type) {
            @Override
            protected M provide(OriginMobile sdk, Context context) {
                return create.apply(sdk);
            }
        };
    }

    public static class BaseModule extends OriginModule {
        BaseModule(OriginMobile sdk) { super("base", sdk); }

        public static OriginModule.Provider<BaseModule> ofProvider() { return provider(BaseModule.class, BaseModule::new); }

        @Override
        protected void destroy() { destroyed.add("base"); }
    }

    public static class DependentModule extends OriginModule {
        final BaseModule base;

        DependentModule(OriginMobile sdk) {
            super("dependent", sdk);
            // Loading BaseModule synchronously works here, inside a provider, whereas the test's
            // direct call gets IllegalStateException. The instance loaded here becomes the
            // instance's BaseModule.
            base = sdk.getOrLoadModuleSync(BaseModule.class);
        }

        public static OriginModule.Provider<DependentModule> ofProvider() {
            return provider(DependentModule.class, DependentModule::new);
        }

        @Override
        protected void destroy() { destroyed.add("dependent"); }
    }

    public static class BrokenModule extends OriginModule {
        BrokenModule(OriginMobile sdk) { super("broken", sdk); }

        public static OriginModule.Provider<BrokenModule> ofProvider() {
            // Every call counts itself and then throws, so a second load that reached the provider
            // would raise the count to 2.
            return provider(BrokenModule.class, sdk -> {
                brokenProvides.incrementAndGet();
                throw new IllegalStateException("no such device");
            });
        }
    }

    public abstract static class ContractModule extends OriginModule {
        ContractModule(OriginMobile sdk) { super("contract", sdk); }

        public static OriginModule.Provider<? extends ContractModule> ofProvider() {
            // The provider is declared for the abstract type but builds the subclass, so loading
            // ContractModule yields an ImplementationModule.
            return provider(ImplementationModule.class, ImplementationModule::new);
        }
    }

    public static class ImplementationModule extends ContractModule {
        ImplementationModule(OriginMobile sdk) { super(sdk); }
    }

    /**
     * This module has no ofProvider, so a load of it is refused with IllegalArgumentException.
     */
    public static class UnprovidedModule extends OriginModule {
        UnprovidedModule(OriginMobile sdk) { super("unprovided", sdk); }
    }

    /**
     * Turns callback-style loading into a future that tests can await, completed with the module
     * or with its failure.
     */
    static <M extends OriginModule> SettableFuture<M> load(OriginMobile mobile, Class<M> type) {
        SettableFuture<M> result = SettableFuture.create();
        mobile.getOrLoadModule(type, BiConsumer.intoFuture(result));
        return result;
    }

    @After
    public void tearDown() throws Exception {
        TestSdk.stopAll();
        destroyed.clear();
    }

    @Test
    public void initializePublishesAnInstanceDescribingTheApp() throws Exception {
        Application app = TestSdk.app();
        // The package reports version 2.4 and no installer. The asserts show that the version
        // comes from the package (2.4 over the preset 1.0), while the installer falls back to the
        // preset's "store".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4";
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        SettableFuture<OriginMobile> installed = SettableFuture.create();
        Consumer<OriginMobile> onInstall = installed::set;
        // The callback is registered before start so it sees the publish, and it is deregistered
        // in finally so it can't fire in later tests.
        OriginMobile.registerInstallCallback(onInstall);
        try {
            OriginMobile mobile = start(OriginMobile.initializer().context(app)
                    .app(AppDescriptor.ofBuilder().name("preset").version("1.0").installerBundle("store").build())
                    .enableWebkitDataSpecialization(true), BaseModule.ofProvider());

            assertSame(mobile, OriginMobile.current());
            assertSame(mobile, await(installed));
            assertNotNull(mobile.findModule(BaseModule.class));
            assertEquals(app.getPackageName(), mobile.app().bundle());
            assertEquals("2.4", mobile.app().version());
            assertEquals("store", mobile.app().installerBundle());
            assertEquals(android.os.Process.myPid(), mobile.app().processId());
            assertSame(app, mobile.context());
        } finally {
            OriginMobile.deregisterInstallCallback(onInstall);
        }
    }

    @Test
    public void settingsSurviveANewInstance() throws Exception {
        OriginMobile first = start();
        first.putSetting("name", "value");
        first.putLongSetting("count", 42L);
        first.putJsonObjectSetting("json", new JSONObject().put("hosts", 3));
        first.putSetting("gone", "soon");
        first.removeSetting("gone");

        // Starting the second instance shuts the first down, so the reads below show that settings
        // outlive the instance. The removed "gone" key falls back to "default".
        OriginMobile second = start();
        assertEquals("value", second.getSetting("name", ""));
        assertEquals(42L, second.getLongSetting("count", 0L));
        assertEquals(3, second.getJsonObjectSetting("json", new JSONObject()).getInt("hosts"));
        assertEquals("default", second.getSetting("gone", "default"));
    }

    @Test
    public void malformedJsonSettingGivesTheDefault() throws Exception {
        OriginMobile mobile = start();
        JSONObject fallback = new JSONObject();
        // A value stored through putSetting is not in the form getJsonObjectSetting reads, so the
        // given fallback object itself comes back, as it does for a missing key.
        mobile.putSetting("json", "not gzip'd json");
        assertSame(fallback, mobile.getJsonObjectSetting("json", fallback));
        assertSame(fallback, mobile.getJsonObjectSetting("missing", fallback));
    }

    @Test
    public void modulesLoadOnDemandWithTheirDependencies() throws Exception {
        OriginMobile mobile = start();
        // Before any load, findModule gives null, getModule throws IllegalArgumentException, and a
        // synchronous load from the test thread throws IllegalStateException.
        assertNull(mobile.findModule(DependentModule.class));
        assertThrows(IllegalArgumentException.class, () -> mobile.getModule(DependentModule.class));
        assertThrows(IllegalStateException.class, () -> mobile.getOrLoadModuleSync(BaseModule.class));

        DependentModule dependent = await(load(mobile, DependentModule.class));
        assertSame(dependent.base, mobile.getModule(BaseModule.class));
        assertSame(dependent, mobile.findModule(DependentModule.class));
        assertSame(mobile, dependent.sdk());

        assertTrue(await(load(mobile, ContractModule.class)) instanceof ImplementationModule);
    }

    @Test
    public void failedLoadsStayFailedAndClassesWithoutProviderAreRefused() throws Exception {
        OriginMobile mobile = start();
        // Both loads fail with the SDK's message rather than the provider's, and the provider runs
        // only once, so a failed load is remembered and not retried.
        for (int i = 0; i < 2; i++) {
            ExecutionException failed = assertThrows(ExecutionException.class, () -> await(load(mobile, BrokenModule.class)));
            assertEquals("module failed to load", failed.getCause().getMessage());
        }
        assertEquals(1, brokenProvides.get());

        ExecutionException refused = assertThrows(ExecutionException.class, () -> await(load(mobile, UnprovidedModule.class)));
        assertTrue(refused.getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void descriptorUpdatesAreCoalescedAndCarryOnlyTheNewOnes() throws Exception {
        // Only DependentModule is added; BaseModule is loaded as its dependency, so getModule
        // finds both.
        OriginMobile mobile = start(DependentModule.ofProvider());
        BaseModule base = mobile.getModule(BaseModule.class);
        DependentModule dependent = mobile.getModule(DependentModule.class);
        List<Map<OriginModule, ProtobufMessage>> updates = new CopyOnWriteArrayList<>();
        Consumer<Map<OriginModule, ProtobufMessage>> callback = updates::add;
        mobile.registerDescriptorsUpdateCallback(callback);

        NetworkDescriptor first = NetworkDescriptor.ofBuilder().downstreamKbps(1).build();
        NetworkDescriptor second = NetworkDescriptor.ofBuilder().downstreamKbps(2).build();
        // The two stores collapse into one update that carries only the later descriptor: {base:
        // second}.
        base.storeDescriptor(first);
        base.storeDescriptor(second);
        until(() -> updates.size() == 1);
        assertEquals(Map.of(base, second), updates.get(0));
        assertSame(second, mobile.descriptorOf(base));

        NetworkDescriptor third = NetworkDescriptor.ofBuilder().downstreamKbps(3).build();
        // The second update holds only dependent; base's unchanged descriptor is left out.
        dependent.storeDescriptor(third);
        until(() -> updates.size() == 2);
        assertEquals(Map.of(dependent, third), updates.get(1));
    }

    @Test
    public void shutdownDestroysModulesInReverseLoadOrder() throws Exception {
        OriginMobile mobile = start(DependentModule.ofProvider());
        // shutdown returns once the instance is marked shut down, and termination follows later,
        // so the test waits for it.
        mobile.shutdown();
        assertTrue(mobile.isShutdown());
        until(mobile::isTerminated);

        // base was loaded first, inside dependent's constructor, so it is destroyed last.
        assertEquals(Arrays.asList("dependent", "base"), new ArrayList<>(destroyed));
        assertThrows(IllegalStateException.class, OriginMobile::current);
        assertTrue(mobile.background().isTerminated());
    }

    @Test
    public void secondInitializeShutsTheFirstDownBeforePublishing() throws Exception {
        OriginMobile first = start(BaseModule.ofProvider());
        OriginMobile second = start(BaseModule.ofProvider());

        // Starting the second instance has already terminated the first. Only the first instance's
        // base is destroyed, because the second one is still live.
        assertTrue(first.isTerminated());
        assertEquals(Arrays.asList("base"), destroyed);
        assertSame(second, OriginMobile.current());
    }
}
