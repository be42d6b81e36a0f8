/*
 * Exercises the plug-in end to end by typing scripted actions into a Console built over a fresh
 * plugins folder and checking the console lines those actions printed. Each run call executes its
 * lines in order, one tick after each, and returns only the log written since the call began, so
 * assertions see nothing from earlier steps. A test restarts the plug-in by calling onDisable and
 * dropping the console; the next run builds a new Console over the same folder, so what survives
 * proves what waystones.yml and config.yml keep. Menu slot numbers and chat replies are the
 * plug-in's own menu positions and prompts.
 */
package me.server.amazingwaystones;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Console;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server's console and reads what it printed. */
class AmazingWaystonesTest {
    /**
     * A new temporary folder per test keeps config.yml and waystones.yml from one test out of the
     * next.
     */
    @TempDir
    File plugins;
    private Console console;

    private String run(String... lines) {
        // Created lazily so a test can write files such as config.yml before the plug-in loads,
        // and so setting console to null forces a restart.
        if (console == null) console = new Console(plugins);
        // The log size before these lines marks where their output starts; the returned text holds
        // only what they printed.
        int from = console.server.log.size();
        for (String line : lines) console.run(line);
        return String.join("\n", console.server.log.subList(from, console.server.log.size()));
    }

    /** Admin (an op) and Guest join; Admin places a public core at 10 64 10. */
    private void placed() { run("join Admin op", "join Guest", "cmd console aws give Admin public", "place Admin 0 10 64 10"); }

    /** Admin clicks a button of the settings menu, then says something in chat. */
    private String settings(int slot, String chat) {
        // From the waystone's menu, slot 49 opens settings; the chosen slot and the chat line then
        // act on it, and look prints the column and its displays so hologram text can be checked.
        // In these tests slot 9 renames, 11 sets a password, 13 picks an icon, 15 toggles the
        // Boosty skin and 17 removes.
        return run("click Admin 10 64 10", "slot Admin 49", "slot Admin " + slot, "chat Admin " + chat, "look 10 64 10");
    }

    @Test
    void startEnablesPluginWithCommandAndDefaultConfig() {
        assertTrue(run("cmd console aws").contains("[console] Использование: /aws give"));
        // Index 0 of the log is the enable message, since loading the plug-in prints before any
        // action runs.
        assertTrue(console.server.log.get(0).contains("успешно включен"));
        assertTrue(new File(plugins, "AmazingWaystones/config.yml").exists());
    }

    @Test
    void coreRecipeGivesPublicCore() {
        run();
        // The key's namespace is the lowercased plug-in name, as the NamespacedKey stub builds it.
        ShapedRecipe recipe = console.server.recipes.get("amazingwaystones:folia_waystone_public");
        assertArrayEquals(new String[] {"IEI", "PBP", "KKK"}, recipe.rows);
        assertEquals(Material.NETHERITE_INGOT, recipe.ingredients.get('B'));
        assertTrue(recipe.result.toString().contains("Тип: public"));
    }

    @Test
    void giveHandsCoreToPlayer() {
        // An op may give to himself; inv prints inventory slot 0 holding the core.
        String out = run("join Admin op", "cmd Admin aws give Admin server", "inv Admin");
        assertTrue(out.contains("[Admin] Выдано ядро типа server игроку Admin"));
        assertTrue(out.contains("0 BREWING_STAND Админское ядро путевого камня | Тип: server"));
    }

    @Test
    void giveRefusesNonAdminUnknownPlayerAndWrongForm() {
        // "take" is not a known subcommand, so the console gets the usage line, and Guest's empty
        // inventory shows that no core was handed out.
        String out = run("join Guest", "cmd Guest aws give Guest public", "cmd console aws give Nobody public", "cmd console aws take Guest x", "inv Guest");
        assertTrue(out.contains("[Guest] У вас нет прав администратора!"));
        assertTrue(out.contains("[console] Игрок не найден!"));
        assertTrue(out.contains("[console] Использование: /aws give"));
        assertFalse(out.contains("BREWING_STAND"));
    }

    @Test
    void placingCoreBuildsDiscoveredWaystone() {
        placed();
        String out = run("look 10 64 10");
        // The base and the two blocks above it all become barriers.
        for (int y = 64; y <= 66; y++) assertTrue(out.contains("block 10 " + y + " 10 BARRIER"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is
        // exactly the number of occurrences, here 7.
        assertEquals(7, out.split("BlockDisplay", -1).length - 1);
        assertTrue(out.contains("TextDisplay Камень_10_10 / Активен / [public]"));
        // A second core at the same x and z gets a name with its y added, since the name from x
        // and z alone is taken.
        out = run("cmd console aws give Admin public", "place Admin 0 10 70 10", "click Admin 10 64 10");
        // The owner has already discovered his own waystone, so clicking it prints no discovery
        // message.
        assertTrue(out.contains("10 BREWING_STAND Камень_10_10 | Владелец: Admin | Активен") && !out.contains("Вы открыли"));
        assertTrue(out.contains("11 BREWING_STAND Камень_10_10_70 |"));
    }

    @Test
    void placingRefusedUnderBlocksOrWhenCancelled() {
        // Slot 0 holds stone bricks, placed at 10 66 10; the core from slot 1 at 10 64 10 is then
        // refused because the two blocks above it are not both free.
        String out = run("join Admin op", "give Admin STONE_BRICKS", "cmd console aws give Admin public", "place Admin 0 10 66 10", "place Admin 1 10 64 10", "look 10 64 10");
        assertTrue(out.contains("[Admin] ❌ Над ядром должно быть два свободных блока!"));
        assertTrue(out.contains("block 10 64 10 AIR") && out.contains("block 10 66 10 STONE_BRICKS"));
        Player admin = Bukkit.getPlayer("Admin");
        // A placement that another listener has already cancelled must not build anything, so the
        // event is cancelled before it is dispatched.
        BlockPlaceEvent event = new BlockPlaceEvent(Bukkit.getWorld("world").getBlockAt(20, 64, 20), admin.getInventory().getItem(1), admin);
        event.setCancelled(true);
        console.server.getPluginManager().callEvent(event);
        assertFalse(run("look 20 64 20").contains("BARRIER"));
    }

    @Test
    void particleRingsAroundWaystones() {
        placed();
        // Counts collected over 32 ticks for the one public waystone.
        assertTrue(run("tick 32").contains("particles: WITCH 240, PORTAL 12"));
        run("break Admin 10 64 10");
        // A Boosty core made through the plug-in's own item factory changes the particles to flame
        // and lava once placed.
        Bukkit.getPlayer("Admin").getInventory().addItem(((AmazingWaystones) console.plugin).createWaystoneItem("boosty", "Boosty"));
        run("place Admin 0 20 64 20");
        String out = run("tick 32");
        assertTrue(out.contains("FLAME") && out.contains("LAVA"));
    }

    @Test
    void breakingAnyColumnBlockIsRefused() {
        placed();
        // 10 66 10 is the top of the column and is refused; 10 67 10 is above it and draws no
        // refusal, so exactly one message is expected.
        String out = run("break Guest 10 66 10", "break Guest 10 67 10", "look 10 64 10");
        assertEquals(1, out.split("Используйте кнопку 'Удалить'", -1).length - 1);
        assertTrue(out.contains("block 10 66 10 BARRIER"));
    }

    @Test
    void rightClickDiscoversAndOpensMenu() {
        placed();
        // A non-owner's first click both discovers the waystone and opens the menu.
        String out = run("click Guest 10 64 10");
        assertTrue(out.contains("[Guest] ✨ Вы открыли путевой камень: Камень_10_10!"));
        assertTrue(out.contains("[Guest] opens \"Путевой камень: Камень_10_10\""));
        assertTrue(out.contains("10 BREWING_STAND Камень_10_10 | Владелец: Admin | Активен"));
    }

    @Test
    void menuGreysUndiscoveredAndFiltersByType() {
        placed();
        String out = run("cmd console aws give Admin private", "place Admin 0 20 64 20", "click Guest 20 64 20");
        // Guest has not discovered the public waystone, so it is listed greyed out and inactive,
        // while the private one just clicked is listed normally.
        assertTrue(out.contains("10 GRAY_CONCRETE Камень_10_10 | Владелец: Admin | Неактивен"));
        assertTrue(out.contains("11 BREWING_STAND Камень_20_20"));
        // Slot 7 switches the filter, after which only the private waystone is listed.
        out = run("slot Guest 7");
        assertTrue(out.contains("10 BREWING_STAND Камень_20_20") && !out.contains("Камень_10_10 |"));
    }

    @Test
    void teleportCountsDownThenMoves() {
        placed();
        // 100 ticks cover the countdown from 5 down to 1 second; the arrival point is the centre
        // of the block above the base.
        String out = run("click Guest 10 64 10", "slot Guest 10", "tick 100");
        assertTrue(out.contains("[Guest] title: 5 | Не двигайтесь!"));
        assertTrue(out.contains("[Guest] action bar: До перемещения осталось: 1 сек."));
        assertTrue(out.contains("[Guest] teleported to 10.5 65.0 10.5"));
    }

    @Test
    void teleportCancelledByMovingRefusedWhenUndiscoveredAndAtOnceWithBypass() {
        placed();
        // Moving during the countdown cancels the teleport.
        String out = run("click Guest 10 64 10", "slot Guest 10", "move Guest 3 64 3", "tick 100");
        assertTrue(out.contains("Вы сдвинулись!") && !out.contains("teleported"));
        out = run("cmd console aws give Admin server", "place Admin 0 20 64 20", "click Guest 10 64 10", "slot Guest 11", "tick 100");
        // Guest has not discovered the server waystone in slot 11, so no countdown starts.
        assertFalse(out.contains("title:"));
        // Admin, an op, arrives within the clicks themselves, with no ticks run.
        assertTrue(run("click Admin 10 64 10", "slot Admin 11").contains("[Admin] teleported to 20.5 65.0 20.5"));
    }

    @Test
    void lockedWaystoneAsksPasswordInChat() {
        placed();
        settings(11, "secret");
        String out = run("click Guest 10 64 10", "slot Guest 10", "chat Guest wrong");
        assertTrue(out.contains("Введите пароль в чат:") && out.contains("Неверный пароль!"));
        out = run("click Guest 10 64 10", "slot Guest 10", "chat Guest secret", "tick 100");
        // The correct password is consumed by the plug-in, so the chat line is never broadcast as
        // a normal message.
        assertTrue(out.contains("[Guest] teleported to") && !out.contains("<Guest>"));
    }

    @Test
    void settingsOpenOnlyForOwnerOrOp() {
        // Guest owns this waystone, Admin is an op and Bob is neither.
        run("join Admin op", "join Guest", "join Bob", "cmd console aws give Guest public", "place Guest 0 10 64 10");
        assertTrue(run("click Guest 10 64 10", "slot Guest 49").contains("[Guest] opens \"Настройки камня\""));
        assertTrue(run("click Admin 10 64 10", "slot Admin 49").contains("[Admin] opens \"Настройки камня\""));
        String out = run("click Bob 10 64 10", "slot Bob 49");
        assertTrue(out.contains("Вы не являетесь владельцем") && !out.contains("Настройки камня"));
    }

    @Test
    void renameThroughChat() {
        placed();
        // The space in the chat reply becomes an underscore in the new name.
        String out = settings(9, "Мой дом") + run("click Admin 10 64 10");
        assertTrue(out.contains("Камень переименован в: Мой_дом"));
        assertTrue(out.contains("TextDisplay Мой_дом / Активен / [public]"));
        assertTrue(out.contains("10 BREWING_STAND Мой_дом |"));
        // Renaming the second waystone to the first one's old default name is refused, and both
        // keep their names and their slots.
        out = run("cmd console aws give Admin public", "place Admin 0 20 64 20") + settings(9, "Камень_20_20") + run("click Admin 20 64 20");
        assertTrue(out.contains("Камень с таким названием уже существует!"));
        assertTrue(out.contains("10 BREWING_STAND Мой_дом |") && out.contains("11 BREWING_STAND Камень_20_20 |"));
    }

    @Test
    void passwordLocksAndNoneUnlocks() {
        placed();
        assertTrue(settings(11, "secret").contains("TextDisplay Камень_10_10 / Активен / [private]"));
        // The reply none clears the password, the hologram returns to public, and the owner can
        // teleport without a prompt.
        String out = settings(11, "none") + run("click Admin 10 64 10", "slot Admin 10");
        assertTrue(out.contains("Камень теперь открытый") && out.contains("Активен / [public]") && out.contains("teleported"));
    }

    @Test
    void iconChosenFromOwnInventory() {
        placed();
        // The emerald lands in the inventory slot freed by placing the core; slot 13 opens the
        // icon choice and slot 9 takes it.
        String out = run("give Admin EMERALD", "click Admin 10 64 10", "slot Admin 49", "slot Admin 13", "slot Admin 9", "click Admin 10 64 10");
        assertTrue(out.contains("Значок путевого камня изменен на: EMERALD"));
        assertTrue(out.contains("10 EMERALD Камень_10_10"));
    }

    @Test
    void boostySkinRefusedToNonSponsor() {
        placed();
        // Admin is not in boosty-players, so the skin is refused and the hologram keeps its type.
        String out = run("click Admin 10 64 10", "slot Admin 49", "slot Admin 15", "look 10 64 10");
        assertTrue(out.contains("Ваш ник отсутствует в списке спонсоров Boosty!"));
        assertTrue(out.contains("Активен / [public]"));
    }

    @Test
    void boostySkinKeepsCoreTypeAcrossRestart() throws IOException {
        // The config is written before the first run so the plug-in loads with Admin listed as a
        // sponsor.
        new File(plugins, "AmazingWaystones").mkdirs();
        Files.writeString(new File(plugins, "AmazingWaystones/config.yml").toPath(), "boosty-players: [Admin]");
        run("join Admin op", "cmd console aws give Admin private", "place Admin 0 10 64 10");
        assertTrue(settings(15, "on").contains("Скин Boosty успешно активирован!"));
        console.plugin.onDisable();
        console = null;
        run("join Admin op");
        // After a restart, turning the skin off restores private, showing that the core type was
        // saved apart from the shown type.
        assertTrue((settings(15, "off") + run("click Admin 10 64 10")).contains("Камень_10_10 | Владелец: Admin | Активен | Тип: [private]"));
        settings(15, "on");
        // Removing while the skin is on still returns the private core.
        assertTrue((settings(17, "bye") + run("inv Admin")).contains("0 BREWING_STAND Приватное ядро путевого камня"));
    }

    @Test
    void removeClearsWaystoneAndReturnsCore() {
        placed();
        String out = run("click Admin 10 64 10", "slot Admin 49", "slot Admin 17", "look 10 64 10", "inv Admin", "click Guest 10 64 10");
        assertTrue(out.contains("Путевой камень демонтирован. Ядро возвращено."));
        // The column is cleared and no display entity is left near it.
        assertTrue(out.contains("block 10 64 10 AIR") && !out.contains("Display"));
        assertTrue(out.contains("0 BREWING_STAND Ядро путевого камня | Тип: public"));
        // Guest's click on the emptied spot opens nothing.
        assertFalse(out.contains("[Guest] opens"));
    }

    @Test
    void waystonesSurviveRestart() {
        placed();
        settings(9, "Дом");
        settings(11, "secret");
        // Guest clicks once before the restart so the discovery has to survive it.
        run("give Admin EMERALD", "click Admin 10 64 10", "slot Admin 49", "slot Admin 13", "slot Admin 9", "click Guest 10 64 10");
        console.plugin.onDisable();
        console = null;
        String out = run("join Admin op", "join Guest", "click Guest 10 64 10", "slot Guest 10");
        // Name, icon, owner and Guest's discovery all come back after the restart, and the
        // password prompt shows the password did too.
        assertTrue(out.contains("10 EMERALD Дом | Владелец: Admin | Активен") && !out.contains("Вы открыли"));
        assertTrue(out.contains("Введите пароль в чат:"));
    }
}
