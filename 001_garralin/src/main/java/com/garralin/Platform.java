/*
 * Chooses, once when the class loads, the native resource folder name from the os.name and os.arch
 * properties. Supported pairs are Linux on aarch64, arm64, amd64 or x86_64, and Windows on amd64
 * or x86_64. Any other pair throws from the static block, so the class fails to initialize.
 */
package com.garralin;

public class Platform {
    public static String RESOURCE_PREFIX;

    static {
        // Lowercasing makes the checks case-insensitive, so for example "Windows 10" matches
        // "windows".
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();

        // 根据操作系统和架构选择资源前缀
        if (osName.contains("linux")) {
            if (osArch.contains("aarch64") || osArch.contains("arm64")) {
                RESOURCE_PREFIX = "linux-aarch64";
            } else if (osArch.contains("amd64") || osArch.contains("x86_64")) {
                RESOURCE_PREFIX = "linux-x86-64";
            } else {
                throw new UnsupportedOperationException("Unsupported Linux architecture: " + osArch);
            }
        } else if (osName.contains("windows")) {
            if (osArch.contains("amd64") || osArch.contains("x86_64")) {
                RESOURCE_PREFIX = "win32-x86-64";
            } else {
                throw new UnsupportedOperationException("Unsupported Windows architecture: " + osArch);
            }
        } else {
            throw new UnsupportedOperationException("Unsupported operating system: " + osName);
        }
    }

    public static boolean isLinux() {
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }
}
