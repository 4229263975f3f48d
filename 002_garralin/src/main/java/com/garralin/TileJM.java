/*
 * Java wrapper around the native tilejm library, reached through the JNA interface TileJMLib.
 * Before that interface loads, initLibraries extracts this platform's shared libraries from the
 * classpath into a new directory and points the Java and JNA library path properties at it; the
 * static block runs it on first use of the class, and the initialized flag makes later calls
 * return early. The encrypt and decrypt wrappers copy the Java array into native memory, let the
 * native call fill an output buffer and report its length, copy that many bytes back and zero both
 * buffers. Native status codes below zero become runtime exceptions.
 */
package com.garralin;

import com.sun.jna.Memory;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class TileJM {
    private static final String JAVA_LIBRARY_PATH = "java.library.path";
    private static final String JNA_LIBRARY_PATH = "jna.library.path";
    // Flag marking whether the native libraries have been initialized
    private static boolean initialized = false;

    static {
        // Runs before any static method of this class, so TileJMLib, whose INSTANCE is built on
        // first access, is only loaded after extraction; errors here are printed, not thrown.
        try {
            initLibraries();  // Calling the initialization method in a static code block
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加密方法
     *
     * @param key   加密密钥
     * @param input 输入数据
     * @return 加密后的字节数组，失败时抛出异常
     */
    public static byte[] tileEncrypt(String key, byte[] input) {
        if (key == null || input == null) {
            throw new IllegalArgumentException("Parameters cannot be null");
        }
        int inputLength = input.length;
        if (inputLength == 0) {
            // Empty input skips the native call and yields an empty array rather than an error.
            return new byte[0];
        }
        // 计算最大可能的输出长度
        int maxOutputLength = calcEncryptedLength(inputLength);

        // 分配原生内存
        Memory inputMemory = new Memory(inputLength);
        Memory outputMemory = null;

        try {
            // 将输入数据复制到原生内存
            inputMemory.write(0, input, 0, inputLength);

            // 分配输出内存
            outputMemory = new Memory(maxOutputLength);
            // The reference goes in holding the buffer capacity and comes back holding the number
            // of bytes the native side wrote.
            IntByReference outputLengthRef = new IntByReference(maxOutputLength);

            // 调用原生加密方法
            int result = TileJMLib.INSTANCE.tile_encrypt(key, inputMemory, inputLength, outputMemory, outputLengthRef);
            if (result < 0) {
                throw new RuntimeException("加密出错，退出码为：" + result);
            }
            // 获取实际输出长度
            int actualLength = outputLengthRef.getValue();

            // 从原生内存读取结果
            byte[] encryptedData = new byte[actualLength];
            outputMemory.read(0, encryptedData, 0, actualLength);

            return encryptedData;
        } finally {
            // 清理原生内存
            if (inputMemory != null) {
                // clear zeroes the native bytes so neither the input nor the result stays in
                // off-heap memory; this also runs when the native call fails.
                inputMemory.clear();
            }
            if (outputMemory != null) {
                outputMemory.clear();
            }
        }
    }

    /**
     * 解密方法
     *
     * @param key   解密密钥
     * @param input 加密的数据
     * @return 解密后的字节数组，失败时抛出异常
     */
    public static byte[] tileDecrypt(String key, byte[] input) {
        if (key == null || input == null) {
            throw new IllegalArgumentException("Parameters cannot be null");
        }

        int inputLength = input.length;
        if (inputLength == 0) {
            return new byte[0];
        }

        // 解密后数据长度通常会比加密后小
        int maxOutputLength = inputLength - 16;

        // 分配原生内存
        Memory inputMemory = new Memory(inputLength);
        Memory outputMemory = null;

        try {
            // 将输入数据复制到原生内存
            inputMemory.write(0, input, 0, inputLength);

            // 分配输出内存
            outputMemory = new Memory(maxOutputLength);
            IntByReference outputLengthRef = new IntByReference(maxOutputLength);

            // 调用原生解密方法
            int result = TileJMLib.INSTANCE.tile_decrypt(key, inputMemory, inputLength, outputMemory, outputLengthRef);
            if (result < 0) {
                throw new RuntimeException("解密出错，退出码为：" + result);
            }
            // 获取实际输出长度
            int actualLength = outputLengthRef.getValue();

            // 从原生内存读取结果
            byte[] decryptedData = new byte[actualLength];
            outputMemory.read(0, decryptedData, 0, actualLength);

            return decryptedData;
        } finally {
            // 清理原生内存
            if (inputMemory != null) {
                inputMemory.clear();
            }
            if (outputMemory != null) {
                outputMemory.clear();
            }
        }
    }

    /**
     * 计算加密后长度
     *
     * @param plaintextLen 明文长度
     * @return 加密后的长度
     */
    public static int calcEncryptedLength(int plaintextLen) {
        // Delegates straight to native code; touching TileJMLib here loads the library that the
        // static block of this class has already extracted.
        return TileJMLib.INSTANCE.calc_encrypted_length(plaintextLen);
    }

    /**
     * 测试编码
     */
    public static void testEncode() {
        TileJMLib.INSTANCE.testEncode();
    }

    // Thread-safe initialization method
    public static void initLibraries() throws Exception {
        // Double-checked lock: First judgement
        if (initialized) {
            return;
        }
        // Synchronization code block (class-level lock)
        synchronized (TileJM.class) {
            // Second judgement inside the lock
            if (initialized) {
                return;
            }

            String osName = System.getProperty("os.name");
            // JNA's resource prefix names the OS and CPU pair, such as linux-x86-64, and picks the
            // classpath folder, here /sharedlibraries/linux-x86-64/.
            String osArch = Platform.RESOURCE_PREFIX;
            System.out.println("OS : " + osName);
            System.out.println("Architecture : " + osArch);

            // Resource path of the native libraries for this platform
            String resourcesFilesPath = "/sharedlibraries/" + osArch + "/";
            File tmpFile = new File(System.getProperty("java.io.tmpdir"));
            // Falls back to the working directory when the temp directory path does not exist.
            if (!tmpFile.exists() && !tmpFile.isDirectory()) {
                tmpFile = new File(System.getProperty("user.dir"));
            }

            // A new folder on each start, which only this user can enter, so no other user can
            // place or swap the library that is loaded from it
            File outputDir = Files.createTempDirectory(tmpFile.toPath(), "tilejmsharedlibs").toFile();
            // Judging docker environment
            if (Platform.isLinux()) {
                // On Linux with TILE_DOCKER set to exactly true, the libraries go to /lib64
                // instead and the temp directory just created is not used.
                String isDocker = System.getenv("TILE_DOCKER");
                if ("true".equals(isDocker)) {
                    outputDir = new File("/lib64");
                }
            }
            // Needed only for the /lib64 case; the temp directory already exists.
            outputDir.mkdirs();
            String outputDirAbsolutePath = outputDir.getAbsolutePath();

            // Copy the native libraries to the output directory
            copyFiles(resourcesFilesPath, outputDirAbsolutePath);

            // Set the JNA Library Path for JNA
            addJavaLibraryPath(outputDirAbsolutePath);
            System.out.println("已初始化tilejm Native模块，java-lib路径：" + System.getProperty(JAVA_LIBRARY_PATH));
            // Set last, so any exception above leaves the flag false and the next call retries the
            // whole setup.
            initialized = true;
        }
    }

    /**
     * Copies the native libraries for one platform folder out of the classpath, from either an
     * unpacked resource directory or a jar; a missing folder makes it a no-op, and any I/O failure
     * is rethrown unchecked.
     */
    private static void copyFiles(String resourcesFilesPath, String outputDirAbsolutePath) {
        try {
            URL url = TileJM.class.getResource(resourcesFilesPath);
            if (url != null) {
                if ("file".equals(url.getProtocol())) {
                    // From a plain directory only files ending in .dll or .so are copied, while
                    // the jar branch below takes every file under the folder.
                    File resourceDir = new File(url.getPath());
                    String[] files = resourceDir.list();
                    if (files != null) {
                        for (String file : files) {
                            if (file.endsWith(".dll") || file.endsWith(".so")) {
                                InputStream in = TileJM.class.getResourceAsStream(resourcesFilesPath + file);
                                File outFile = new File(outputDirAbsolutePath, file);
                                copyFileData(in, outFile);
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jarFile = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jarFile.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        // Jar entry names carry no leading slash, so the prefix is compared
                        // without it; for prefix /sharedlibraries/linux-x86-64/ of length 30,
                        // substring(29) turns sharedlibraries/linux-x86-64/libtilejm.so into
                        // libtilejm.so, and deeper entries keep their subfolder.
                        if (name.startsWith(resourcesFilesPath.substring(1)) && !entry.isDirectory()) {
                            System.out.println("" + name);
                            String fileName = name.substring(resourcesFilesPath.length() - 1);
                            InputStream in = jarFile.getInputStream(entry);
                            File outFile = new File(outputDirAbsolutePath, fileName);
                            copyFileData(in, outFile);

                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to copy native libraries", e);
        }
    }

    /**
     * Streams in into outFile in 1 KB chunks, creating parent folders when needed and overwriting
     * any existing content, then closes both streams.
     */
    private static void copyFileData(InputStream in, File outFile) throws IOException {
        if (!outFile.exists()) {
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
        }

        OutputStream os = new FileOutputStream(outFile);
        byte[] buffer = new byte[1024];

        int len;
        while ((len = in.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }

        in.close();
        os.close();
    }

    /**
     * Replaces rather than appends to both properties, so afterwards they name only the extraction
     * folder; JNA consults jna.library.path when TileJMLib loads.
     */
    private static void addJavaLibraryPath(String libDir) {
        try {
            System.setProperty(JAVA_LIBRARY_PATH, libDir);
            System.setProperty(JNA_LIBRARY_PATH, libDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 辅助方法：将 ByteBuffer 转换为 JNA Pointer
    public static Pointer bufferToPointer(ByteBuffer directBuffer) {
        // Reads the private address field of a direct buffer by reflection, looking in
        // java.nio.Buffer first and in the buffer's own class second, and wraps that raw native
        // address in a JNA Pointer without copying the data; a heap buffer has no native address
        // and is rejected here.
        if (!directBuffer.isDirect()) {
            throw new IllegalArgumentException("ByteBuffer must be direct (allocated with allocateDirect)");
        }

        try {
            // 获取 ByteBuffer 的内部 address 字段
            Field addressField = null;
            try {
                // 尝试从 Buffer 类获取 address 字段
                Class<?> bufferClass = Class.forName("java.nio.Buffer");
                addressField = bufferClass.getDeclaredField("address");
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // 如果失败，尝试从具体的 ByteBuffer 实现类获取
                addressField = directBuffer.getClass().getDeclaredField("address");
            }

            // If the runtime refuses access to the field, that error, like any other reflection
            // failure, is wrapped in the RuntimeException below.
            addressField.setAccessible(true);
            long address = (Long) addressField.get(directBuffer);

            // 创建 JNA Pointer
            return new Pointer(address);

        } catch (Exception e) {
            throw new RuntimeException("Failed to get buffer address", e);
        }
    }

}
