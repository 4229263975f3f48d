/*
 * Console demo that first unpacks and registers the native library through TileJM, then runs the
 * native encoding self-test and an encrypt-then-decrypt round trip with a fixed key and message,
 * printing each stage. A failure during initialization prints the stack trace and ends main early,
 * so nothing else touches the native interface after a failed setup.
 */
package com.garralin;

public class App {
    public static void main(String[] args) {
        System.out.println("Hello World!");
        System.out.println(System.getProperty("user.dir"));

        try {
            // Loading TileJM already runs initLibraries in its static block, so this call normally
            // returns at once on the initialized flag; if the static block failed, the flag is
            // still false and this call tries again, letting its exception reach the catch below.
            TileJM.initLibraries();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // 测试编码功能
        System.out.println("\n=== 测试编码功能 ===");
        TileJM.testEncode();

        // 测试加密解密功能
        System.out.println("\n=== 测试加密解密功能 ===");
        testEncryptDecrypt();
    }

    private static void testEncryptDecrypt() {
        // 测试密钥
        String key = "my_secret_key";
        // 测试数据
        String originalText = "Hello, This is a test message for encryption!";
        // getBytes here and new String later both use the platform default charset, so the final
        // comparison matches when that charset can encode the message.
        byte[] inputData = originalText.getBytes();

        System.out.println("原始数据: " + originalText);
        System.out.println("原始数据长度: " + inputData.length + " bytes");

        // 计算加密后的长度
        int encryptedLength = TileJM.calcEncryptedLength(inputData.length);
        System.out.println("预计加密后长度: " + encryptedLength + " bytes");


        System.out.println("\n--- 使用简化API加密 ---");
        byte[] encryptedData = TileJM.tileEncrypt(key, inputData);
        if (encryptedData != null) {
            System.out.println("加密成功!");
            System.out.println("加密数据长度: " + encryptedData.length + " bytes");
            System.out.println("加密数据(Hex): " + bytesToHex(encryptedData));

            // 使用简化API解密
            System.out.println("\n--- 使用简化API解密 ---");
            byte[] decryptedData = TileJM.tileDecrypt(key, encryptedData);
            if (decryptedData != null) {
                System.out.println("解密成功!");
                System.out.println("解密数据长度: " + decryptedData.length + " bytes");
                String decryptedText = new String(decryptedData);
                System.out.println("解密文本: " + decryptedText);

                // 验证加密解密是否正确
                System.out.println("数据是否一致: " + originalText.equals(decryptedText));
            } else {
                System.err.println("解密失败!");
            }
        } else {
            System.err.println("加密失败!");
        }
    }

    /**
     * 字节数组转十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints it as unsigned two-digit hex, so (byte) -85 becomes "ab" and 5
            // becomes "05".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
