// Stand-in for the Paper server API.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private String name;
    private File dataFolder;
    private final Map<String, Command> commands = new HashMap<>();
    private YamlConfiguration config;

    /** Loads the plug-in that plugin.yml names, as the server does, and enables it. */
    public static JavaPlugin load(File pluginsFolder) {
        try (InputStream in = JavaPlugin.class.getResourceAsStream("/plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.name = (String) description.get("name");
            plugin.dataFolder = new File(pluginsFolder, plugin.name);
            ((Map<?, ?>) description.get("commands")).keySet().forEach(command -> plugin.commands.put((String) command, new Command((String) command)));
            plugin.onEnable();
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void onEnable() { }
    public void onDisable() { }

    public String getName() { return name; }
    public File getDataFolder() { return dataFolder; }
    public Server getServer() { return Bukkit.getServer(); }
    public Command getCommand(String name) { return commands.get(name); }

    /**
     * Each call builds a fresh logger with another handler, while the server hands back one logger
     * per plug-in.
     */
    public Logger getLogger() {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) { getServer().print("[" + name + "] " + record.getMessage()); }
        });
        return logger;
    }

    public YamlConfiguration getConfig() {
        // Reads only the data folder's file, with no defaults from the bundled config.yml as
        // Bukkit applies.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
