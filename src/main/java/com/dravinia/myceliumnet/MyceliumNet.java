/*
 * Runs a Bukkit plugin in which players plant named nodes on blocks, link their own nodes into
 * undirected graphs, and send single items from a nearby node to the owner of another node
 * reachable through links. Node state lives only in memory, in three maps: by name, by the block
 * key from locationKey, and owner UUID to owned names. handlePlant and removeNode keep all three
 * in step, and each link is stored as a neighbor name on both nodes. A one-second timer draws link
 * particles, spreads the blighted flag along links by chance, and hands queued items to owners who
 * are online; joining also delivers them. Queued items survive restarts through pending.yml,
 * written in onDisable and read back in onEnable.
 */
package com.dravinia.myceliumnet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Serves as the plugin entry point, the event listener and the command executor, so onEnable
 * registers this one instance in all three roles.
 */
public class MyceliumNet extends JavaPlugin implements Listener {

    // Node storage
    private final Map<String, SporeNode> nodesByName = new HashMap<>();
    /**
     * Keys have the form world:x:y:z from locationKey, so a block holds at most one node;
     * handlePlant refuses a second one.
     */
    private final Map<String, SporeNode> nodesByLocation = new HashMap<>();
    /**
     * An owner's entry is dropped when their last node is removed, so readers use getOrDefault for
     * players who own nothing.
     */
    private final Map<UUID, Set<String>> playerNodeMap = new HashMap<>();

    // Pending deliveries for offline players
    private final Map<UUID, List<ItemStack>> pendingDeliveries = new HashMap<>();

    // Config values
    private int maxNodesPerPlayer;
    /**
     * Read once in onEnable; changes to config.yml take effect only after the plugin is enabled
     * again.
     */
    private int maxConnectionsPerNode;
    private int transferCooldownSeconds;
    private double blightSpreadChance;
    private int networkParticleDensity;
    /**
     * Used only as the maximum link length in handleConnect, measured between the two node blocks.
     */
    private double nodePlacementRadius;

    @Override
    public void onEnable() {
        DraviniaAdminNotice.register(this);
        saveDefaultConfig();
        // saveDefaultConfig runs first so the bundled file exists; a key missing from it reads as
        // 0 (or 0.0), and a limit of 0 here means no one can plant.
        maxNodesPerPlayer = getConfig().getInt("max-nodes-per-player");
        maxConnectionsPerNode = getConfig().getInt("max-connections-per-node");
        transferCooldownSeconds = getConfig().getInt("transfer-cooldown-seconds");
        blightSpreadChance = getConfig().getDouble("blight-spread-chance");
        networkParticleDensity = getConfig().getInt("network-particle-density");
        nodePlacementRadius = getConfig().getDouble("node-placement-radius");
        // Items that were still queued when onDisable last ran.
        YamlConfiguration pending = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "pending.yml"));
        for (String id : pending.getKeys(false)) {
            // Wraps the loaded list in a new ArrayList so that handleSend can later append to it
            // through computeIfAbsent(...).add.
            pendingDeliveries.put(UUID.fromString(id), new ArrayList<>((List<ItemStack>) pending.getList(id)));
        }

        Bukkit.getPluginManager().registerEvents(this, this);
        // getCommand returns null when the command is not declared in plugin.yml, so enabling
        // fails here instead of at the first use.
        Objects.requireNonNull(getCommand("mycelium")).setExecutor(this);

        // Started after pending.yml is loaded, so the first tick can already deliver restored
        // items.
        startNetworkTasks();
    }

    @Override
    public void onDisable() {
        // Stops the per-second network timer and any transfer animations still running, and saves
        // the items still queued for offline players, which onEnable reads back.
        Bukkit.getScheduler().cancelTasks(this);
        YamlConfiguration pending = new YamlConfiguration();
        // Keys are UUID strings, the form that UUID.fromString parses in onEnable.
        pendingDeliveries.forEach((id, items) -> pending.set(id.toString(), items));
        try {
            pending.save(new File(getDataFolder(), "pending.yml"));
        } catch (IOException e) {
            getLogger().warning("Could not save pending deliveries: " + e.getMessage());
        }
    }

    // Particle rendering, blight spread, delivery attempts
    private void startNetworkTasks() {
        // Bukkit runs timer tasks on the main server thread, so these steps share the maps with
        // event and command handlers without locking.
        new BukkitRunnable() {
            @Override
            public void run() {
                drawNetworkParticles();
                spreadBlight();
                tryDeliverPending();
            }
        }.runTaskTimer(this, 20L, 20L);   // every second
    }

    private void drawNetworkParticles() {
        // For each node, draw particles to each connected neighbor (only once per pair)
        for (SporeNode node : nodesByName.values()) {
            // Every link is stored on both ends, so each pair is met twice here; the name
            // comparison below keeps exactly one of the two visits.
            for (String connName : node.connections) {
                SporeNode target = nodesByName.get(connName);
                if (target == null) continue;
                // Only draw once per pair (node.name < target.name)
                if (node.name.compareTo(target.name) >= 0) continue;

                Location start = node.location.clone().add(0.5, 0.5, 0.5);
                Location end = target.location.clone().add(0.5, 0.5, 0.5);

                Vector vec = end.toVector().subtract(start.toVector());
                double length = vec.length();
                vec.normalize();

                // A link is drawn as a blighted link as soon as either of its ends is blighted.
                Particle p = (!node.blighted && !target.blighted)
                        ? Particle.END_ROD
                        : Particle.WITCH;

                // The particle count grows with length: a 10-block link with density 2 gives 20
                // steps and 21 particles half a block apart, since the loop includes both ends; a
                // density of 0 still gives 1 step, so only the two end points.
                int steps = Math.max(1, (int) (length * networkParticleDensity));
                for (int i = 0; i <= steps; i++) {
                    Location point = start.clone().add(vec.clone().multiply(length * i / steps));
                    start.getWorld().spawnParticle(p, point, 1, 0, 0, 0, 0);
                }
            }
        }
    }

    private void spreadBlight() {
        // Blighted nodes are collected before any spreading, so a node infected in this tick does
        // not pass blight on until the next tick; blight moves at most one link per second.
        List<SporeNode> blighted = new ArrayList<>();
        for (SporeNode node : nodesByName.values()) if (node.blighted) blighted.add(node);

        for (SporeNode node : blighted) {
            for (String connName : node.connections) {
                SporeNode other = nodesByName.get(connName);
                if (other == null || other.blighted) continue;
                // Each link from a blighted node to a healthy one rolls separately every second;
                // with 0.1 a healthy neighbor is infected on about one tick in ten, with 1.0 or
                // more on the first tick.
                if (Math.random() < blightSpreadChance) {
                    other.blighted = true;
                    Location loc = other.location.clone().add(0.5, 0.5, 0.5);
                    loc.getWorld().spawnParticle(Particle.SMOKE, loc, 20, 0.5, 0.5, 0.5, 0.05);
                }
            }
        }
    }

    private void tryDeliverPending() {
        // Iterates over a copy because entries are removed inside the loop, which would throw
        // ConcurrentModificationException on the live map.
        for (Map.Entry<UUID, List<ItemStack>> entry : new HashMap<>(pendingDeliveries).entrySet()) {
            UUID playerId = entry.getKey();
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) continue;

            List<ItemStack> items = entry.getValue();
            for (ItemStack item : items) {
                if (item == null) continue;
                // addItem returns the parts that did not fit; those are dropped on the first
                // standing spot found in the player's column.
                player.getInventory().addItem(item).values().forEach(drop ->
                        player.getWorld().dropItemNaturally(findSafeSpawn(player.getLocation()), drop)
                );
            }
            // The whole entry goes once every item has been either stored or dropped.
            pendingDeliveries.remove(playerId);
            player.sendMessage(ChatColor.GREEN + "Mycelium network delivered " + items.size() + " pending item(s).");
        }
    }

    // Events
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Removing before delivering means the timer finds nothing for this player and cannot
        // deliver the same items twice.
        List<ItemStack> items = pendingDeliveries.remove(player.getUniqueId());
        if (items != null && !items.isEmpty()) {
            for (ItemStack item : items) {
                if (item == null) continue;
                player.getInventory().addItem(item).values().forEach(drop ->
                        player.getWorld().dropItemNaturally(findSafeSpawn(player.getLocation()), drop)
                );
            }
            player.sendMessage(ChatColor.GREEN + "Mycelium network delivered " + items.size() + " pending item(s).");
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Location loc = event.getBlock().getLocation();
        String key = locationKey(loc);
        // Only the exact block a node was planted on matches; breaking a neighbouring block does
        // nothing here.
        SporeNode node = nodesByLocation.get(key);
        if (node != null) {
            if (!node.owner.equals(event.getPlayer().getUniqueId())) {
                // Cancelling keeps both the block and the node in place for anyone but the owner.
                event.setCancelled(true);
                event.getPlayer().sendMessage(ChatColor.RED + "You cannot break another player's Spore Node.");
                return;
            }
            // The break is left to proceed, so the block goes and the node and all its links are
            // dropped with it.
            removeNode(node);
            event.getPlayer().sendMessage(ChatColor.YELLOW + "Spore Node destroyed.");
        }
    }

    // Interaction: inject blight spores or view scouting report
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks on a block reach the node checks; clicks in the air and left-clicks
        // are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getClickedBlock() == null) return;
        Player player = event.getPlayer();
        Location loc = event.getClickedBlock().getLocation();
        String key = locationKey(loc);
        SporeNode node = nodesByLocation.get(key);
        if (node == null) return;

        ItemStack hand = player.getInventory().getItemInMainHand();

        // The owner branch always returns, whatever is held, so owners can read reports but cannot
        // blight their own nodes.
        if (node.owner.equals(player.getUniqueId())) {
            if (hand.getType() == Material.STICK) {
                event.setCancelled(true);
                player.sendMessage(ChatColor.AQUA + "=== Scouting Report: " + node.name + " ===");
                player.sendMessage(ChatColor.GRAY + "Location: " + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ());
                player.sendMessage(ChatColor.GRAY + "Blighted: " + (node.blighted ? ChatColor.DARK_RED + "YES" : ChatColor.GREEN + "No"));
                player.sendMessage(ChatColor.GRAY + "Connections: " + node.connections.size() + "/" + maxConnectionsPerNode);
                for (String conn : node.connections) {
                    SporeNode other = nodesByName.get(conn);
                    if (other != null) {
                        String status = other.blighted ? ChatColor.DARK_RED + " [BLIGHTED]" : ChatColor.GREEN + " [Healthy]";
                        player.sendMessage(ChatColor.YELLOW + "  → " + other.name + status);
                    }
                }
            }
            return;
        }

        // Not owner – only brown/red mushroom works
        if (hand.getType() == Material.BROWN_MUSHROOM || hand.getType() == Material.RED_MUSHROOM) {
            event.setCancelled(true);
            // A node that is already blighted still cancels the click but changes nothing and
            // sends no message.
            if (!node.blighted) {
                node.blighted = true;
                player.sendMessage(ChatColor.DARK_PURPLE + "Blight Spores injected into " + node.name + "!");
                Location effectLoc = loc.clone().add(0.5, 0.5, 0.5);
                effectLoc.getWorld().spawnParticle(Particle.WITCH, effectLoc, 30, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    // Main commands
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        if (args.length == 0) {
            sendUsage(player);
            return true;
        }
        // Subcommands match in any case, while node names are looked up in the maps exactly as
        // typed.
        switch (args[0].toLowerCase()) {
            case "plant":
                return handlePlant(player);
            case "connect":
                // The argument count must be exactly three, the subcommand included; extra words
                // are refused, not ignored.
                if (args.length != 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /mycelium connect <nodeA> <nodeB>");
                    return true;
                }
                return handleConnect(player, args[1], args[2]);
            case "send":
                if (args.length != 3) {
                    player.sendMessage(ChatColor.RED + "Usage: /mycelium send <item> <nodeName>");
                    return true;
                }
                return handleSend(player, args[1], args[2]);
            default:
                sendUsage(player);
                return true;
        }
    }

    private void sendUsage(Player player) {
        player.sendMessage(ChatColor.GOLD + "MyceliumNet Commands:");
        player.sendMessage(ChatColor.YELLOW + "/mycelium plant" + ChatColor.WHITE + " — Plant a Spore Node");
        player.sendMessage(ChatColor.YELLOW + "/mycelium connect <nodeA> <nodeB>" + ChatColor.WHITE + " — Link nodes");
        player.sendMessage(ChatColor.YELLOW + "/mycelium send <item> <nodeName>" + ChatColor.WHITE + " — Send items");
    }

    private boolean handlePlant(Player player) {
        // The default set is not stored; it only supplies a size of 0 for players without nodes.
        Set<String> myNodes = playerNodeMap.getOrDefault(player.getUniqueId(), new HashSet<>());
        if (myNodes.size() >= maxNodesPerPlayer) {
            player.sendMessage(ChatColor.RED + "You have reached the maximum number of Spore Nodes (" + maxNodesPerPlayer + ").");
            return true;
        }
        // The node sits at the block under the player's feet.
        Location loc = player.getLocation().subtract(0, 1, 0).getBlock().getLocation();
        String key = locationKey(loc);
        if (nodesByLocation.containsKey(key)) {
            player.sendMessage(ChatColor.RED + "A Spore Node already exists here.");
            return true;
        }
        // Numbering starts after the current count and skips names already taken: with _node1 and
        // _node3 left after _node2 was destroyed, count is 3, _node3 is taken, so the new node is
        // _node4.
        int count = myNodes.size() + 1;
        String name = player.getName() + "_node" + count;
        while (nodesByName.containsKey(name)) {
            count++;
            name = player.getName() + "_node" + count;
        }
        SporeNode node = new SporeNode(name, player.getUniqueId(), loc);
        nodesByName.put(name, node);
        nodesByLocation.put(key, node);
        // All three maps are filled together; removeNode clears the same three entries.
        playerNodeMap.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(name);

        Location effectLoc = loc.clone().add(0.5, 0.5, 0.5);
        effectLoc.getWorld().spawnParticle(Particle.END_ROD, effectLoc, 50, 0.5, 0.5, 0.5, 0.1);
        player.sendMessage(ChatColor.GREEN + "Spore Node '" + name + "' planted.");
        return true;
    }

    private boolean handleConnect(Player player, String nameA, String nameB) {
        // This check ignores case, while the map lookups below are exact.
        if (nameA.equalsIgnoreCase(nameB)) {
            player.sendMessage(ChatColor.RED + "Cannot connect a node to itself.");
            return true;
        }
        SporeNode a = nodesByName.get(nameA);
        SporeNode b = nodesByName.get(nameB);
        if (a == null || b == null) {
            player.sendMessage(ChatColor.RED + "One or both nodes not found.");
            return true;
        }
        if (!a.owner.equals(player.getUniqueId()) || !b.owner.equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "You can only connect your own nodes.");
            return true;
        }
        // The world check comes first because Location.distance throws when the two locations lie
        // in different worlds.
        if (a.location.getWorld() != b.location.getWorld() || a.location.distance(b.location) > nodePlacementRadius) {
            player.sendMessage(ChatColor.RED + "Nodes are too far apart to connect (max " + nodePlacementRadius + " blocks).");
            return true;
        }
        if (a.connections.size() >= maxConnectionsPerNode) {
            player.sendMessage(ChatColor.RED + "Node " + nameA + " has reached max connections.");
            return true;
        }
        if (b.connections.size() >= maxConnectionsPerNode) {
            player.sendMessage(ChatColor.RED + "Node " + nameB + " has reached max connections.");
            return true;
        }
        // Checking one side is enough because a link is always added to both nodes together.
        if (a.connections.contains(nameB)) {
            player.sendMessage(ChatColor.RED + "These nodes are already connected.");
            return true;
        }
        a.connections.add(nameB);
        b.connections.add(nameA);
        player.sendMessage(ChatColor.GREEN + "Connected " + nameA + " to " + nameB + ".");

        // Midpoint of the two block corners plus half a block: nodes at (0,64,0) and (10,64,4)
        // give (5,64,2), then (5.5,64.5,2.5).
        Location mid = a.location.clone().add(b.location).multiply(0.5).add(0.5, 0.5, 0.5);
        mid.getWorld().spawnParticle(Particle.END_ROD, mid, 30, 0.3, 0.3, 0.3, 0.05);
        return true;
    }

    private boolean handleSend(Player player, String itemName, String targetName) {
        Material mat;
        try {
            // Names are matched against the Material constants in upper case, so diamond becomes
            // DIAMOND; any other spelling throws and is reported as unknown.
            mat = Material.valueOf(itemName.toUpperCase());
        } catch (IllegalArgumentException e) {
            player.sendMessage(ChatColor.RED + "Unknown item: " + itemName);
            return true;
        }
        SporeNode target = nodesByName.get(targetName);
        if (target == null) {
            player.sendMessage(ChatColor.RED + "Target node not found.");
            return true;
        }
        // The sender must stand within 25 blocks of one of their own nodes in the same world; the
        // closest such node becomes the source.
        SporeNode source = findNearestOwnedNode(player);
        if (source == null) {
            player.sendMessage(ChatColor.RED + "You must be near one of your Spore Nodes to send items.");
            return true;
        }
        // Only the two end nodes are tested here; isInSameNetwork walks links without looking at
        // the blighted flag.
        if (source.blighted || target.blighted) {
            player.sendMessage(ChatColor.RED + "Cannot send through blighted nodes.");
            return true;
        }
        if (!isInSameNetwork(source, target)) {
            player.sendMessage(ChatColor.RED + "Target node is not in the same network.");
            return true;
        }
        // Time is kept in whole seconds per source node: with a 5-second cooldown, a send at 100
        // and a retry at 103 gives 3 < 5 and reports Wait 2s. lastTransfer starts at 0, so a new
        // node can send at once.
        long now = System.currentTimeMillis() / 1000L;
        if (now - source.lastTransfer < transferCooldownSeconds) {
            player.sendMessage(ChatColor.RED + "Transfer cooldown active. Wait " +
                    (transferCooldownSeconds - (now - source.lastTransfer)) + "s.");
            return true;
        }
        PlayerInventory inv = player.getInventory();
        // first returns the slot of the first stack of that material, and exactly one item is
        // taken from it.
        int slot = inv.first(mat);
        if (slot == -1) {
            player.sendMessage(ChatColor.RED + "You do not have " + itemName + " in your inventory.");
            return true;
        }
        ItemStack toSend = inv.getItem(slot);
        if (toSend == null || toSend.getAmount() <= 0) {
            player.sendMessage(ChatColor.RED + "You do not have " + itemName + " in your inventory.");
            return true;
        }
        // The copy is made before the stack is reduced, so it keeps the stack's metadata with an
        // amount of 1.
        ItemStack sendCopy = toSend.clone();
        sendCopy.setAmount(1);

        if (toSend.getAmount() > 1) {
            toSend.setAmount(toSend.getAmount() - 1);
        } else {
            inv.setItem(slot, null);
        }

        // The cooldown is stamped only after an item has actually been taken.
        source.lastTransfer = now;

        // The animation is only visual; delivery below happens at once, not when the particles
        // arrive.
        transferParticles(source, target);

        Player targetPlayer = Bukkit.getPlayer(target.owner);
        if (targetPlayer != null && targetPlayer.isOnline()) {
            targetPlayer.getInventory().addItem(sendCopy).values().forEach(drop ->
                    targetPlayer.getWorld().dropItemNaturally(findSafeSpawn(targetPlayer.getLocation()), drop)
            );
            targetPlayer.sendMessage(ChatColor.GREEN + player.getName() + " sent you " + mat.name().toLowerCase() + " via the mycelium network.");
        } else {
            // Queued items are handed over by tryDeliverPending or onPlayerJoin, and are saved to
            // pending.yml if the plugin is disabled first.
            pendingDeliveries.computeIfAbsent(target.owner, k -> new ArrayList<>()).add(sendCopy);
            player.sendMessage(ChatColor.YELLOW + "Target player is offline. Item queued for delivery.");
        }

        player.sendMessage(ChatColor.GREEN + "Sent 1x " + mat.name().toLowerCase() + " to " + targetName + ".");
        return true;
    }

    // Helpers
    private SporeNode findNearestOwnedNode(Player player) {
        UUID uid = player.getUniqueId();
        Location ploc = player.getLocation();
        SporeNode nearest = null;
        // The starting best distance also acts as the search radius: a node 25 or more blocks away
        // is never chosen.
        double bestDist = 25.0;
        for (String name : playerNodeMap.getOrDefault(uid, new HashSet<>())) {
            SporeNode node = nodesByName.get(name);
            if (node == null || node.location.getWorld() != ploc.getWorld()) continue;
            double d = node.location.distance(ploc);
            if (d < bestDist) {
                bestDist = d;
                nearest = node;
            }
        }
        return nearest;
    }

    /**
     * Breadth-first search over node names, starting from a's neighbors; a is marked visited so
     * paths back to it are not expanded again.
     */
    private boolean isInSameNetwork(SporeNode a, SporeNode b) {
        if (a == b) return true;
        Set<String> visited = new HashSet<>();
        Queue<String> queue = new LinkedList<>();
        queue.addAll(a.connections);
        visited.add(a.name);
        while (!queue.isEmpty()) {
            String curr = queue.poll();
            // The target test comes before the visited test, so reaching b by any path returns at
            // once.
            if (curr.equals(b.name)) return true;
            // The same name may be queued several times from different neighbors; only its first
            // dequeue expands it.
            if (!visited.add(curr)) continue;
            SporeNode node = nodesByName.get(curr);
            if (node != null) queue.addAll(node.connections);
        }
        return false;
    }

    /**
     * Moves one particle burst one block along the link every 2 ticks; for a distance of 7.8,
     * steps is 7, so bursts appear at 0 to 7 blocks out over eight runs and the task cancels on
     * the ninth.
     */
    private void transferParticles(SporeNode from, SporeNode to) {
        Location start = from.location.clone().add(0.5, 0.5, 0.5);
        Location end = to.location.clone().add(0.5, 0.5, 0.5);
        Vector vec = end.toVector().subtract(start.toVector());
        double dist = vec.length();
        vec.normalize();
        int steps = Math.max(1, (int) dist);

        new BukkitRunnable() {
            int i = 0;
            @Override
            public void run() {
                // Each animation is a separate repeating task that ends itself here; onDisable
                // also cancels any still running.
                if (i > steps) {
                    cancel();
                    return;
                }
                Location point = start.clone().add(vec.clone().multiply(i));
                point.getWorld().spawnParticle(Particle.END_ROD, point, 3, 0.1, 0.1, 0.1, 0.02);
                i++;
            }
        }.runTaskTimer(this, 0L, 2L);
    }

    /**
     * Drops the name from each neighbor first, so no remaining node keeps a link to the removed
     * one.
     */
    private void removeNode(SporeNode node) {
        for (String conn : new HashSet<>(node.connections)) {
            SporeNode other = nodesByName.get(conn);
            if (other != null) other.connections.remove(node.name);
        }
        nodesByName.remove(node.name);
        nodesByLocation.remove(locationKey(node.location));
        Set<String> owned = playerNodeMap.get(node.owner);
        if (owned != null) {
            owned.remove(node.name);
            // Empty sets are removed so the map holds only owners who still have nodes.
            if (owned.isEmpty()) playerNodeMap.remove(node.owner);
        }
    }

    private String locationKey(Location loc) {
        // Whole block coordinates make every point inside a block map to the same key; a location
        // with no world throws NullPointerException.
        return Objects.requireNonNull(loc.getWorld()).getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    /**
     * Scans down from the highest block of the column for a solid block with two blocks of AIR
     * above it, and returns the centre of the space on top of it.
     */
    private Location findSafeSpawn(Location loc) {
        World world = loc.getWorld();
        if (world == null) return loc;
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        int topY = world.getHighestBlockYAt(x, z);
        // For a column whose top is solid grass at y 70 with AIR above, the first pass returns
        // (x+0.5, 71, z+0.5).
        for (int y = topY; y >= world.getMinHeight(); y--) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType().isSolid() &&
                    world.getBlockAt(x, y + 1, z).getType() == Material.AIR &&
                    world.getBlockAt(x, y + 2, z).getType() == Material.AIR) {
                return new Location(world, x + 0.5, y + 1, z + 0.5);
            }
        }
        // When no spot in the column qualifies, the item goes just above the highest block.
        return new Location(world, x + 0.5, topY + 1, z + 0.5);
    }

    /**
     * Holds one planted node; the maps share these objects, so changing blighted or lastTransfer
     * through any map is seen by all of them.
     */
    private static class SporeNode {
        final String name;
        final UUID owner;
        final Location location;
        boolean blighted;
        /**
         * Holds neighbor names, not node objects, so readers must look each name up in nodesByName
         * and skip names that return null.
         */
        final Set<String> connections;
        /**
         * Seconds since the epoch of the last send from this node; 0 means it has never sent.
         */
        long lastTransfer;

        SporeNode(String name, UUID owner, Location location) {
            this.name = name;
            this.owner = owner;
            this.location = location;
            this.blighted = false;
            this.connections = new HashSet<>();
            this.lastTransfer = 0L;
        }
    }
}
