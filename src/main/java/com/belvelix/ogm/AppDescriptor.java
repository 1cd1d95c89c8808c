/*
 * A value describing the host app, built through Builder. The builder sets fields on a private
 * instance, and build hands out a clone of it. toBuilder also starts from a clone, so editing a
 * builder never changes a descriptor already built. Every field is a String or an int, so the
 * shallow clone shares nothing that can change.
 */
package com.belvelix.ogm;

import androidx.annotation.ReturnThis;

/**
 * The host app as the SDK reports it. Every value has a default, so an empty builder builds.
 */
public final class AppDescriptor implements Cloneable {
    
    /**
     * Strings default to empty, so a getter returns null only if a setter was given null.
     */
    private String bundle = "";
    private String name = "";
    private String version = "";
    /**
     * processId and userId default to 0.
     */
    private int processId;
    private String processName = "";
    private int userId;
    private String installerBundle = "";
    
    
    private AppDescriptor() {}
    
    
    public static Builder ofBuilder() {
        // Each builder owns a fresh instance with every default.
        return new Builder(new AppDescriptor());
    }
    
    public Builder toBuilder() {
        // Starts from a copy, so the builder's setters leave this descriptor as it is.
        return new Builder(copy());
    }
    
    private AppDescriptor copy() {
        // clone cannot throw here because the class implements Cloneable, so the checked exception
        // becomes an AssertionError.
        try { return (AppDescriptor) clone(); }
        catch (CloneNotSupportedException exc) { throw new AssertionError(exc); }
    }
    
    
    public String bundle() {
        return bundle;
    }
    
    public String name() {
        return name;
    }
    
    public String version() {
        return version;
    }
    
    public int processId() {
        return processId;
    }
    
    public String processName() {
        return processName;
    }
    
    public int userId() {
        return userId;
    }
    
    public String installerBundle() {
        return installerBundle;
    }
    
    
    public static final class Builder {
        
        /**
         * Changed in place by every setter; it reaches callers only through the copy that build
         * makes.
         */
        private final AppDescriptor value;
        
        
        private Builder(AppDescriptor value) {
            this.value = value;
        }
        
        
        public @ReturnThis Builder bundle(String bundle) {
            value.bundle = bundle;
            return this;
        }
        
        public @ReturnThis Builder name(String name) {
            value.name = name;
            return this;
        }
        
        public @ReturnThis Builder version(String version) {
            value.version = version;
            return this;
        }
        
        public @ReturnThis Builder processId(int processId) {
            value.processId = processId;
            return this;
        }
        
        public @ReturnThis Builder processName(String processName) {
            value.processName = processName;
            return this;
        }
        
        public @ReturnThis Builder userId(int userId) {
            value.userId = userId;
            return this;
        }
        
        public @ReturnThis Builder installerBundle(String installerBundle) {
            value.installerBundle = installerBundle;
            return this;
        }
        
        /**
         * Builds a copy, so later setter calls leave the built descriptor as it is.
         */
        public AppDescriptor build() {
            return value.copy();
        }
    }
    
}
