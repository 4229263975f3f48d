/*
 * Exercises the JNA-backed TileJM: round trips, its native library in an owner-only folder named
 * by jna.library.path, argument checks on null and empty input, and failure when the key or
 * ciphertext is wrong. The demo entry point's printed result and the direct-buffer-only pointer
 * conversion are checked as well.
 */
package com.garralin;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.Pointer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import org.junit.jupiter.api.Test;

class AppTest {

    @Test
    void appRoundTripsItsMessage() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString(StandardCharsets.UTF_8).trim().endsWith("数据是否一致: true"));
    }

    @Test
    void tileJMRoundTrips() throws Exception {
        byte[] data = "some bytes".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, TileJM.tileDecrypt("key", TileJM.tileEncrypt("key", data)));
        Path folder = Path.of(System.getProperty("jna.library.path"));
        assertTrue(Files.isRegularFile(folder.resolve("libtilejm.so")));
        assertEquals(PosixFilePermissions.fromString("rwx------"), Files.getPosixFilePermissions(folder));
    }

    @Test
    void tileJMRefusesNullAndPassesEmptyInput() {
        // A null key or null data is refused with IllegalArgumentException, while an empty array
        // encrypts to an empty array.
        assertThrows(IllegalArgumentException.class, () -> TileJM.tileEncrypt(null, new byte[1]));
        assertThrows(IllegalArgumentException.class, () -> TileJM.tileDecrypt("key", null));
        assertEquals(0, TileJM.tileEncrypt("key", new byte[0]).length);
    }

    @Test
    void tileJMFailsOnAnotherKeyOrAnAlteredByte() {
        byte[] encrypted = TileJM.tileEncrypt("key", new byte[] {1, 2, 3});
        // Here a wrong key throws instead of returning null.
        assertThrows(RuntimeException.class, () -> TileJM.tileDecrypt("other key", encrypted));
        // Flipping the low bit of the last byte must also make decryption fail, so any change to
        // the ciphertext is detected.
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> TileJM.tileDecrypt("key", encrypted));
    }

    @Test
    void bufferToPointerReadsADirectBufferOnly() {
        // After put the position is 3, yet the pointer still reads the three bytes from the start
        // of the buffer.
        ByteBuffer direct = ByteBuffer.allocateDirect(3).put(new byte[] {7, 8, 9});
        Pointer pointer = TileJM.bufferToPointer(direct);
        assertArrayEquals(new byte[] {7, 8, 9}, pointer.getByteArray(0, 3));
        // A heap buffer made by allocate is rejected.
        assertThrows(IllegalArgumentException.class, () -> TileJM.bufferToPointer(ByteBuffer.allocate(3)));
    }
}
