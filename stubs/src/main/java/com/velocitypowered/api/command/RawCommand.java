// Stand-in for the Velocity API.
package com.velocitypowered.api.command;

public interface RawCommand {
    void execute(Invocation invocation);

    /**
     * Abstract here; in Velocity it defaults to true.
     */
    boolean hasPermission(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String arguments();

        String alias();
    }
}
