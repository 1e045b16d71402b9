// Stand-in for the Velocity API.
package com.velocitypowered.api.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * No element has a default here, unlike Velocity, where all but id are optional.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Plugin {
    String id();

    String name();

    String version();

    String url();

    String[] authors();

    String description();
}
