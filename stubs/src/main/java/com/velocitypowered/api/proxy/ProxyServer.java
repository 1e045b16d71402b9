// Stand-in for the Velocity API.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.scheduler.Scheduler;
import java.util.Collection;

/**
 * Velocity's ProxyServer also extends Audience; this stub doesn't.
 */
public interface ProxyServer {
    CommandManager getCommandManager();

    Scheduler getScheduler();

    ConsoleCommandSource getConsoleCommandSource();

    Collection<Player> getAllPlayers();
}
