/*
 * Runs a waystone plugin: crafted or given brewing-stand cores become three-block barrier totems
 * with block-display visuals and a floating text label, registered in a WaystoneManager that holds
 * names, locations, owners, types, passwords, icons and per-player discovery. Right-clicking a
 * totem marks it discovered and opens a 54-slot chest menu listing waystones, which leads either
 * to a settings menu or to a five-second teleport countdown. Chat input finishes the rename and
 * password flows: the async chat handler takes the pending request out of a concurrent map and
 * moves the work to the main thread. The menus and the click handler share state through the
 * manager's per-player filter and the location each player is currently viewing.
 */
package me.server.amazingwaystones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class AmazingWaystones extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * Created in onEnable before listeners, the command and the particle timer are registered,
     * since all of them call into it.
     */
    public WaystoneManager manager;

    public final String settingsGuiTitle = ChatColor.DARK_RED + "Настройки камня";
    public final String iconGuiTitle = ChatColor.DARK_GREEN + "Выберите иконку";

    /**
     * Players waiting to type a password for a teleport target, mapped to that waystone's name;
     * concurrent because the async chat thread reads and removes entries.
     */
    public final Map<Player, String> passwordExpectancy = new ConcurrentHashMap<>();
    /**
     * Players waiting to type a new name, mapped to the base location of the waystone being
     * renamed; the location, not the name, is stored so the name is looked up fresh when the reply
     * arrives.
     */
    public final Map<Player, Location> renamingExpectancy = new ConcurrentHashMap<>();
    /**
     * Players waiting to type a password to set or clear, mapped to the waystone's base location.
     */
    public final Map<Player, Location> passwordSettingExpectancy = new ConcurrentHashMap<>();
    public final Set<Player> iconChangingPlayers = new HashSet<>();
    /**
     * Players in a running countdown, mapped to where they stood when it began; removing an entry
     * makes the remaining scheduled countdown steps do nothing.
     */
    public final Map<Player, Location> teleportQueue = new HashMap<>();

    @Override
    public void onEnable() {
        this.manager = new WaystoneManager(this);
        // Loads saved waystones before anything is registered, so the first particle tick and the
        // first clicks already see the stored data.
        manager.loadWaystones();
        getServer().getPluginManager().registerEvents(this, this);
        // requireNonNull fails startup at once if the aws command is missing from the plugin
        // descriptor, instead of failing later on the first use.
        Objects.requireNonNull(getCommand("aws")).setExecutor(this);
        registerDefaultRecipe();
        startGlobalWaystoneParticles();
        getLogger().info("FoliaWaystones (Spigot-Edition Deluxe) успешно включен!");
    }

    @Override
    public void onDisable() { manager.saveWaystones(); }

    private void registerDefaultRecipe() {
        // The recipe always yields the public core; server and private cores come only from the
        // give command.
        ItemStack item = createWaystoneItem("public", ChatColor.GOLD + "Ядро путевого камня");
        NamespacedKey key = new NamespacedKey(this, "folia_waystone_public");
        ShapedRecipe recipe = new ShapedRecipe(key, item);
        // The E and P symbols both map to ender eyes, so the grid is emerald, eye, emerald over
        // eye, netherite ingot, eye, over three stone bricks.
        recipe.shape("IEI", "PBP", "KKK");
        recipe.setIngredient('I', Material.EMERALD);
        recipe.setIngredient('E', Material.ENDER_EYE);
        recipe.setIngredient('P', Material.ENDER_EYE);
        recipe.setIngredient('B', Material.NETHERITE_INGOT);
        recipe.setIngredient('K', Material.STONE_BRICKS);
        Bukkit.addRecipe(recipe);
    }

    /**
     * Builds a brewing stand whose first lore line carries the type word; onBlockPlace scans the
     * lore for that word, so changing this lore format changes how placed cores are classified.
     */
    public ItemStack createWaystoneItem(String type, String displayName) {
        ItemStack item = new ItemStack(Material.BREWING_STAND);
        ItemMeta meta = item.getItemMeta();
        // If the meta is null the item is returned as a plain brewing stand, which onBlockPlace
        // then ignores because it has no lore.
        if (meta != null) {
            meta.setDisplayName(displayName);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Тип: " + ChatColor.YELLOW + type);
            lore.add(ChatColor.GRAY + "Поставьте этот прибор, чтобы");
            lore.add(ChatColor.GRAY + "создать точку перемещения.");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("amazingwaystones.admin")) {
            sender.sendMessage(ChatColor.RED + "У вас нет прав администратора!");
            return true;
        }
        if (args.length >= 3 && args[0].equalsIgnoreCase("give")) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Игрок не найден!");
                return true;
            }
            // Matching is case-insensitive; any word other than server or private, boosty
            // included, produces a public core.
            String type = args[2].toLowerCase();
            ItemStack item;
            if (type.equals("server")) {
                item = createWaystoneItem("server", ChatColor.AQUA + "Админское ядро путевого камня");
            } else if (type.equals("private")) {
                item = createWaystoneItem("private", ChatColor.DARK_PURPLE + "Приватное ядро путевого камня");
            } else {
                item = createWaystoneItem("public", ChatColor.GOLD + "Ядро путевого камня");
            }
            target.getInventory().addItem(item);
            sender.sendMessage(ChatColor.GREEN + "Выдано ядро типа " + type + " игроку " + target.getName());
            return true;
        }
        sender.sendMessage(ChatColor.RED + "Использование: /aws give [Игрок] [server/private/public]");
        return true;
    }

    // ✨ Круги частиц вокруг каждого путевого камня ✨
    private void startGlobalWaystoneParticles() {
        // Runs on the main thread only, so a plain counter would do; the atomic wrapper serves as
        // a mutable holder the lambda can capture.
        AtomicInteger tickCounter = new AtomicInteger(0);
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // The modulo alternates 0,1,0,1, so the small inner ring is drawn every other run,
            // that is every 32 ticks against 16 for the outer ring.
            int currentTick = tickCounter.getAndIncrement() % 2; // Малый круг рисуется через раз

            for (String name : manager.getWaystonesList()) {
                Location loc = manager.getLocation(name);
                // Entries whose location or world is missing are skipped, so an unloaded world
                // does not stop the loop for the other waystones.
                if (loc == null || loc.getWorld() == null) continue;

                String type = manager.getType(name);
                if (type.equals("boosty")) {
                    // 🔥 Огонь и лава для Boosty
                    spawnDynamicCircle(loc.clone().add(0.5, 0.1, 0.5), 5.0, 75, Particle.FLAME);
                    if (currentTick == 0) {
                        spawnDynamicCircle(loc.clone().add(0.5, 0.5, 0.5), 0.8, 14, Particle.LAVA);
                    }
                } else {
                    // 🟣 Фиолетовый эффект ведьмы и портала
                    spawnDynamicCircle(loc.clone().add(0.5, 0.1, 0.5), 5.0, 120, Particle.WITCH);
                    if (currentTick == 0) {
                        spawnDynamicCircle(loc.clone().add(0.5, 1.2, 0.5), 0.8, 12, Particle.PORTAL);
                    }
                }
            }
        }, 6L, 16L); // Обновление раз в 0.8 секунды
    }

    /**
     * Draws count particles spaced evenly on a horizontal circle by moving center out to each
     * point and back; it changes the passed Location while running and restores it only up to
     * floating-point rounding, so callers must pass a copy.
     */
    private void spawnDynamicCircle(Location center, double radius, int count, Particle particle) {
        if (center.getWorld() == null) return;
        for (int i = 0; i < count; i++) {
            // Angles go from 0 up to just short of a full turn; with count 120 and i 30 the angle
            // is pi/2, giving x near 0 and z equal to the radius, 5.0.
            double angle = 2 * Math.PI * i / count;
            double x = radius * Math.cos(angle);
            double z = radius * Math.sin(angle);
            center.add(x, 0, z);
            // По одной частице на точку окружности
            center.getWorld().spawnParticle(particle, center, 1, 0, 0, 0, 0.00001);
            center.subtract(x, 0, z);
        }
    }

    /**
     * ignoreCancelled means a placement already blocked by another plugin or protection never
     * creates a waystone.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        // Any brewing stand with lore is treated as a core; plain brewing stands place normally.
        if (item.getType() != Material.BREWING_STAND || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore()) return;

        List<String> lore = meta.getLore();
        String type = "public";
        // Every lore line is checked in order and a later match overwrites an earlier one, with
        // boosty taking precedence within a single line; no match leaves public.
        for (String line : lore) {
            if (line.contains("server")) type = "server";
            if (line.contains("private")) type = "private";
            if (line.contains("boosty")) type = "boosty";
        }

        Player player = event.getPlayer();
        Block block = event.getBlock();
        Location baseLoc = block.getLocation();
        // Both blocks above the core must be empty because they become barriers; cancelling the
        // event returns the core to the player.
        if (!baseLoc.clone().add(0, 1, 0).getBlock().isEmpty() || !baseLoc.clone().add(0, 2, 0).getBlock().isEmpty()) {
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "❌ Над ядром должно быть два свободных блока!");
            return;
        }
        // The default name uses x and z only; on a clash the y coordinate is appended again and
        // again, so x 10, z -4, y 64 gives Камень_10_-4, then Камень_10_-4_64, then
        // Камень_10_-4_64_64.
        String autoName = "Камень_" + baseLoc.getBlockX() + "_" + baseLoc.getBlockZ();
        while (manager.getLocation(autoName) != null) autoName += "_" + baseLoc.getBlockY();

        // 🚧 Структура блоков
        baseLoc.getBlock().setType(Material.BARRIER);
        baseLoc.clone().add(0, 1, 0).getBlock().setType(Material.BARRIER);
        baseLoc.clone().add(0, 2, 0).getBlock().setType(Material.BARRIER);

        // The password starts empty, which the rest of this class treats as having no password,
        // and the placer is stored as owner and counts as having discovered the waystone at once.
        manager.addWaystone(autoName, baseLoc, "", type, player.getUniqueId());
        manager.activateForPlayer(player.getUniqueId(), autoName);

        // The core material marks the type visually; public and any other type fall back to gold.
        Material centerMat = Material.GOLD_BLOCK;
        if (type.equals("server")) centerMat = Material.DIAMOND_BLOCK;
        else if (type.equals("private")) centerMat = Material.NETHERITE_BLOCK;
        else if (type.equals("boosty")) centerMat = Material.RESIN_BLOCK;

        // 🧱 Тотем визуал
        spawnBlockDisplay(baseLoc, Material.CHISELED_STONE_BRICKS, 0, 0, 0, 1.0f, 1.0f, 1.0f);
        spawnBlockDisplay(baseLoc, centerMat, -0.1f, 0.15f, 0.15f, 1.2f, 0.7f, 0.7f);
        spawnBlockDisplay(baseLoc, centerMat, 0.15f, 0.15f, -0.1f, 0.7f, 0.7f, 1.2f);
        spawnBlockDisplay(baseLoc.clone().add(0, 1, 0), centerMat, 0.15f, 0, 0.15f, 0.7f, 1.0f, 0.7f);
        spawnBlockDisplay(baseLoc.clone().add(0, 2, 0), Material.SMOOTH_STONE_SLAB, 0, 0, 0, 1.0f, 1.0f, 1.0f);
        spawnBlockDisplay(baseLoc.clone().add(0, 2, 0), Material.POLISHED_ANDESITE, 0.2f, 0.05f, 0.2f, 0.6f, 0.6f, 0.6f);
        spawnBlockDisplay(baseLoc.clone().add(0, 2, 0), Material.POLISHED_ANDESITE, 0.3f, 0.4f, 0.3f, 0.4f, 0.4f, 0.4f);

        // The label sits at the block center 2.9 above the base, just over the top slab; the
        // delete button searches for displays around this point.
        Location holoLoc = baseLoc.clone().add(0.5, 2.9, 0.5);
        TextDisplay display = holoLoc.getWorld().spawn(holoLoc, TextDisplay.class);
        String statusText = type.equals("boosty") ? ChatColor.GOLD + "" + ChatColor.BOLD + "[Boosty Скин]" : "[" + type + "]";
        display.setText(ChatColor.WHITE + autoName + "\n" + ChatColor.GREEN + "" + ChatColor.BOLD + "Активен" + ChatColor.GRAY + "\n" + statusText);
        display.setBillboard(Display.Billboard.CENTER);
        // Zero alpha gives the text display a fully transparent background.
        display.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
        player.sendMessage(ChatColor.GREEN + "3D Путевой камень Modern успешно возведен!");
    }

    /**
     * Spawns one block display at the block corner of loc; both rotations in the Transformation
     * are identity quaternions, so only translation and scale take effect.
     */
    private void spawnBlockDisplay(Location loc, Material mat, float tx, float ty, float tz, float sx, float sy, float sz) {
        BlockDisplay display = loc.getWorld().spawn(loc, BlockDisplay.class);
        display.setBlock(mat.createBlockData());
        Transformation transformation = new Transformation(new Vector3f(tx, ty, tz), new Quaternionf(), new Vector3f(sx, sy, sz), new Quaternionf());
        display.setTransformation(transformation);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Location loc = event.getBlock().getLocation();
        // The manager maps the broken block to the totem's base before the name lookup, so
        // breaking any block tied to a waystone is blocked and removal goes through the settings
        // menu.
        Location baseLoc = manager.getBaseLocation(loc);
        String name = manager.getNameByLocation(baseLoc);
        if (name != null) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "Используйте кнопку 'Удалить' внутри меню настроек путевого камня!");
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only right clicks on a block count; left clicks and clicks into the air pass through.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        Location clickedLoc = block.getLocation();
        // The lookup uses the exact clicked block location, so only locations the manager resolves
        // to a name open the menu.
        String name = manager.getNameByLocation(clickedLoc);
        if (name != null) {
            Player player = event.getPlayer();
            if (!manager.isActivatedBy(player.getUniqueId(), name)) {
                manager.activateForPlayer(player.getUniqueId(), name);
                player.sendMessage(ChatColor.GREEN + "✨ Вы открыли путевой камень: " + ChatColor.GOLD + name + ChatColor.GREEN + "!");
            }
            // Every new visit resets the filter to all, while filter clicks inside the menu keep
            // their choice because they call openWaystoneGUI directly.
            manager.setPlayerFilter(player.getUniqueId(), "all");
            openWaystoneGUI(player, clickedLoc);
            // Cancelling stops the normal use of the held item or the clicked block.
            event.setCancelled(true);
        }
    }

    public void openWaystoneGUI(Player player, Location currentBlockLoc) {
        String currentBlockName = manager.getNameByLocation(currentBlockLoc);
        // onInventoryClick recognizes this menu by the blue prefix, so the prefix and its color
        // must stay in step with that check.
        String formattedTitle = ChatColor.BLUE + "Путевой камень: " + ChatColor.LIGHT_PURPLE + (currentBlockName != null ? currentBlockName : "");

        Inventory gui = Bukkit.createInventory(null, 54, formattedTitle);
        String currentFilter = manager.getPlayerFilter(player.getUniqueId());

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }
        for (int i = 0; i < 54; i++) {
            // Fills the outer frame: the first and last rows and the leftmost and rightmost
            // columns; the filter buttons and the settings button then overwrite some of these
            // slots.
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) gui.setItem(i, filler);
        }

        // Slots 1, 3, 5 and 7 are hard-coded in onInventoryClick as filter slots, so moving a
        // button here needs the same change there.
        gui.setItem(1, createFilterButton(Material.NETHER_STAR, "all", "Все путевые камни", currentFilter));
        gui.setItem(3, createFilterButton(Material.DIAMOND, "server", "Серверные камни", currentFilter));
        gui.setItem(5, createFilterButton(Material.GOLD_INGOT, "public", "Публичные камни", currentFilter));
        gui.setItem(7, createFilterButton(Material.NETHERITE_INGOT, "private", "Приватные камни", currentFilter));

        ItemStack settingsBtn = new ItemStack(Material.REPEATER);
        ItemMeta settingsMeta = settingsBtn.getItemMeta();
        if (settingsMeta != null) {
            settingsMeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "⚙ Настройки этого камня");
            settingsBtn.setItemMeta(settingsMeta);
        }
        gui.setItem(49, settingsBtn);

        // The 28 inner slots, rows 1 to 4 and columns 1 to 7; waystones past the 28th match are
        // not shown.
        int[] validSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        int slotIndex = 0;
        for (String name : manager.getWaystonesList()) {
            if (slotIndex >= validSlots.length) break;
            String type = manager.getType(name);
            // Boosty waystones match none of the typed filters, so they appear only under all.
            if (!currentFilter.equals("all") && !currentFilter.equals(type)) continue;

            boolean playerDiscovered = manager.isActivatedBy(player.getUniqueId(), name);
            // Undiscovered waystones show gray concrete instead of their chosen icon, and clicking
            // them does nothing because the click handler checks discovery again.
            Material iconMat = playerDiscovered ? manager.getCustomIcon(name) : Material.GRAY_CONCRETE;
            ItemStack icon = new ItemStack(iconMat);
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                // The colored display name carries the waystone name; the click handler strips the
                // color and uses the rest as the teleport target.
                meta.setDisplayName(ChatColor.LIGHT_PURPLE + name);
                List<String> lore = new ArrayList<>();
                UUID ownerUUID = manager.getOwner(name);
                // Shown when the waystone has no owner or the owner's name is not known to the
                // server.
                String ownerName = "Администрация";
                if (ownerUUID != null) {
                    OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerUUID);
                    if (owner.getName() != null) ownerName = owner.getName();
                }
                lore.add(ChatColor.GRAY + "Владелец: " + ChatColor.YELLOW + ownerName);
                if (playerDiscovered) {
                    lore.add(ChatColor.GREEN + "" + ChatColor.BOLD + "Активен");
                    lore.add(ChatColor.GRAY + "Тип: [" + (type.equals("boosty") ? "Boosty" : type) + "]");
                    lore.add("");
                    lore.add(ChatColor.AQUA + "▶ Нажмите для перемещения");
                } else {
                    lore.add(ChatColor.GRAY + "Неактивен");
                    lore.add(ChatColor.GRAY + "Тип: [" + type + "]");
                    lore.add("");
                    lore.add(ChatColor.RED + "❌ Вы еще не нашли этот камень в мире!");
                }
                meta.setLore(lore);
                icon.setItemMeta(meta);
            }
            gui.setItem(validSlots[slotIndex], icon);
            slotIndex++;
        }

        // Recorded before the menu opens, so the click, settings and icon handlers know which
        // waystone the player came from.
        manager.setPlayerCurrentViewing(player.getUniqueId(), currentBlockLoc);
        player.openInventory(gui);
    }

    /**
     * Builds a filter button that is green and underlined with an extra lore line when filterId
     * equals the player's current filter, yellow otherwise.
     */
    private ItemStack createFilterButton(Material mat, String filterId, String name, String currentFilter) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            boolean isSelected = currentFilter.equals(filterId);
            meta.setDisplayName((isSelected ? ChatColor.GREEN + "" + ChatColor.UNDERLINE : ChatColor.YELLOW) + name);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Нажмите, чтобы отфильтровать список");
            if (isSelected) lore.add(ChatColor.GREEN + "● Сейчас выбрано");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    public void openSettingsGUI(Player player) {
        // onInventoryClick picks settings actions by item material, not slot, so every button here
        // must keep a distinct material.
        Inventory gui = Bukkit.createInventory(null, 27, settingsGuiTitle);
        ItemStack nameBtn = new ItemStack(Material.NAME_TAG);
        ItemMeta nm = nameBtn.getItemMeta();
        if (nm != null) nm.setDisplayName(ChatColor.YELLOW + "✏ Изменить название");
        nameBtn.setItemMeta(nm);

        ItemStack passBtn = new ItemStack(Material.TRIPWIRE_HOOK);
        ItemMeta pm = passBtn.getItemMeta();
        if (pm != null) pm.setDisplayName(ChatColor.GOLD + "🔐 Установить/Снять пароль");
        passBtn.setItemMeta(pm);

        ItemStack iconBtn = new ItemStack(Material.PAINTING);
        ItemMeta im = iconBtn.getItemMeta();
        if (im != null) im.setDisplayName(ChatColor.GREEN + "🖼 Изменить значок (иконку)");
        iconBtn.setItemMeta(im);

        ItemStack boostyBtn = new ItemStack(Material.ORANGE_DYE);
        ItemMeta bm = boostyBtn.getItemMeta();
        if (bm != null) {
            bm.setDisplayName(ChatColor.GOLD + "" + ChatColor.BOLD + "✴ Переключить Boosty Скин");
            List<String> bl = new ArrayList<>();
            bl.add(ChatColor.GRAY + "Доступно только спонсорам!");
            bm.setLore(bl);
            boostyBtn.setItemMeta(bm);
        }
        gui.setItem(15, boostyBtn);

        ItemStack delBtn = new ItemStack(Material.BARRIER);
        ItemMeta dm = delBtn.getItemMeta();
        if (dm != null) dm.setDisplayName(ChatColor.RED + "❌ Удалить путевой камень (Вернуть ядро)");
        delBtn.setItemMeta(dm);

        gui.setItem(9, nameBtn);
        gui.setItem(11, passBtn);
        gui.setItem(13, iconBtn);
        gui.setItem(17, delBtn);
        player.openInventory(gui);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The three menus are told apart only by their title text.
        String title = event.getView().getTitle();
        boolean isMainGui = title.startsWith(ChatColor.BLUE + "Путевой камень:");
        if (!isMainGui && !title.equals(settingsGuiTitle) && !title.equals(iconGuiTitle)) return;

        // Cancelled before anything else, so no item can be taken from or put into any of these
        // menus, including the icon menu.
        event.setCancelled(true);
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        Player player = (Player) event.getWhoClicked();
        ItemStack clicked = event.getCurrentItem();
        // Clicks do nothing without a recorded viewing location, which is set only when
        // openWaystoneGUI runs.
        Location currentBlock = manager.getPlayerCurrentViewing(player.getUniqueId());
        if (currentBlock == null) return;
        String currentName = manager.getNameByLocation(currentBlock);

        if (isMainGui) {
            // Raw slots 1 to 7 are the top menu's filter buttons; each sets the filter and reopens
            // the menu to redraw the list.
            if (event.getRawSlot() == 1) { manager.setPlayerFilter(player.getUniqueId(), "all"); openWaystoneGUI(player, currentBlock); return; }
            if (event.getRawSlot() == 3) { manager.setPlayerFilter(player.getUniqueId(), "server"); openWaystoneGUI(player, currentBlock); return; }
            if (event.getRawSlot() == 5) { manager.setPlayerFilter(player.getUniqueId(), "public"); openWaystoneGUI(player, currentBlock); return; }
            if (event.getRawSlot() == 7) { manager.setPlayerFilter(player.getUniqueId(), "private"); openWaystoneGUI(player, currentBlock); return; }

            if (clicked.getType() == Material.REPEATER) {
                UUID ownerUUID = manager.getOwner(currentName);
                // The settings menu opens when the waystone has no owner, the clicker owns it, or
                // the clicker is an operator.
                if (ownerUUID != null && !ownerUUID.equals(player.getUniqueId()) && !player.isOp()) {
                    player.sendMessage(ChatColor.RED + "❌ Вы не являетесь владельцем этого путевого камня!");
                    return;
                }
                openSettingsGUI(player);
                return;
            }

            // Any other named item is read as a waystone name; filler panes and names not
            // discovered by this player stop at the discovery check.
            if (clicked.hasItemMeta() && clicked.getItemMeta().hasDisplayName()) {
                String targetName = ChatColor.stripColor(clicked.getItemMeta().getDisplayName());
                if (!manager.isActivatedBy(player.getUniqueId(), targetName)) return;
                String pass = manager.getPassword(targetName);
                // A non-empty password holds the teleport until the player types it in chat; null
                // or empty goes straight to the countdown.
                if (pass != null && !pass.isEmpty()) {
                    player.closeInventory();
                    // The menu is closed first so the next chat line goes to the password prompt.
                    passwordExpectancy.put(player, targetName);
                    player.sendMessage(ChatColor.YELLOW + "🔐 Данный камень защищен. Введите пароль в чат:");
                    return;
                }
                startSpigotTeleportTimer(player, targetName);
            }
        } else if (title.equals(settingsGuiTitle)) {
            if (clicked.getType() == Material.NAME_TAG) {
                player.closeInventory();
                renamingExpectancy.put(player, currentBlock);
                player.sendMessage(ChatColor.YELLOW + "⌨ Введите новое название камня в чат:");
            } else if (clicked.getType() == Material.TRIPWIRE_HOOK) {
                player.closeInventory();
                passwordSettingExpectancy.put(player, currentBlock);
                player.sendMessage(ChatColor.RED + "🔐 Введите пароль в чат (или 'none' чтобы убрать):");
            } else if (clicked.getType() == Material.PAINTING) {
                // The icon menu opens empty; the choice is made by clicking an item in the
                // player's own inventory, handled by onInventoryClickIcon.
                Inventory iconGui = Bukkit.createInventory(null, 9, iconGuiTitle);
                iconChangingPlayers.add(player);
                player.openInventory(iconGui);
                player.sendMessage(ChatColor.GREEN + "🖼 Кликните по предмету в вашем инвентаре снизу, чтобы выбрать значок!");
            } else if (clicked.getType() == Material.ORANGE_DYE) {
                player.closeInventory();
                // Sponsor status is checked by player name through the manager.
                if (!manager.isBoostyPlayer(player.getName())) {
                    player.sendMessage(ChatColor.RED + "❌ Ошибка: Ваш ник отсутствует в списке спонсоров Boosty!");
                    return;
                }
                String currentType = manager.getType(currentName);
                // Toggles: a boosty waystone goes back to its core type from the manager, any
                // other becomes boosty; the hologram is then redrawn with the current password.
                if (currentType.equals("boosty")) {
                    manager.setType(currentName, manager.getCoreType(currentName));
                    player.sendMessage(ChatColor.GREEN + "✴ Скин Boosty успешно отключен. Возвращен обычный вид.");
                } else {
                    manager.setType(currentName, "boosty");
                    player.sendMessage(ChatColor.GOLD + "✴ Скин Boosty успешно активирован! Тотем покрылся смолой.");
                }
                manager.updateHologram(currentBlock, currentName, manager.getPassword(currentName));
            } else if (clicked.getType() == Material.BARRIER) {
                player.closeInventory();
                // Clears the barrier column bottom to top before removing the displays and the
                // record.
                currentBlock.getBlock().setType(Material.AIR);
                currentBlock.clone().add(0, 1, 0).getBlock().setType(Material.AIR);
                currentBlock.clone().add(0, 2, 0).getBlock().setType(Material.AIR);
                
                Location exactHoloLoc = currentBlock.clone().add(0.5, 2.9, 0.5);
                // Two boxes cover the hologram and the whole totem column; every block or text
                // display in them is removed, including displays of another waystone built close
                // by.
                Collection<Entity> entities = exactHoloLoc.getWorld().getNearbyEntities(exactHoloLoc, 1.5, 1.5, 1.5);
                entities.addAll(currentBlock.getWorld().getNearbyEntities(currentBlock.clone().add(0.5, 1.5, 0.5), 1.5, 2.0, 1.5));
                for (Entity entity : entities) {
                    if (entity instanceof BlockDisplay || entity instanceof TextDisplay) entity.remove();
                }
                
                // Read before removeWaystone so it comes from the still-registered record; the
                // core type, not a boosty skin, decides which core goes back.
                String type = manager.getCoreType(currentName);
                manager.removeWaystone(currentName);
                String itemDisplayName = ChatColor.GOLD + "Ядро путевого камня";
                if (type.equals("server")) itemDisplayName = ChatColor.AQUA + "Админское ядро путевого камня";
                else if (type.equals("private")) itemDisplayName = ChatColor.DARK_PURPLE + "Приватное ядро путевого камня";

                // Any boosty result is returned as a public core, and any type other than server
                // or private keeps the gold public name.
                ItemStack dropItem = createWaystoneItem(type.equals("boosty") ? "public" : type, itemDisplayName);
                player.getInventory().addItem(dropItem);
                player.sendMessage(ChatColor.RED + "Путевой камень демонтирован. Ядро возвращено.");
            }
        }
    }

    @EventHandler
    public void onInventoryClickIcon(InventoryClickEvent event) {
        // Shares the icon menu title with onInventoryClick, which has already cancelled the event,
        // so the chosen item stays in the player's inventory.
        if (!event.getView().getTitle().equals(iconGuiTitle)) return;
        Player player = (Player) event.getWhoClicked();
        // Only clicks in the player's own inventory count; clicks in the empty top menu are
        // ignored.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(player.getInventory())) return;
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;

        Location currentBlock = manager.getPlayerCurrentViewing(player.getUniqueId());
        if (currentBlock != null) {
            String name = manager.getNameByLocation(currentBlock);
            if (name != null) {
                // Only the material of the clicked item is stored, so names and other item data
                // are dropped.
                manager.setCustomIcon(name, clickedItem.getType());
                player.sendMessage(ChatColor.GREEN + "🖼 Значок путевого камня изменен на: " + ChatColor.GOLD + clickedItem.getType().name());
            }
        }
        iconChangingPlayers.remove(player);
        player.closeInventory();
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Clears the flag however the icon menu is closed, whether or not a choice was made.
        if (event.getView().getTitle().equals(iconGuiTitle)) iconChangingPlayers.remove(event.getPlayer());
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        // The three prompts are checked in a fixed order and each returns, so one chat line
        // answers at most one prompt.
        if (passwordExpectancy.containsKey(player)) {
            event.setCancelled(true);
            // remove both reads and clears the prompt, so a second message cannot answer the same
            // request.
            String targetName = passwordExpectancy.remove(player);
            Bukkit.getScheduler().runTask(this, () -> {
                // The typed text must equal the stored password exactly, case included.
                if (message.equals(manager.getPassword(targetName))) {
                    startSpigotTeleportTimer(player, targetName);
                } else {
                    player.sendMessage(ChatColor.RED + "❌ Неверный пароль! Телепортация отменена.");
                }
            });
            return;
        }
        if (renamingExpectancy.containsKey(player)) {
            event.setCancelled(true);
            Location loc = renamingExpectancy.remove(player);
            // Spaces become underscores, so "My Stone" is stored as My_Stone.
            String newName = message.replace(" ", "_");
            Bukkit.getScheduler().runTask(this, () -> {
                // The name is looked up again by location on the main thread, so a waystone
                // removed meanwhile makes the rename do nothing.
                String oldName = manager.getNameByLocation(loc);
                // The rename is refused when the new name is already taken, including by the same
                // waystone.
                if (oldName != null && manager.getLocation(newName) != null) {
                    player.sendMessage(ChatColor.RED + "❌ Камень с таким названием уже существует!");
                } else if (oldName != null) {
                    manager.renameWaystone(oldName, newName);
                    manager.updateHologram(loc, newName, manager.getPassword(newName));
                    player.sendMessage(ChatColor.GREEN + "Камень переименован в: " + ChatColor.GOLD + newName);
                }
            });
            return;
        }
        if (passwordSettingExpectancy.containsKey(player)) {
            event.setCancelled(true);
            Location loc = passwordSettingExpectancy.remove(player);
            Bukkit.getScheduler().runTask(this, () -> {
                String name = manager.getNameByLocation(loc);
                if (name != null) {
                    // none in any letter case clears the password to an empty string, which the
                    // menu click treats as unprotected.
                    if (message.equalsIgnoreCase("none")) {
                        manager.setPassword(name, "");
                        manager.updateHologram(loc, name, "");
                        player.sendMessage(ChatColor.GREEN + "Камень теперь открытый (public)!");
                    } else {
                        manager.setPassword(name, message);
                        manager.updateHologram(loc, name, message);
                        player.sendMessage(ChatColor.RED + "Установлен пароль [" + message + "]. Статус изменен на private.");
                    }
                }
            });
        }
    }

    private void startSpigotTeleportTimer(Player player, String targetName) {
        // Players with the bypass permission teleport at once with no countdown or movement check.
        if (player.hasPermission("amazingwaystones.bypass")) {
            executeSpigotTeleport(player, targetName);
            return;
        }
        player.closeInventory();
        // The start point is cloned so later movement cannot change the saved reference point.
        Location startLoc = player.getLocation().clone();
        teleportQueue.put(player, startLoc);

        String type = manager.getType(targetName);
        Particle tpParticle = type.equals("boosty") ? Particle.LAVA : Particle.PORTAL;

        // Schedules six steps at 0, 20, 40, 60, 80 and 100 ticks; steps 0 to 4 show the countdown
        // 5 to 1 and step 5 teleports.
        for (int i = 0; i <= 5; i++) {
            int timeLeft = 5 - i;
            int currentStep = i;
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // A step whose player has left the queue stops quietly, so one movement cancel
                // silences all later steps.
                if (!teleportQueue.containsKey(player)) return;
                Location currentLoc = player.getLocation();
                // A squared distance above 0.09 means the player moved more than 0.3 blocks,
                // counting vertical movement and a teleport from elsewhere.
                if (startLoc.distanceSquared(currentLoc) > 0.09) {
                    teleportQueue.remove(player);
                    player.sendTitle(" ", " ", 0, 5, 0);
                    player.sendMessage(ChatColor.RED + "❌ Вы сдвинулись! Телепортация отменена.");
                    return;
                }
                if (timeLeft > 0) {
                    player.sendTitle(ChatColor.GOLD + "" + ChatColor.BOLD + timeLeft, ChatColor.AQUA + "Не двигайтесь!", 0, 22, 0);
                    player.sendActionBar(ChatColor.YELLOW + "До перемещения осталось: " + timeLeft + " сек.");
                    for (double y = 0; y <= 2.0; y += 0.4) {
                        player.getWorld().spawnParticle(tpParticle, currentLoc.clone().add(0, y, 0), 4, 0.2, 0, 0.2, 0);
                    }
                    // Pitch climbs each second: 1.2 at step 0 up to 1.6 at step 4.
                    player.playSound(currentLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 0.4f, 1.2f + (currentStep * 0.1f));
                }
                // The queue entry is removed before teleporting, so the destination is not
                // compared with the old start point.
                if (currentStep == 5) {
                    teleportQueue.remove(player);
                    player.sendTitle(" ", " ", 0, 5, 0);
                    executeSpigotTeleport(player, targetName);
                }
            }, i * 20L);
        }
    }

    private void executeSpigotTeleport(Player player, String targetName) {
        // The location is looked up when the teleport runs, so a waystone removed or renamed
        // during the countdown gives no teleport and no message.
        Location targetLoc = manager.getLocation(targetName);
        if (targetLoc != null) {
            // Cloned before adding the offset so the location returned by the manager is left
            // untouched; the player lands at the block center one block above the base.
            Location tpLoc = targetLoc.clone().add(0.5, 1.0, 0.5);
            player.teleport(tpLoc);
            player.sendMessage(ChatColor.GREEN + "Вы успешно прибыли!");
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
        }
    }
}
