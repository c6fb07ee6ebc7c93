/*
 * Settings for DirectoryChooserFragment: a Builder collects the initial directory, the new-folder
 * name and whether new folders may be created, and build wraps it in a config whose getters read
 * the builder's fields. Both classes are Serializable so the fragment can store the config in its
 * arguments Bundle.
 */
package com.cysavan.android.gpulumera.ui.directory;

import java.io.Serializable;

/**
 * The builder is held in an instance field. Each instance reads the configuration it was built
 * with.
 */
public class DirectoryChooserConfig implements Serializable {

    private Builder config;

    public DirectoryChooserConfig(Builder _config) {
        config = _config;
    }

    /**
     * allowNewDirectory false together with the default empty name makes
     * DirectoryChooserFragment.onCreate throw, so callers must also set a name or allow new
     * directories.
     */
    public static Builder defaultBuilder() {
        Builder b = new DirectoryChooserConfig.Builder();
        b.setInitialDirectory("");
        b.setAllowNewDirectory(false);
        b.setShowHidden(false);
        return b;
    }

    public boolean allowsNewDirectory() {
        // If constructed without a builder, the getters return false or an empty string.
        if (config == null) return false;
        return config.allowNewDirectory;
    }

    public String getInitialDirectory() {
        if (config == null) return "";
        return config.initialDirectory;
    }

    public String getNewDirectoryName() {
        if (config == null) return "";
        return config.newDirectoryName;
    }

    /**
     * Static nested, so serializing it does not pull in an outer instance.
     */
    public static class Builder implements Serializable {
        public Builder setInitialDirectory(String initialDirectory) {
            this.initialDirectory = initialDirectory;
            return this;
        }
        public Builder setNewDirectoryName(String name) {
            this.newDirectoryName = name;
            return this;
        }
        public Builder setAllowNewDirectory(boolean allow) {
            this.allowNewDirectory = allow;
            return this;
        }
        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(this);
        }

        public Builder setShowHidden(boolean b) {
            return this;
        }
        public String newDirectoryName = "";
        public String initialDirectory = "";
        /**
         * Defaults to true when a Builder is created directly; defaultBuilder switches it to
         * false.
         */
        public boolean allowNewDirectory = true;
    }
}
