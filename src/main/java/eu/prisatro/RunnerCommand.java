/*
 * Runs one configured script as a child process when its command is executed, and reports the
 * outcome to the sender, the console and permitted players. execute first rejects arguments if the
 * definition disallows them. It then logs and sends the start messages on the calling thread, and
 * hands the launch to a scheduler task so the command returns before the process ends. That task
 * starts the process, drains its error stream, waits for the exit code and sends either the finish
 * or the error messages. Both phases use sendMessageAndBroadcast, which puts the sender name into
 * the message templates.
 */
package eu.prisatro;

import com.velocitypowered.api.command.RawCommand;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

final class RunnerCommand implements RawCommand {
    private final ScriptParameters scriptParams;
    private final ProxyServer server;
    private final ProcessCommandsVelocity plugin;
    private final Logger logger;

    RunnerCommand(final ScriptParameters scriptParams, final ProxyServer server, final ProcessCommandsVelocity plugin, final Logger logger) {
        this.scriptParams = scriptParams;
        this.server = server;
        this.plugin = plugin;
        this.logger = logger;
    }

    @Override
    public void execute(final Invocation invocation) {
        // With allowArgs false, any non-blank argument text is refused. Whitespace-only text
        // counts as no arguments, which matches the isBlank checks used further down.
        if (!scriptParams.allowArgs() && !invocation.arguments().isBlank()) {
            // The reply imitates the client's unknown-argument error using translatable keys, with
            // the offending text underlined after the typed alias.
            invocation.source().sendMessage(Component.empty()
                    .append(Component.translatable("command.unknown.argument", NamedTextColor.RED))
                    .appendNewline()
                    .append(Component.text("/" + invocation.alias() + " ", NamedTextColor.GRAY))
                    .append(Component.text(invocation.arguments(), NamedTextColor.RED, TextDecoration.UNDERLINED))
                    .append(Component.translatable("command.context.here", NamedTextColor.RED, TextDecoration.ITALIC))
            );
            return;
        }

        // senderName fills the %s placeholder in every message and appears in each log line.
        // Sources that are neither players nor the console fall back to their toString form.
        String senderName;
        if (invocation.source() instanceof Player player) {
            senderName = player.getUsername();  
        } else if (invocation.source() instanceof ConsoleCommandSource) {
            senderName = "CONSOLE";
        } else {
            senderName = invocation.source().toString();
        }

        // Log running script message
        var startLog = "[pcv] " + senderName + " ran the " + scriptParams.name() + " script";
        if (!invocation.arguments().isBlank()) {
            startLog += " with args " + invocation.arguments();
        }
        server.getConsoleCommandSource().sendMessage(Component.text(startLog, NamedTextColor.BLUE));

        sendMessageAndBroadcast(scriptParams.startMessage(), scriptParams.startBroadcast(), invocation, senderName);

        // Launch process asynchronously
        server.getScheduler().buildTask(plugin, () -> {
            try {
                // The configured path array holds the program followed by its own fixed arguments.
                // The raw argument string is appended as one extra element and is not split on
                // spaces, so "/cmd a b" passes the single argument "a b".
                final var pathList = new ArrayList<>(List.of(scriptParams.path()));
                if (!invocation.arguments().isBlank()) {
                    pathList.add(invocation.arguments());
                }
                final var pb = new ProcessBuilder(pathList);
                // Standard output is discarded so that an unread pipe cannot fill up and stall the
                // child.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                final var process = pb.start();

                final var errorOutput = new StringBuilder();
                // The error stream is read to its end before waitFor. Otherwise a process writing
                // a lot to stderr could block on a full pipe and never exit. The collected text is
                // used only when the exit code is nonzero.
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                    String errorLine;
                    while ((errorLine = reader.readLine()) != null) {
                        errorOutput.append(errorLine).append('\n');
                    }
                }

                // waitFor blocks the scheduler thread, not the thread that ran the command.
                final var exitCode = process.waitFor();

                // Send finish message / print error on finish
                if (exitCode == 0) {
                    var finishLog = "[pcv] Script " + scriptParams.name() + " finished, invoked by " + senderName;
                    if (!invocation.arguments().isBlank()) {
                        finishLog += " with args " + invocation.arguments();
                    }
                    server.getConsoleCommandSource().sendMessage(Component.text(finishLog, NamedTextColor.BLUE));

                    sendMessageAndBroadcast(scriptParams.finishMessage(), scriptParams.finishBroadcast(), invocation, senderName);
                } else {
                    StringBuilder errorLog = new StringBuilder();
                    errorLog.append(scriptParams.name()).append(" exited with an error, invoked by ").append(senderName);
                    if (!invocation.arguments().isBlank()) {
                        errorLog.append(" with args ").append(invocation.arguments());
                    }
                    // The captured stderr follows the summary line in the same SEVERE log record.
                    errorLog.append('\n').append(errorOutput);

                    logger.log(Level.SEVERE, errorLog.toString());

                    sendMessageAndBroadcast(scriptParams.errorMessage(), scriptParams.errorBroadcast(), invocation, senderName);
                }
            } catch (IOException | InterruptedException ex) {
                // This branch runs when the program cannot be started or the wait is interrupted.
                // The sender still gets the error message here, so the start message is followed
                // by an outcome in these cases too.
                var errorLog = "Failed to launch script " + scriptParams.name()+ ", invoked by " + senderName;
                if (!invocation.arguments().isBlank()) {
                    errorLog += " with args " + invocation.arguments();
                }

                logger.log(Level.SEVERE, errorLog, ex);

                sendMessageAndBroadcast(scriptParams.errorMessage(), scriptParams.errorBroadcast(), invocation, senderName);
            }
        }).schedule();
    }

    @Override
    public boolean hasPermission(final Invocation invocation) {
        // Whether a source may use this command is decided solely by the definition's permission
        // node.
        return invocation.source().hasPermission(scriptParams.permission());
    }

    private void sendMessageAndBroadcast(final String message, final String broadcast, final Invocation invocation, final String name) {
        // replaceAll treats %s as a regex that matches that literal text, so every occurrence is
        // replaced. For example, with sender Alex the template "[%s: done]" becomes "[Alex:
        // done]".
        invocation.source().sendRichMessage(message.replaceAll("%s", name));

        final boolean sourceIsAPlayer = invocation.source() instanceof Player;

        // Broadcasts reach only players holding broadcastPermission, and only when sendBroadcasts
        // is true. The invoking player is excluded by UUID because they already got the direct
        // message, while a console or other non-player source excludes no one.
        server.getAllPlayers().stream().filter(player -> {
            if (!scriptParams.sendBroadcasts() || !player.hasPermission(scriptParams.broadcastPermission())) {
                return false;
            }
            return !sourceIsAPlayer || !((Player) invocation.source()).getUniqueId().equals(player.getUniqueId());
        }).forEach(player -> player.sendRichMessage(broadcast.replaceAll("%s", name)));
    }
}
