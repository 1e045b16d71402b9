// Stand-in for the Velocity proxy, which can't be had here: it creates a plug-in with Guice as the proxy does,
// fires ProxyInitializeEvent, then runs the commands typed on standard input ("alice: command args" for a player).
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.RawCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class StandInProxy implements ProxyServer, CommandManager, Scheduler {
    private final Map<String, RawCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ExecutorService tasks = Executors.newCachedThreadPool();
    private final ConsoleCommandSource console;

    /** Each player is given as "name=permission1,permission2"; every message received is printed on out. */
    public StandInProxy(final PrintStream out, final String... players) {
        console = new ConsoleCommandSource() {
            public void sendMessage(final Component message) {
                print(out, "console", message);
            }

            public boolean hasPermission(final String permission) {
                return true;
            }
        };
        for (final String player : players) {
            final String name = player.split("=")[0];
            this.players.put(name, new OnlinePlayer(name, Set.of(player.replaceFirst("^[^=]*=?", "").split(",")), out));
        }
    }

    public static void main(final String[] args) throws Exception {
        final var proxy = new StandInProxy(System.out, Arrays.copyOfRange(args, 1, args.length));
        proxy.load(Class.forName(args[0]), Path.of("plugins"));
        proxy.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    public void load(final Class<?> mainClass, final Path pluginsDir) throws ReflectiveOperationException {
        final Path dataDir = pluginsDir.resolve(mainClass.getAnnotation(Plugin.class).id());
        final Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDir);
        }).getInstance(mainClass);
        for (final Method method : mainClass.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0] == ProxyInitializeEvent.class) {
                method.invoke(plugin, new ProxyInitializeEvent());
            }
        }
    }

    /** Runs each line as a command, then waits for the scheduled tasks to finish. */
    public void run(final BufferedReader input) throws IOException, InterruptedException {
        for (String line; (line = input.readLine()) != null; ) {
            CommandSource source = console;
            final int colon = line.indexOf(": ");
            if (colon > 0 && players.containsKey(line.substring(0, colon))) {
                source = players.get(line.substring(0, colon));
                line = line.substring(colon + 2);
            }
            final String[] words = line.replaceFirst("^/", "").split(" ", 2);
            final var invocation = new Call(source, words[0], words.length > 1 ? words[1] : "");
            // Aliases are matched exactly as typed, whereas Velocity matches them regardless of
            // case.
            final RawCommand command = commands.get(words[0]);
            if (command == null || !command.hasPermission(invocation)) {
                source.sendMessage(Component.text("Unknown command."));
            } else {
                command.execute(invocation);
            }
        }
        tasks.shutdown();
        tasks.awaitTermination(1, TimeUnit.HOURS);
    }

    private static void print(final PrintStream out, final String name, final Component message) {
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public CommandManager getCommandManager() {
        return this;
    }

    public Scheduler getScheduler() {
        return this;
    }

    public ConsoleCommandSource getConsoleCommandSource() {
        return console;
    }

    public Collection<Player> getAllPlayers() {
        return players.values();
    }

    public CommandMeta.Builder metaBuilder(final String alias) {
        return new Meta(new ArrayList<>(List.of(alias)));
    }

    public void register(final CommandMeta meta, final RawCommand command) {
        ((Meta) meta).aliases().forEach(alias -> commands.put(alias, command));
    }

    public TaskBuilder buildTask(final Object plugin, final Runnable task) {
        // The task is started at once on a cached pool. This builder offers no delay or repeat and
        // returns no task handle, unlike Velocity's.
        return () -> tasks.execute(task);
    }

    private record Meta(List<String> aliases) implements CommandMeta, CommandMeta.Builder {
        public CommandMeta.Builder aliases(final String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        /**
         * Ignores the plug-in, which Velocity records as the command's owner.
         */
        public CommandMeta.Builder plugin(final Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return this;
        }
    }

    private record Call(CommandSource source, String alias, String arguments) implements RawCommand.Invocation {}

    private record OnlinePlayer(String getUsername, Set<String> permissions, PrintStream out) implements Player {
        public UUID getUniqueId() {
            // A name-based UUID derived from the username, not the account identifier Velocity
            // gives a player.
            return UUID.nameUUIDFromBytes(getUsername.getBytes());
        }

        public void sendMessage(final Component message) {
            print(out, getUsername, message);
        }

        public boolean hasPermission(final String permission) {
            return permissions.contains(permission);
        }
    }
}
