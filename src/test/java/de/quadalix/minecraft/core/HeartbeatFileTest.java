package de.quadalix.minecraft.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HeartbeatFileTest {

    @TempDir
    File dir;

    @Test
    void firstStartThenCrashThenCleanEnd() throws Exception {
        File file = new File(dir, "neu/lebenszeichen.properties");
        HeartbeatFile beat = new HeartbeatFile(file);
        assertFalse(beat.readPrevious().crashed());
        assertFalse(beat.readPrevious().existed);
        beat.start(1000);
        beat.beat(2000);
        HeartbeatFile.Previous crashed = new HeartbeatFile(file).readPrevious();
        assertTrue(crashed.crashed());
        assertEquals(2000, crashed.lastBeat);
        beat.markClean(3000);
        HeartbeatFile.Previous clean = new HeartbeatFile(file).readPrevious();
        assertFalse(clean.crashed());
        assertEquals(3000, clean.lastBeat);
    }

    @Test
    void oddOrDamagedFile() throws Exception {
        File file = new File(dir, "lebenszeichen.properties");
        Files.write(file.toPath(), "running=true\nlastBeat=gestern\n".getBytes("ISO-8859-1"));
        HeartbeatFile.Previous odd = new HeartbeatFile(file).readPrevious();
        assertTrue(odd.crashed());
        assertEquals(0, odd.lastBeat);
        Files.write(file.toPath(), "anderes=1\n".getBytes("ISO-8859-1"));
        assertFalse(new HeartbeatFile(file).readPrevious().crashed());
        Files.write(file.toPath(), "running=true\nclean=\\u00zz\n".getBytes("ISO-8859-1"));
        assertFalse(new HeartbeatFile(file).readPrevious().crashed());
    }
}
