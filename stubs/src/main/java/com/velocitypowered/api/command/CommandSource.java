// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Velocity's CommandSource also extends Audience and PermissionSubject; this stub extends neither.
 */
public interface CommandSource {
    void sendMessage(Component message);

    boolean hasPermission(String permission);

    default void sendRichMessage(final String message) {
        sendMessage(MiniMessage.miniMessage().deserialize(message));
    }
}
