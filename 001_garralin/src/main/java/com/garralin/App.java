/*
 * Runs a console demo of the native TileJM bindings. It prints the working directory, runs the
 * native encode self-test, then encrypts a fixed message with a fixed key and decrypts it back.
 * Along the way it prints the lengths, a hex dump and whether the round trip matches. The first
 * touch of TileJM runs its static initializer, which unpacks and loads the native library, so
 * every step here depends on that load succeeding.
 */
package com.garralin;

public class App {
    public static void main(String[] args) {

        System.out.println("Hello World!");
        System.out.println(System.getProperty("user.dir"));

        // 测试编码功能
        System.out.println("\n=== 测试编码功能 ===");
        // This is the first use of TileJM, so its static initializer copies and loads the native
        // library before this native call runs.
        TileJM.testEncode();

        // 测试加密解密功能
        System.out.println("\n=== 测试加密解密功能 ===");
        testEncryptDecrypt();
    }

    /**
     * 测试加密解密功能
     */
    private static void testEncryptDecrypt() {
        // 准备测试数据
        String key = "my_secret_key";
        String originalText = "Hello, This is a test message for encryption!";
        // This encodes with the platform default charset, and new String below decodes with the same
        // default, so the equality check compares like with like.
        byte[] inputData = originalText.getBytes();

        System.out.println("原始数据: " + originalText);
        System.out.println("原始数据长度: " + inputData.length + " bytes");

        // 计算加密后的缓冲区长度
        int encryptedLength = TileJM.calcEncryptedLength(inputData.length);
        System.out.println("预计加密后长度: " + encryptedLength + " bytes");

        // 使用便捷API加密
        System.out.println("\n--- 使用简化API加密 ---");
        byte[] encryptedData = TileJM.tileEncrypt(key, inputData);
        // The demo treats a null result from the native call as failure, so each result is checked
        // before it is used.
        if (encryptedData != null) {
            System.out.println("加密成功!");
            System.out.println("加密数据长度: " + encryptedData.length + " bytes");
            System.out.println("加密数据(Hex): " + bytesToHex(encryptedData));

            // 解密
            System.out.println("\n--- 使用简化API解密 ---");
            byte[] decryptedData = TileJM.tileDecrypt(key, encryptedData);
            if (decryptedData != null) {
                System.out.println("解密成功!");
                System.out.println("解密数据长度: " + decryptedData.length + " bytes");
                String decryptedText = new String(decryptedData);
                System.out.println("解密文本: " + decryptedText);
                System.out.println("数据是否一致: " + originalText.equals(decryptedText));
            } else {
                System.err.println("解密失败!");
            }
        } else {
            System.err.println("加密失败!");
        }
    }

    /**
     * 将字节数组转换为十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // With %x, Formatter treats a negative byte as unsigned, so -1 prints as ff and each
            // byte always gives exactly two lowercase digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
