package com.dravinia.myceliumnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test loads the plug-in on a fresh stand-in server, with alice and bob online. */
class MyceliumNetTest {
    /**
     * Each test gets a fresh folder, and the server keeps plug-in data under it, so a second start
     * in one test reads what the first one saved.
     */
    @TempDir
    Path dir;
    Server server;
    JavaPlugin plugin;
    World world;
    Player alice;
    Player bob;

    /** Writes these config.yml lines, if any, then loads the plug-in as the server does. */
    void start(String... config) throws Exception {
        server = new Server(dir.toFile());
        Path data = Files.createDirectories(dir.resolve("plugins/MyceliumNet"));
        // Written before load so the plug-in reads these values when enabled; with no lines given,
        // a config.yml left by an earlier start in the same test is kept.
        if (config.length > 0) Files.write(data.resolve("config.yml"), List.of(config));
        plugin = server.load();
        world = server.world("world");
        alice = server.join("alice");
        bob = server.join("bob");
    }

    /** The player runs /mycelium with these arguments; returns the last thing the player was told. */
    String say(Player player, String args) {
        server.command(player, "mycelium " + args);
        return player.messages.get(player.messages.size() - 1);
    }

    String plant(Player player, double x, double z) {
        // Standing at y 64 puts the player on the ground block at y 63, where the tests then find
        // the node; x 0.5 and 0.9 both floor to block 0.
        player.teleport(new Location(player.getWorld(), x, 64, z));
        return say(player, "plant");
    }

    /** alice_node1 at 0, 63, 0 linked to alice_node2 at 10, 63, 0, where alice stands. */
    void link() {
        plant(alice, 0.5, 0.5);
        plant(alice, 10.5, 0.5);
        say(alice, "connect alice_node1 alice_node2");
    }

    void hold(Player player, Material type) {
        player.getInventory().setItem(0, new ItemStack(type, 1));
    }

    int particles(Particle type) {
        return world.particles.getOrDefault(type, 0);
    }

    @Test
    void enableSavesConfigAndStartsTheTimerThatDisableStops() throws Exception {
        start();
        String saved = Files.readString(dir.resolve("plugins/MyceliumNet/config.yml"));
        for (String key : List.of("max-nodes-per-player", "max-connections-per-node", "transfer-cooldown-seconds",
                "blight-spread-chance", "network-particle-density", "node-placement-radius")) {
            assertTrue(saved.contains(key + ":"), key);
        }
        assertSame(plugin, plugin.getCommand("mycelium").getExecutor());
        link();
        assertTrue(server.breakBlock(bob, 0, 63, 0));
        world.particles.clear();
        // The network task first runs on tick 20: 19 ticks give no particles, and one more tick
        // gives some.
        server.tick(19);
        assertEquals(0, particles(Particle.END_ROD));
        server.tick(1);
        assertTrue(particles(Particle.END_ROD) > 0);
        // The last particle sits at the centre of alice_node2's block, which is 10, 63, 0 plus 0.5
        // on each axis.
        assertEquals("10.5, 63.5, 0.5 in world", world.lastParticle.toString());
        // A whole 20-tick period passes after disable with no particles, so disable stops the
        // task.
        plugin.onDisable();
        world.particles.clear();
        server.tick(20);
        assertTrue(world.particles.isEmpty());
    }

    @Test
    void usageForNoOrUnknownSubcommandAndPlayersOnly() throws Exception {
        start();
        List<String> usage = List.of("MyceliumNet Commands:", "/mycelium plant — Plant a Spore Node",
                "/mycelium connect <nodeA> <nodeB> — Link nodes", "/mycelium send <item> <nodeName> — Send items");
        // The empty argument string leaves only the word mycelium, so there is no subcommand; this
        // and the unknown grow print the same four usage lines.
        say(alice, "");
        say(alice, "grow");
        assertEquals(usage, alice.messages.subList(0, 4));
        assertEquals(usage, alice.messages.subList(4, 8));
        assertEquals("Usage: /mycelium connect <nodeA> <nodeB>", say(alice, "connect alice_node1"));
        assertEquals("Usage: /mycelium send <item> <nodeName>", say(alice, "send diamond"));
        List<String> console = new ArrayList<>();
        server.command(console::add, "mycelium plant");
        assertEquals(List.of("Only players can use this command."), console);
    }

    @Test
    void plantNamesNodesAndKeepsToTheLimits() throws Exception {
        start("max-nodes-per-player: 2");
        assertEquals("Spore Node 'alice_node1' planted.", plant(alice, 0.5, 0.5));
        // 0.9, 0.1 floors to the same block, 0, 63, 0, as 0.5, 0.5 did.
        assertEquals("A Spore Node already exists here.", plant(alice, 0.9, 0.1));
        assertEquals("Spore Node 'alice_node2' planted.", plant(alice, 5.5, 0.5));
        assertEquals("You have reached the maximum number of Spore Nodes (2).", plant(alice, 9.5, 0.5));
        // Alice may break her own node, so the break is not cancelled, and this frees a slot; the
        // next node is named node3, not node1.
        assertFalse(server.breakBlock(alice, 0, 63, 0));
        assertEquals("Spore Node 'alice_node3' planted.", plant(alice, 9.5, 0.5));
    }

    @Test
    void connectLinksOwnNodesInReach() throws Exception {
        start("max-connections-per-node: 2");
        plant(bob, 0.5, 5.5);
        link();
        // alice_node3 at block 5, 63, 8 is sqrt(25 + 64), about 9.4 blocks, from alice_node1 and
        // within the 15-block reach; alice_node4 at x 25 is 25 blocks away.
        plant(alice, 5.5, 8.5);
        plant(alice, 25.5, 0.5);
        // alice_node5 lies in another world and gets the same too-far answer.
        alice.teleport(new Location(server.world("deep"), 0.5, 64, 0.5));
        say(alice, "plant");
        // Names match without regard to case, so ALICE_NODE1 is the same node.
        assertEquals("Cannot connect a node to itself.", say(alice, "connect alice_node1 ALICE_NODE1"));
        assertEquals("One or both nodes not found.", say(alice, "connect alice_node1 nowhere"));
        assertEquals("You can only connect your own nodes.", say(alice, "connect alice_node1 bob_node1"));
        assertEquals("Nodes are too far apart to connect (max 15.0 blocks).", say(alice, "connect alice_node1 alice_node4"));
        assertEquals("Nodes are too far apart to connect (max 15.0 blocks).", say(alice, "connect alice_node1 alice_node5"));
        // The reversed pair still counts as a duplicate, because links have no direction.
        assertEquals("These nodes are already connected.", say(alice, "connect alice_node2 alice_node1"));
        assertEquals("Connected alice_node1 to alice_node3.", say(alice, "connect alice_node1 alice_node3"));
        // node1 now holds 2 links, the configured maximum; this pair is also already linked, so
        // the limit is checked before duplicates.
        assertEquals("Node alice_node1 has reached max connections.", say(alice, "connect alice_node3 alice_node1"));
    }

    @Test
    void sendMovesOneItemThroughTheNetwork() throws Exception {
        start();
        plant(bob, 0.5, 5.5);
        link();
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        assertEquals("Unknown item: unobtainium", say(alice, "send unobtainium alice_node1"));
        assertEquals("Target node not found.", say(alice, "send diamond nowhere"));
        assertEquals("Target node is not in the same network.", say(alice, "send diamond bob_node1"));
        assertEquals("You do not have stick in your inventory.", say(alice, "send stick alice_node1"));
        // At x 40.5, the nearest of her nodes, alice_node2 at x 10, is 30 blocks away.
        alice.teleport(new Location(world, 40.5, 64, 0.5));
        assertEquals("You must be near one of your Spore Nodes to send items.", say(alice, "send diamond alice_node1"));
        alice.teleport(new Location(world, 10.5, 64, 0.5));
        assertEquals("Sent 1x diamond to alice_node1.", say(alice, "send diamond alice_node1"));
        assertEquals("alice sent you diamond via the mycelium network.", alice.messages.get(alice.messages.size() - 2));
        // The count is still 3: one diamond left, and alice, as owner of the target, got it back
        // into slot 0.
        assertEquals("3x DIAMOND", alice.getInventory().getItem(0).toString());
        // With the default settings, the cooldown refuses an immediate second send.
        assertTrue(say(alice, "send diamond alice_node1").startsWith("Transfer cooldown active. Wait "));
        hold(bob, Material.RED_MUSHROOM);
        server.click(bob, 0, 63, 0);
        // The red mushroom blights alice_node1; the blight refusal now comes even though the
        // cooldown was just running, so blight is checked first.
        assertEquals("Cannot send through blighted nodes.", say(alice, "send diamond alice_node1"));
    }

    @Test
    void itemsForAnOfflineOwnerWaitForTheJoin() throws Exception {
        start("transfer-cooldown-seconds: 0");
        plant(alice, 0.5, 0.5);
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        // Links join one owner's nodes, so only a command on the handle of a player who has left reaches an offline owner.
        alice.setOnline(false);
        assertEquals("Sent 1x diamond to alice_node1.", say(alice, "send diamond alice_node1"));
        assertEquals("Target player is offline. Item queued for delivery.", alice.messages.get(alice.messages.size() - 2));
        say(alice, "send diamond alice_node1");
        // 35 stacks of stone fill slots 0 to 34 and 63 diamonds sit in slot 35, so there is room
        // for exactly one more diamond.
        alice.getInventory().addItem(new ItemStack(Material.STONE, 35 * 64), new ItemStack(Material.DIAMOND, 63));
        server.join("alice");
        // The join counts both queued diamonds as delivered, though only one fits.
        assertEquals("Mycelium network delivered 2 pending item(s).", alice.messages.get(alice.messages.size() - 1));
        // Slot 35 fills to 64, and the other diamond is dropped at alice's join spot, 0.5, 64,
        // 0.5.
        assertEquals(64, alice.getInventory().getItem(35).getAmount());
        server.tick(20);
        assertEquals(List.of("dropped 1x DIAMOND at 0.5, 64.0, 0.5 in world"), world.drops);
        alice.setOnline(false);
        say(alice, "send diamond alice_node1");
        // Disabling with one diamond queued and then starting a fresh server on the same folder
        // means the queue must survive on disk to reach the new alice.
        plugin.onDisable();
        start();
        assertEquals("Mycelium network delivered 1 pending item(s).", alice.messages.get(0));
        assertEquals("1x DIAMOND", alice.getInventory().getItem(0).toString());
    }

    @Test
    void onlyTheOwnerBreaksANodeAndItsLinksGoWithIt() throws Exception {
        start();
        link();
        // Bob's break is cancelled and explained, and the link still exists afterwards.
        assertTrue(server.breakBlock(bob, 10, 63, 0));
        assertEquals("You cannot break another player's Spore Node.", bob.messages.get(bob.messages.size() - 1));
        assertEquals("These nodes are already connected.", say(alice, "connect alice_node1 alice_node2"));
        assertFalse(server.breakBlock(alice, 10, 63, 0));
        assertEquals("Spore Node destroyed.", alice.messages.get(alice.messages.size() - 1));
        assertEquals("One or both nodes not found.", say(alice, "connect alice_node1 alice_node2"));
        plant(alice, 10.5, 0.5);
        // A new node on the same block links again instead of reporting already connected, so the
        // old link went with the broken node.
        assertEquals("Connected alice_node1 to alice_node2.", say(alice, "connect alice_node1 alice_node2"));
    }

    @Test
    void ownerWithAStickGetsTheScoutingReport() throws Exception {
        start();
        link();
        hold(alice, Material.DIRT);
        int told = alice.messages.size();
        assertFalse(server.click(alice, 0, 63, 0));
        assertEquals(told, alice.messages.size());
        hold(alice, Material.STICK);
        hold(bob, Material.BROWN_MUSHROOM);
        server.click(bob, 10, 63, 0);
        // Only the owner holding a stick gets the report; 1/3 shows a default limit of 3 links,
        // and the blight bob put on alice_node2 is flagged.
        assertTrue(server.click(alice, 0, 63, 0));
        assertEquals(List.of("=== Scouting Report: alice_node1 ===", "Location: 0, 63, 0", "Blighted: No",
                "Connections: 1/3", "  → alice_node2 [BLIGHTED]"), alice.messages.subList(told, told + 5));
    }

    @Test
    void othersBlightANodeWithMushroomsButNotTheOwner() throws Exception {
        start();
        plant(alice, 0.5, 0.5);
        hold(alice, Material.RED_MUSHROOM);
        assertFalse(server.click(alice, 0, 63, 0));
        hold(bob, Material.STICK);
        assertFalse(server.click(bob, 0, 63, 0));
        hold(bob, Material.BROWN_MUSHROOM);
        assertTrue(server.click(bob, 0, 63, 0));
        assertEquals(List.of("Blight Spores injected into alice_node1!"), bob.messages);
        // A second blight on a node that is already blighted is still cancelled but sends no new
        // message.
        assertTrue(server.click(bob, 0, 63, 0));
        assertEquals(1, bob.messages.size());
        hold(alice, Material.STICK);
        server.click(alice, 0, 63, 0);
        // Blighted is second to last because, with no links, the report ends with the connection
        // count.
        assertEquals("Blighted: YES", alice.messages.get(alice.messages.size() - 2));
    }

    @Test
    void networkTickDrawsLinksAndSpreadsBlightOneHopASecond() throws Exception {
        start("blight-spread-chance: 1");
        link();
        // alice_node3 at x 20 is linked to alice_node2, which makes a chain of two 10-block links.
        plant(alice, 20.5, 0.5);
        say(alice, "connect alice_node2 alice_node3");
        world.particles.clear();
        server.tick(20);
        // 42 is 21 particles for each of the two 10-block links.
        assertEquals(42, particles(Particle.END_ROD));
        hold(bob, Material.RED_MUSHROOM);
        server.click(bob, 0, 63, 0);
        world.particles.clear();
        server.tick(20);
        // Blight on node1 turns its link to 21 WITCH while the node2 to node3 link stays 21
        // END_ROD, and 20 SMOKE mark one spread to node2; links are coloured by blight as it stood
        // before this run's spread.
        assertEquals(List.of(21, 21, 20), List.of(particles(Particle.END_ROD), particles(Particle.WITCH), particles(Particle.SMOKE)));
        world.particles.clear();
        server.tick(20);
        // In the next run node2 is blighted, so both links draw WITCH, 42 in all, and 20 SMOKE
        // mark the hop to node3.
        assertEquals(List.of(0, 42, 20), List.of(particles(Particle.END_ROD), particles(Particle.WITCH), particles(Particle.SMOKE)));
    }

    @Test
    void blightNeverSpreadsAtChanceZero() throws Exception {
        start("blight-spread-chance: 0");
        link();
        hold(bob, Material.RED_MUSHROOM);
        server.click(bob, 0, 63, 0);
        world.particles.clear();
        server.tick(40);
        assertEquals(0, particles(Particle.SMOKE));
    }
}
