/*
 * Snapshot of a variant's build type, taken once at construction. It holds the name and the minify
 * switch. When the variant has a signing config, it also holds the key alias, the passwords and
 * the key store path.
 */
package io.ralvotro.injector;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.SigningConfig;

/**
 * The build type of an Android variant: its name, mapping folder, minify switch and signing keys.
 */
public class BuildType {
    public String typeName = "";
    /**
     * Fixed default, not read from the variant.
     */
    public String mappingLocation = "/outputs/mapping";
    public String signKeyAlias;
    public String signKeyPassword;
    public String keyStorePassword;
    private String keyStorePath;
    private boolean minify;

    public BuildType(ApplicationVariant variant) {
        typeName = variant.getBuildType().getName();
        minify = variant.getBuildType().isMinifyEnabled();
        SigningConfig signingConfig = variant.getSigningConfig();
        // A variant without signing leaves all four signing fields null.
        if (signingConfig != null) {
            signKeyAlias = signingConfig.getKeyAlias();
            signKeyPassword = signingConfig.getKeyPassword();
            keyStorePassword = signingConfig.getStorePassword();
            // A signing config may lack a store file, so keyStorePath can be null even when the
            // passwords are set.
            if (signingConfig.getStoreFile() != null) {
                keyStorePath = signingConfig.getStoreFile().getAbsolutePath();
            }
        }
    }

    public boolean isMinify() {
        return minify;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }
}
