// Stand-in for a Bukkit server, the host's part only (no Bukkit server can be had here): it loads the plug-in that
// plugin.yml names, keeps its worlds, players, listeners and tasks, and runs console lines from standard input.
// Start: mvn -q compile exec:java
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = message -> System.out.println(ChatColor.stripColor(message));
    private final File folder;
    private JavaPlugin plugin;

    /** A server whose plug-ins keep their data under folder/plugins. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.run(line.trim());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        server.plugin.onDisable();
    }

    /** Creates the class that plugin.yml's main names, hands it its data folder and enables it. */
    public JavaPlugin load() throws ReflectiveOperationException {
        PluginDescriptionFile description = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        plugin.onEnable();
        return plugin;
    }

    /** The world of that name; a new name makes a new flat world. */
    public World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The player comes online at 0.5, 64, 0.5 in the world "world". */
    public Player join(String name) {
        Player player = players.computeIfAbsent(name, Player::new);
        player.teleport(new Location(world("world"), 0.5, 64, 0.5));
        player.setOnline(true);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private Player online(String name) {
        Player player = players.get(name);
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** Runs "name args…" through the executor of plugin.yml's command of that name. */
    public void command(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The player breaks a block of the player's world; true when the break was cancelled. */
    public boolean breakBlock(Player player, int x, int y, int z) {
        return pluginManager.callEvent(new BlockBreakEvent(reach(player, x, y, z), player)).isCancelled();
    }

    /** The player right-clicks a block of the player's world with the main hand; true when cancelled. */
    public boolean click(Player player, int x, int y, int z) {
        return pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, reach(player, x, y, z))).isCancelled();
    }

    /** A block that the player can break or click: AIR is none. */
    private static Block reach(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        if (block.getType() == Material.AIR) throw new IllegalArgumentException("no block at " + x + ", " + y + ", " + z);
        return block;
    }

    /** Runs server ticks, 50 ms each. */
    public void tick(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            Thread.sleep(50);
        }
    }

    /** Runs one console line: a verb, "NAME /command args…" or a console command. */
    public void run(String line) throws InterruptedException {
        String[] t = line.split(" +");
        if (t.length > 1 && t[1].startsWith("/")) {
            command(online(t[0]), line.substring(line.indexOf('/') + 1));
            return;
        }
        switch (t[0]) {
            case "" -> { }
            case "join" -> System.out.println(join(t[1]).getName() + " joined");
            case "quit" -> {
                online(t[1]).setOnline(false);
                System.out.println(t[1] + " left");
            }
            case "tp" -> {
                Player player = online(t[1]);
                World world = t.length > 5 ? world(t[5]) : player.getWorld();
                player.teleport(new Location(world, Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4])));
                System.out.println(t[1] + " is at " + player.getLocation());
            }
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(t[2].toUpperCase()), t.length > 3 ? i(t[3]) : 1);
                online(t[1]).getInventory().addItem(item).values().forEach(rest -> System.out.println("no room for " + rest));
                System.out.println("gave " + t[1] + " " + item);
            }
            case "hold" -> {
                PlayerInventory inventory = online(t[1]).getInventory();
                inventory.setHeldItemSlot(i(t[2]));
                System.out.println(t[1] + " holds " + inventory.getItemInMainHand());
            }
            case "inv" -> {
                PlayerInventory inventory = online(t[1]).getInventory();
                StringBuilder slots = new StringBuilder(t[1] + "'s inventory:");
                for (int i = 0; i < 36; i++) if (inventory.getItem(i) != null) slots.append(" [").append(i).append("] ").append(inventory.getItem(i));
                System.out.println(slots);
            }
            case "break" -> System.out.println("break " + (breakBlock(online(t[1]), i(t[2]), i(t[3]), i(t[4])) ? "cancelled" : "not cancelled"));
            case "click" -> System.out.println("click " + (click(online(t[1]), i(t[2]), i(t[3]), i(t[4])) ? "cancelled" : "not cancelled"));
            case "wait" -> {
                tick(i(t[1]));
                System.out.println("waited " + t[1] + " ticks");
            }
            case "particles" -> {
                Map<Particle, Integer> spawned = new TreeMap<>();
                for (World world : worlds.values()) {
                    world.particles.forEach((particle, count) -> spawned.merge(particle, count, Integer::sum));
                    world.particles.clear();
                }
                System.out.println("particles " + spawned);
            }
            default -> command(console, line);
        }
    }

    private static int i(String number) {
        return Integer.parseInt(number);
    }
}
