/*
 * Unpacks the platform's native libraries from the classpath into a directory and loads the JNI
 * library, so the four native methods can be called. The static block runs initLibraries once when
 * the class loads. That method builds a resource folder from Platform.RESOURCE_PREFIX and makes a
 * fresh temp directory, or uses /lib64 on Linux when TILE_DOCKER is "true". It then copies the
 * matching resources there, points java.library.path at that directory and loads tilejm.dll or
 * libtilejm.so by absolute path. The native methods work only after that load succeeds.
 */
package com.garralin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class TileJM {

    private static final String JNI_LIBFILE_WINDOWS = "tilejm.dll";
    private static final String JNI_LIBFILE_LINUX = "libtilejm.so";
    /**
     * Set to true only after copying and loading finish, so a failed attempt leaves it false and a
     * later call to initLibraries tries again.
     */
    private static boolean initialized = false;

    /**
     * 加密数据
     * 
     * @param key 加密密钥
     * @param data 输入数据
     * @return 加密后的数据
     */
    public static native byte[] tileEncrypt(String key, byte[] data);
    
    /**
     * 解密数据
     * 
     * @param key 解密密钥
     * @param data 加密数据
     * @return 解密后的数据
     */
    public static native byte[] tileDecrypt(String key, byte[] data);
    

    public static native int calcEncryptedLength(int rawLength);

    public static native void testEncode();



    static {
        // Exceptions are printed and swallowed, so the class still initializes, but the native
        // methods stay unlinked and fail when called.
        try {
            initLibraries();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initLibraries() throws Exception {
        if (initialized) {
            return;
        }

        synchronized (TileJM.class) {
            if (initialized) {
                return;
            }

            String osName = System.getProperty("os.name");
            String osArch = Platform.RESOURCE_PREFIX;
            System.out.println("OS : " + osName);
            System.out.println("Architecture : " + osArch);

            // For prefix linux-x86-64 this gives /sharedlibraries/linux-x86-64/. copyFiles relies
            // on both slashes: it drops the first to match jar entry names and uses the length to
            // cut out file names.
            String resourcesFilesPath = "/sharedlibraries/" + osArch + "/";
            File tmpFile = new File(System.getProperty("java.io.tmpdir"));
            // A missing path also fails isDirectory, so the working directory is used whenever the
            // temp path does not exist.
            if (!tmpFile.exists() && !tmpFile.isDirectory()) {
                tmpFile = new File(System.getProperty("user.dir"));
            }

            // A new folder on each start, which only this user can enter, so no other user can
            // place or swap the library that is loaded from it.
            File outputDir = Files.createTempDirectory(tmpFile.toPath(), "tilejmprolibs").toFile();

            // 检测docker环境
            if (Platform.isLinux()) {
                String isDocker = System.getenv("TILE_DOCKER");
                // Only the exact value "true" switches the target, and the temp directory just
                // created is then left unused.
                if ("true".equals(isDocker)) {
                    outputDir = new  File("/lib64");
                }
            }

            // This matters for the /lib64 case, since the temp directory already exists.
            outputDir.mkdirs();
            String outputDirAbsolutePath = outputDir.getAbsolutePath();

            // Copying must come first, because the load in addJavaLibraryPath needs the library
            // file already on disk.
            copyFiles(resourcesFilesPath, outputDirAbsolutePath);
            addJavaLibraryPath(outputDirAbsolutePath);

            System.out.println("已初始化tilejm-pro Native模块，java-lib路径：" + System.getProperty("java.library.path"));
            initialized = true;
        }
    }

    private static void copyFiles(String resourcesFilesPath, String outputDirAbsolutePath) {
        try {
            URL url = TileJM.class.getResource(resourcesFilesPath);
            String[] files = null;
            if (url != null) {
                if ("file".equals(url.getProtocol())) {
                    // From a plain classes directory, only files ending in .dll or .so are copied;
                    // anything else in the folder is skipped.
                    files = new File(url.getPath()).list();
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
                    // From a jar, every entry in the whole jar is scanned, and each non-directory
                    // entry under the folder is copied, whatever its extension.
                    JarURLConnection jarUrlConn = (JarURLConnection) url.openConnection();
                    JarFile jarFile = jarUrlConn.getJarFile();
                    Enumeration<JarEntry> entries = jarFile.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        String name = entry.getName();
                        // Jar entry names have no leading slash, so the prefix becomes for example
                        // sharedlibraries/linux-x86-64/.
                        if (name.startsWith(resourcesFilesPath.substring(1)) && !entry.isDirectory()) {
                            System.out.println("" + name);
                            // Drops length minus one characters, so
                            // sharedlibraries/linux-x86-64/libtilejm.so becomes libtilejm.so; an
                            // entry in a subfolder keeps its subpath.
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

    private static void copyFileData(InputStream in, File outFile) throws IOException {
        if (!outFile.exists()) {
            // Creates parent folders for nested names. An existing file is not removed but is
            // overwritten by the stream below.
            outFile.getParentFile().mkdirs();
            outFile.createNewFile();
        }

        OutputStream os = new FileOutputStream(outFile);
        byte[] buffer = new byte[1024];
        int len;
        // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
        while ((len = in.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        in.close();
        os.close();
    }

    private static void addJavaLibraryPath(String libDir) {
        try {
            // The load below uses an absolute path and does not look this property up;
            // initLibraries prints this value afterwards.
            System.setProperty("java.library.path", libDir);
            String libFilePath = libDir + File.separator 
                + (Platform.isLinux() ? JNI_LIBFILE_LINUX : JNI_LIBFILE_WINDOWS);
            System.load(libFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
