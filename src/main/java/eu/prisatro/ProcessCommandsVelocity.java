/*
 * Registers one proxy command per configured script when the proxy initializes. Script definitions
 * come from scripts.json in the plugin's data directory. On the first start that file is missing,
 * so one example definition is built, written out as pretty-printed JSON and used for this run.
 * Each definition becomes a command named and aliased by the definition and handled by its own
 * RunnerCommand, which shares the server, the logger and this plugin instance. The scripts field
 * must be filled by loading before registration reads it, so loading runs first.
 */
package eu.prisatro;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Plugin(
        id = "process-commands-velocity",
        name = "Process Commands",
        version = "1.0.0",
        url = "https://plugins.example/process-commands-velocity",
        authors = {"example_author"},
        description = "Run child processes with custom Velocity commands"
)
public final class ProcessCommandsVelocity {
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDir;
    // Holds the loaded definitions. It is null until onProxyInitialize runs, and an empty array
    // after a failed or empty load, in which case registration adds no commands.
    private ScriptParameters[] scripts;

    @Inject
    public ProcessCommandsVelocity(final ProxyServer server, final Logger logger, @DataDirectory final Path dataDir) {
        this.server = server;
        this.logger = logger;
        this.dataDir = dataDir;
    }

    @Subscribe
    public void onProxyInitialize(final ProxyInitializeEvent event) {
        try {
            loadScripts();
        }  catch (IOException | JsonIOException | JsonSyntaxException ex) {
            // This resets the field even when loading had already assigned it, for example when
            // writing the default file fails after the example was built, so nothing from a failed
            // load gets registered.
            scripts = new ScriptParameters[0];
            logger.log(Level.SEVERE, "Failed to load configuration", ex);
        }

        final CommandManager manager = server.getCommandManager();
        Arrays.stream(scripts).forEach(script -> {
            final CommandMeta meta = manager
                    .metaBuilder(script.name())
                    .aliases(script.aliases())
                    .plugin(this)
                    .build();
            // Each command gets its own RunnerCommand bound to exactly one definition, and
            // receives this plugin so that its scheduled tasks are owned by the plugin.
            manager.register(meta, new RunnerCommand(script, server, this, logger));
        });
    }

    private void loadScripts() throws IOException, JsonIOException, JsonSyntaxException {
        // Create data directory if not exists
        if (!Files.exists(dataDir)) {
            // createDirectories also creates any missing parent directories.
            Files.createDirectories(dataDir);
        }

        // Create or load config
        final var file = dataDir.resolve("scripts.json");
        final var gson = new GsonBuilder()
                .setPrettyPrinting()
                .disableHtmlEscaping()
                .create();
        if (!Files.exists(file)) {
            // On the first start the built-in example is used for this run and also saved, so it
            // can be edited afterwards.
            scripts = new ScriptParameters[] {
                    new ScriptParameters(
                            "examplescript",
                            new String[] {"scriptexample"},
                            new String[] {"/bin/bash", "-c", "echo 'test' > pcvtest.txt"},
                            false,
                            "script.examplescript",
                            true,
                            "script.examplescript.receive",
                            "<blue>Running the example script...</blue>",
                            "<gray><i>[%s: <blue>Running the example script...</blue>]</i></gray>",
                            "<blue>Example script finished.</blue>",
                            "<gray><i>[%s: <blue>Example script finished.</blue>]</i></gray>",
                            "<red>Error while trying to run the example script. Details in console.</red>",
                            "<gray><i>[%s: <red>Error while trying to run the example script. Details in console.</red>]</i></gray>"
                    )
            };

            // try-with-resources flushes and closes the writer, and any IOException here
            // propagates to onProxyInitialize.
            try (final var writer = Files.newBufferedWriter(file)){
                gson.toJson(scripts, writer);
            }
        } else {
            try (final var reader = Files.newBufferedReader(file)){
                // The TypeToken gives Gson the generic element type, so the top-level JSON array
                // is read as a list of definitions.
                final List<ScriptParameters> scriptList = gson.fromJson(reader, new TypeToken<List<ScriptParameters>>(){}.getType());
                // Gson returns null for an empty file, which is mapped to zero scripts instead of
                // failing.
                scripts = scriptList == null ? new ScriptParameters[0] : scriptList.toArray(ScriptParameters[]::new);
            }
        }
    }
}
