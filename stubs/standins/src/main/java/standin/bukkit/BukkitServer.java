/*
 * Stand-in for a Spigot/Paper server: does the server's part for a plugin and no more. It listens
 * on its port, loads each jar in <folder>/plugins/ as a server does (plugin.yml, own class loader,
 * data folder plugins/<name>/, onEnable), runs the scheduler's tasks (main thread, asynchronous,
 * repeating, 20 ticks a second) and takes console commands from standard input: a line is a
 * command of the console, which has every permission; a line starting with "/" comes from a
 * player without permissions; "stop" disables the plugins and ends the process.
 *
 * Start: java -cp stubs/standins/target/standins.jar standin.bukkit.BukkitServer <folder> <port>
 */
package standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class BukkitServer implements Server, BukkitScheduler {

    private static final long MILLIS_PER_TICK = 50;

    private final Logger logger = Logger.getLogger("Server");
    private final int port;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    return new Thread(r, "Server thread");
                }
            });
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();

    private BukkitServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        final BukkitServer server = new BukkitServer(Integer.parseInt(args[1]));
        Bukkit.setServer(server);
        final ServerSocket socket = new ServerSocket(server.port);
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                // Takes connections and closes them: enough for a ping to find the server up.
                while (true) {
                    try {
                        socket.accept().close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }, "Port");
        acceptor.setDaemon(true);
        acceptor.start();
        final File pluginsFolder = new File(args[0], "plugins");
        server.onMainThread(new Callable<Void>() {
            public Void call() throws Exception {
                server.loadPlugins(pluginsFolder);
                return null;
            }
        });
        server.logger.info("Server läuft auf Port " + server.port + ".");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            final String command = line.trim();
            if (command.equals("stop")) {
                server.onMainThread(new Callable<Void>() {
                    public Void call() {
                        server.disablePlugins();
                        return null;
                    }
                });
                System.exit(0);
            }
            if (!command.isEmpty()) {
                server.onMainThread(new Callable<Void>() {
                    public Void call() {
                        server.dispatch(command);
                        return null;
                    }
                });
            }
        }
    }

    private void onMainThread(Callable<Void> work) throws Exception {
        mainThread.submit(work).get();
    }

    private void loadPlugins(File folder) throws Exception {
        File[] jars = folder.listFiles();
        // Plugins are enabled in the order listFiles returns the jars, whereas a real server
        // orders them by depend and softdepend from plugin.yml.
        for (File jar : jars == null ? new File[0] : jars) {
            if (!jar.getName().endsWith(".jar")) {
                continue;
            }
            PluginDescriptionFile description;
            JarFile file = new JarFile(jar);
            try {
                // A jar without plugin.yml makes this throw and ends the whole load, whereas a
                // real server logs that jar as invalid and loads the others.
                InputStream in = file.getInputStream(file.getEntry("plugin.yml"));
                description = new PluginDescriptionFile(in);
            } finally {
                file.close();
            }
            ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).newInstance();
            plugin.init(description, new File(folder, description.getName()));
            logger.info("Lade " + description.getName() + " v" + description.getVersion());
            plugins.add(plugin);
        }
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.onEnable();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Fehler beim Einschalten von " + plugin.getDescription().getName(), e);
            }
        }
    }

    private void disablePlugins() {
        // Plugins are disabled in load order here, whereas a real server disables them in reverse
        // order.
        for (JavaPlugin plugin : plugins) {
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Fehler beim Abschalten von " + plugin.getDescription().getName(), e);
            }
        }
    }

    private void dispatch(String line) {
        boolean player = line.startsWith("/");
        String[] words = (player ? line.substring(1) : line).split(" +");
        CommandSender sender = player ? new Sender("[an Spieler] ", false) : new Sender("", true);
        for (JavaPlugin plugin : plugins) {
            // Only a command's own name is found here, whereas a real server also resolves
            // plugin.yml aliases and the plugin:command form.
            PluginCommand command = plugin.getCommand(words[0]);
            if (command != null) {
                // The command's plugin.yml permission is not checked before the executor runs,
                // unlike on a real server, so only the executor's own hasPermission calls limit a
                // player.
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unbekannter Befehl: " + words[0]);
    }

    /** The console, or a player without any permission. */
    private static final class Sender implements CommandSender {
        private final String prefix;
        private final boolean permitted;

        Sender(String prefix, boolean permitted) {
            this.prefix = prefix;
            this.permitted = permitted;
        }

        public void sendMessage(String message) {
            System.out.println(prefix + message);
        }

        public boolean hasPermission(String name) {
            return permitted;
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return new Task(mainThread.submit(logged(task)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return new Task(async.submit(logged(task)));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return new Task(async.scheduleAtFixedRate(logged(task), delay * MILLIS_PER_TICK,
                period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
    }

    /** A task's exception is logged, as a server does, instead of vanishing in its Future. */
    private Runnable logged(final Runnable task) {
        return new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "Fehler in einer Aufgabe", e);
                }
            }
        };
    }

    private static final class Task implements BukkitTask {
        private final Future<?> future;

        Task(Future<?> future) {
            this.future = future;
        }

        public void cancel() {
            future.cancel(false);
        }
    }
}
