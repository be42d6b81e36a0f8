// Stand-in for the Paper server API.
package org.bukkit.command;

/**
 * Bukkit's Command is abstract and holds no executor.
 */
public class Command {
    private final String name;
    private CommandExecutor executor;

    public Command(String name) { this.name = name; }

    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
