package com.garralin;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface TileJMLib extends Library {

    // 加载名为 "tilejm" 的库实现
    TileJMLib INSTANCE = Native.loadLibrary("tilejm", TileJMLib.class);

    /**
     * 加密方法
     *
     * @param key            加密秘钥
     * @param indata         加密原始数据
     * @param dataLen        加密原始数据长度
     * @param res            加密结果
     * @param res_length_ptr 加密后数据长度
     * @return 加密结果 status code，小于0 表示异常
     */
    int tile_encrypt(String key, Pointer indata, int dataLen, Pointer res, IntByReference res_length_ptr);

    /**
     * 解密方法
     *
     * @param key            加密秘钥
     * @param indata         解密原始数据
     * @param dataLen        解密原始数据长度
     * @param res            解密结果
     * @param res_length_ptr 解密后数据长度
     * @return 解密结果 status code，小于0 表示异常
     */
    int tile_decrypt(String key, Pointer indata, int dataLen, Pointer res, IntByReference res_length_ptr);

    /**
     * 计算加密后长度
     *
     * @param indataLen 加密原始数据长度
     * @return 加密后数据长度
     */
    int calc_encrypted_length(int indataLen);

    /**
     * 测试编码
     */
    void testEncode();
}
