/*
 * Stand-in for a BungeeCord proxy: a ProxyServer whose members that the plugin and the API's own
 * PluginManager call really work; every other member throws UnsupportedOperationException. The
 * plugins in <folder>/plugins/ are loaded by the API's PluginManager. Its servers come from the
 * start arguments as name=host:port; a ping finds a server up when a TCP connection to it opens
 * within two seconds. Each line on standard input is a command of the console, which has every
 * permission; "end" disables the plugins and ends the process.
 *
 * Start: java -cp stubs/standins/target/standins.jar standin.bungee.BungeeProxy <folder> name=host:port ...
 */
package standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class BungeeProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final File pluginsFolder;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<String, ServerInfo>();
    private final Scheduler scheduler = new Scheduler();
    private final CommandSender console = new Console();
    private final PluginManager pluginManager;

    private BungeeProxy(File folder) {
        this.pluginsFolder = new File(folder, "plugins");
        this.pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        BungeeProxy proxy = new BungeeProxy(new File(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] server = args[i].split("[=:]");
            proxy.servers.put(server[0], proxy.new Backend(server[0],
                    new InetSocketAddress(server[1], Integer.parseInt(server[2]))));
        }
        ProxyServer.setInstance(proxy);
        proxy.pluginsFolder.mkdirs();
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        proxy.logger.info("Proxy läuft mit den Servern " + proxy.servers.keySet() + ".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("end")) {
                // Plugins are disabled in load order, and an exception stops the rest, whereas
                // BungeeCord disables them in reverse order and logs each failure.
                for (Plugin plugin : proxy.pluginManager.getPlugins()) {
                    plugin.onDisable();
                }
                System.exit(0);
            }
            if (!line.isEmpty() && !proxy.pluginManager.dispatchCommand(proxy.console, line)) {
                proxy.console.sendMessage("Unbekannter Befehl: " + line);
            }
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    /** The PluginManager asks only whether commands are logged: they are not. */
    @Override
    public ProxyConfig getConfig() {
        return (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ProxyConfig.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("isLogCommands")) {
                            return false;
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static <T> T unsupported() {
        throw new UnsupportedOperationException();
    }

    // Members that neither the plugin nor the PluginManager calls.
    @Override public String getName() { return unsupported(); }
    @Override public ServerInfo getServerInfo(String name) { return unsupported(); }
    @Override public CommandSender getConsole() { return unsupported(); }
    @Override public String getVersion() { return unsupported(); }
    @Override public String getTranslation(String name, Object... args) { return unsupported(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { return unsupported(); }
    @Override public ProxiedPlayer getPlayer(String name) { return unsupported(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { return unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { unsupported(); }
    @Override public void stop() { unsupported(); }
    @Override public void stop(String reason) { unsupported(); }
    @Override public void registerChannel(String channel) { unsupported(); }
    @Override public void unregisterChannel(String channel) { unsupported(); }
    @Override public Collection<String> getChannels() { return unsupported(); }
    @Override public String getGameVersion() { return unsupported(); }
    @Override public int getProtocolVersion() { return BungeeProxy.<Integer>unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd,
            boolean restricted) { return unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd,
            boolean restricted) { return unsupported(); }
    @Override public int getOnlineCount() { return BungeeProxy.<Integer>unsupported(); }
    @Override public void broadcast(String message) { unsupported(); }
    @Override public void broadcast(BaseComponent... message) { unsupported(); }
    @Override public void broadcast(BaseComponent message) { unsupported(); }
    @Override public Collection<String> getDisabledCommands() { return unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return unsupported(); }
    @Override public Title createTitle() { return unsupported(); }
    @Override public Unsafe unsafe() { return unsupported(); }

    /** A backend server of the proxy configuration. */
    private final class Backend implements ServerInfo {
        private final String name;
        private final InetSocketAddress address;

        Backend(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void ping(final Callback<ServerPing> callback) {
            scheduler.pool.execute(new Runnable() {
                public void run() {
                    Socket socket = new Socket();
                    try {
                        socket.connect(address, 2000);
                        socket.close();
                    } catch (Exception e) {
                        callback.done(null, e);
                        return;
                    }
                    // The ServerPing passed on is empty: it has none of the description, players
                    // or version that a real ping returns from the backend.
                    callback.done(new ServerPing(), null);
                }
            });
        }

        /**
         * A backend answers only its name and ping; these throw, whereas BungeeCord's ServerInfo
         * returns the address, players, motd and access rules.
         */
        @Override public InetSocketAddress getAddress() { return unsupported(); }
        @Override public SocketAddress getSocketAddress() { return unsupported(); }
        @Override public Collection<ProxiedPlayer> getPlayers() { return unsupported(); }
        @Override public String getMotd() { return unsupported(); }
        @Override public boolean isRestricted() { return BungeeProxy.<Boolean>unsupported(); }
        @Override public String getPermission() { return unsupported(); }
        @Override public boolean canAccess(CommandSender sender) { return BungeeProxy.<Boolean>unsupported(); }
        @Override public void sendData(String channel, byte[] data) { unsupported(); }
        @Override public boolean sendData(String channel, byte[] data, boolean queue) {
            return BungeeProxy.<Boolean>unsupported();
        }
    }

    /** Runs the plugins' tasks on real threads. */
    private final class Scheduler implements TaskScheduler {
        private final ExecutorService pool = Executors.newCachedThreadPool();
        private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return new Task(pool.submit(logged(task)));
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return new Task(timer.schedule(logged(task), delay, unit));
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            return new Task(timer.scheduleAtFixedRate(logged(task), delay, period, unit));
        }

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

        /**
         * Cancelling through the scheduler throws, and only a task's own cancel works, whereas
         * BungeeCord's scheduler cancels by id, by task or every task of a plugin.
         */
        @Override public void cancel(int id) { unsupported(); }
        @Override public void cancel(ScheduledTask task) { unsupported(); }
        @Override public int cancel(Plugin plugin) { return BungeeProxy.<Integer>unsupported(); }
        @Override public Unsafe unsafe() { return unsupported(); }

        private final class Task implements ScheduledTask {
            private final Future<?> future;

            Task(Future<?> future) {
                this.future = future;
            }

            @Override
            public void cancel() {
                future.cancel(false);
            }

            /**
             * A task here reports no id, owner or runnable, whereas BungeeCord's tasks return all
             * three.
             */
            @Override public int getId() { return BungeeProxy.<Integer>unsupported(); }
            @Override public Plugin getOwner() { return unsupported(); }
            @Override public Runnable getTask() { return unsupported(); }
        }
    }

    /** The console: has every permission and prints what it is sent. */
    private static final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public void sendMessage(BaseComponent... message) {
            sendMessage(TextComponent.toLegacyText(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        /**
         * getName and the single-component sendMessage throw here, although BungeeCord's console
         * answers both and is named CONSOLE.
         */
        @Override public String getName() { return unsupported(); }
        @Override public void sendMessages(String... messages) { unsupported(); }
        @Override public void sendMessage(BaseComponent message) { unsupported(); }
        @Override public Collection<String> getGroups() { return unsupported(); }
        @Override public void addGroups(String... groups) { unsupported(); }
        @Override public void removeGroups(String... groups) { unsupported(); }
        @Override public void setPermission(String permission, boolean value) { unsupported(); }
        @Override public Collection<String> getPermissions() { return unsupported(); }
    }
}
