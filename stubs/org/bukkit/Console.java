// Stand-in for the Paper server's console (not served here): starts world "world" with the plug-in, then one action a line.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Console {
    public final Server server = new Server();
    public final JavaPlugin plugin;
    private final World world = server.worlds.get("world");
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { server.print("[console] " + ChatColor.stripColor(message)); }
        public boolean hasPermission(String permission) { return true; }
    };

    public Console(File pluginsFolder) { plugin = JavaPlugin.load(pluginsFolder); }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Console console = new Console(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) console.run(line);
        console.plugin.onDisable();
    }

    /** Does one action, then lets one tick pass. */
    public void run(String line) {
        String[] words = line.trim().split(" +");
        try {
            act(words, line.trim().split(" +", 3));
        } catch (RuntimeException e) {
            server.print("cannot do \"" + line + "\": " + e);
        } finally {
            // A tick passes after every line, even a failed one, so here time advances only with
            // input, unlike a running server, which ticks on its own clock.
            server.scheduler.tick();
        }
    }

    private void act(String[] words, String[] rest) {
        Player player = words.length > 1 ? Bukkit.getPlayer(words[1]) : null;
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "cmd" -> command(words[1].equals("console") ? console : player, rest[2].split(" "));
            case "give" -> player.getInventory().addItem(new ItemStack(Material.valueOf(words[2])));
            case "inv" -> player.getInventory().print();
            case "place" -> place(player, Integer.parseInt(words[2]), block(words, 3));
            case "click" -> call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(words, 2)));
            case "break" -> {
                Block block = block(words, 2);
                if (!call(new BlockBreakEvent(block, player)).isCancelled()) block.setType(Material.AIR);
            }
            case "slot" -> call(new InventoryClickEvent(Objects.requireNonNull(player.getOpenInventory(), "no menu open"), Integer.parseInt(words[2])));
            case "close" -> player.closeInventory();
            case "chat" -> {
                // The chat event fires synchronously on the calling thread here, while a server
                // fires AsyncPlayerChatEvent for player chat off the main thread; the line is
                // broadcast to every joined player only when no listener cancelled it.
                if (call(new AsyncPlayerChatEvent(player, rest[2])).isCancelled()) return;
                for (Player each : server.players.values()) each.sendMessage("<" + player.getName() + "> " + rest[2]);
            }
            case "move" -> player.location = block(words, 2).getLocation();
            case "tick" -> {
                for (int i = 0; i < Integer.parseInt(words[1]); i++) server.scheduler.tick();
                Map<Particle, Integer> particles = world.particles;
                server.print("particles: " + particles.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).collect(Collectors.joining(", ")));
                particles.clear();
            }
            case "look" -> {
                Block base = block(words, 1);
                for (int dy = 0; dy < 3; dy++) {
                    Block at = base.getLocation().add(0, dy, 0).getBlock();
                    server.print("block " + words[1] + " " + (Integer.parseInt(words[2]) + dy) + " " + words[3] + " " + at.getType());
                }
                for (Entity entity : world.getNearbyEntities(base.getLocation(), 3, 3, 3)) server.print(entity.toString());
            }
            default -> server.print("unknown action: " + words[0]);
        }
    }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private <T extends Event> T call(T event) { return server.getPluginManager().callEvent(event); }

    private void command(CommandSender sender, String[] words) {
        Command command = plugin.getCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void place(Player player, int slot, Block block) {
        ItemStack item = player.getInventory().getItem(slot);
        Material before = block.getType();
        block.setType(item.getType());
        if (call(new BlockPlaceEvent(block, item, player)).isCancelled()) block.setType(before);
        else player.getInventory().setItem(slot, null);
    }
}
