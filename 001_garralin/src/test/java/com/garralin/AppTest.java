/*
 * Checks that the demo entry point prints a message which still matches after an encrypt and
 * decrypt round trip, that TileJM round-trips bytes, predicts its output length and returns null
 * for a wrong key, and that its native library sits in an owner-only folder. Platform's resource
 * prefix is checked by reloading the class under faked system properties.
 */
package com.garralin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void appRoundTripsItsMessage() {
        // The real stream is kept so the finally block can put it back even if main throws,
        // leaving later tests with normal console output.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Only the ending is compared, after trim drops the trailing newline, so anything main
        // prints earlier does not matter.
        assertTrue(buffer.toString(StandardCharsets.UTF_8).trim().endsWith("数据是否一致: true"));
    }

    @Test
    void tileJMRoundTripsAndRejectsAnotherKey() throws Exception {
        byte[] data = "some bytes".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = TileJM.tileEncrypt("key", data);
        assertEquals(TileJM.calcEncryptedLength(data.length), encrypted.length);
        assertArrayEquals(data, TileJM.tileDecrypt("key", encrypted));
        // A wrong key yields null here rather than an exception.
        assertNull(TileJM.tileDecrypt("other key", encrypted));
        Path folder = Path.of(System.getProperty("java.library.path"));
        assertTrue(Files.isRegularFile(folder.resolve("libtilejm.so")));
        // The folder named by java.library.path must hold the shared library and grant read, write
        // and execute to its owner only.
        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(folder));
    }

    @Test
    void platformPicksTheFolderOrRefusesTheSystem() throws Exception {
        assertEquals("win32-x86-64", prefixOn("Windows 10", "amd64"));
        // An unsupported system makes the static initializer throw, which Class.forName reports as
        // ExceptionInInitializerError.
        assertThrows(ExceptionInInitializerError.class, () -> prefixOn("SunOS", "sparc"));
    }

    /**
     * A loader with a null parent defines Platform afresh, so its static initializer runs again
     * under the faked os.name and os.arch; the real values are restored in finally.
     */
    private static Object prefixOn(String osName, String osArch) throws Exception {
        String name = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        URL classes = Platform.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            return Class.forName(Platform.class.getName(), true, loader).getField("RESOURCE_PREFIX").get(null);
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.arch", arch);
        }
    }
}
