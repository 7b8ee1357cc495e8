package de.quadalix.minecraft;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.helpdesk.Helpdesk;

/** The job tests' fixture: the helpdesk stand-in here, the packaged jar in stand-in host processes. */
public abstract class HostFixture {

    public static final String KEY = "dh_0123456789abcdef0123456789abcdef0123456789abcdef";
    public static final String EMAIL = "ops@example.de";

    protected final Output tickets = new Output();
    protected HttpServer helpdesk;
    private final List<Host> hosts = new ArrayList<Host>();
    @TempDir
    protected File dir;

    @BeforeEach
    protected void startHelpdesk() throws IOException {
        helpdesk = new Helpdesk(KEY, EMAIL, new PrintStream(tickets, true, "UTF-8")).start(0);
    }

    @AfterEach
    void stopAll() {
        for (Host host : hosts) {
            host.process.destroyForcibly();
        }
        helpdesk.stop(0);
    }

    /** The plugin's data folder in the host folder {@code name}. */
    protected File data(String name) {
        return new File(dir, name + "/plugins/QuadaLix-Minecraft");
    }

    /** Writes config.yml pointing at the helpdesk, followed by the given YAML lines. */
    protected void config(String name, String... yaml) throws IOException {
        String text = "quadalix:\n  url: http://127.0.0.1:" + helpdesk.getAddress().getPort()
                + "\n  api-key: " + KEY + "\n  requester-email: " + EMAIL + "\n";
        for (String line : yaml) {
            text += line + "\n";
        }
        data(name).mkdirs();
        Files.write(new File(data(name), "config.yml").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts a stand-in host on the folder {@code name}, with the plugin jar in its plugins/. */
    protected Host start(String main, String name, String... args) throws IOException {
        File plugins = new File(dir, name + "/plugins");
        plugins.mkdirs();
        Files.copy(new File("target/QuadaLix-Minecraft.jar").toPath(), new File(plugins, "QuadaLix-Minecraft.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", "stubs/standins/target/standins.jar", main, new File(dir, name).getPath()));
        command.addAll(Arrays.asList(args));
        Host host = new Host(new ProcessBuilder(command).redirectErrorStream(true).start());
        hosts.add(host);
        return host;
    }

    protected static Properties read(File file) throws IOException {
        Properties p = new Properties();
        if (file.isFile()) {
            InputStream in = new java.io.FileInputStream(file);
            p.load(in);
            in.close();
        }
        return p;
    }

    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }

    /** What a process or the helpdesk printed; await consumes it in order. */
    public static final class Output extends OutputStream {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int seen;

        @Override
        public synchronized void write(int b) {
            bytes.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        public synchronized String text() {
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        /** Waits up to 30 s for {@code what} after the text already awaited; returns the text up to it. */
        public String await(String what) throws InterruptedException {
            for (int i = 0; i < 300; i++) {
                String all = text();
                int at = all.indexOf(what, seen);
                if (at >= 0) {
                    String upTo = all.substring(seen, at + what.length());
                    seen = at + what.length();
                    return upTo;
                }
                Thread.sleep(100);
            }
            return fail("\"" + what + "\" fehlt in:\n" + text());
        }
    }

    /** A stand-in host process; its console is standard input. */
    public static final class Host {
        public final Process process;
        public final Output out = new Output();

        Host(Process process) {
            this.process = process;
            Thread copy = new Thread(new Runnable() {
                public void run() {
                    byte[] buf = new byte[4096];
                    int n;
                    try {
                        InputStream in = Host.this.process.getInputStream();
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                        }
                    } catch (IOException ended) {
                        // the process is gone
                    }
                }
            });
            copy.setDaemon(true);
            copy.start();
        }

        public void send(String line) throws IOException {
            process.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            process.getOutputStream().flush();
        }

        /** Sends the console's stop word and waits for the process to end. */
        public void stop(String word) throws Exception {
            send(word);
            process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
        }

        public void kill() throws InterruptedException {
            process.destroyForcibly().waitFor();
        }
    }
}
