package com.belvelix.ogm;

import android.content.Context;

import com.belvelix.ogm.util.ProtobufMessage;

import java.util.Objects;

/**
 * A part of the SDK that OriginMobile loads through its Provider, sets up, and destroys on
 * shutdown.
 */
public abstract class OriginModule {
    
    private final String name;
    private final OriginMobile sdk;
    
    
    protected OriginModule(String name, OriginMobile sdk) {
        // A null name or SDK fails here, at construction.
        this.name = Objects.requireNonNull(name);
        this.sdk = Objects.requireNonNull(sdk);
    }
    
    
    /**
     * Still answers while the SDK is shutting down, because modules call it from destroy().
     */
    public OriginMobile sdk() {
        return sdk;
    }
    
    /**
     * Set-up and shutdown hooks; both do nothing unless overridden.
     */
    protected void setup(Context context) {}
    
    protected void destroy() {}
    
    /**
     * The SDK stores the descriptor under this module.
     */
    protected final void storeDescriptor(ProtobufMessage descriptor) {
        sdk.storeDescriptor(this, descriptor);
    }
    
    
    public abstract static class Provider<M extends OriginModule> {
        
        private final Class<M> moduleClass;
        
        
        protected Provider(Class<M> moduleClass) {
            this.moduleClass = Objects.requireNonNull(moduleClass);
        }
        
        
        public Class<M> getModuleClass() {
            return moduleClass;
        }
        
        /**
         * Gets the SDK the module will belong to and a Context, and returns a new module of
         * moduleClass.
         */
        protected abstract M provide(OriginMobile sdk, Context context);
    }
    
}
