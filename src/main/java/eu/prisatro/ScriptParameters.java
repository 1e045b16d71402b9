/*
 * Holds one script definition as read from or written to scripts.json: its name, aliases, program
 * path, permissions and message templates.
 */
package eu.prisatro;

record ScriptParameters(
        String name,
        String[] aliases,
        String[] path,
        boolean allowArgs,
        String permission,
        boolean sendBroadcasts,
        String broadcastPermission,
        String startMessage,
        String startBroadcast,
        String finishMessage,
        String finishBroadcast,
        String errorMessage,
        String errorBroadcast
) {}
