/*
 * Stand-in for the native tilejm library, which is not part of this repository.
 * It exports what the two programs call: the C functions that 002_garralin reaches through JNA,
 * and the JNI methods of 001_garralin's com.garralin.TileJM, which wrap them.
 * Encryption is AES-256-GCM through OpenSSL's libcrypto; the key is the SHA-256 of the key string.
 * Encrypted data is nonce (12 bytes) + ciphertext + tag (16 bytes).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define NONCE_LEN 12
#define TAG_LEN 16

/* Runs AES-256-GCM over n bytes: enc writes the tag, decrypt checks it. Returns 0, or -2 on failure. */
static int gcm(int enc, const char *key, const unsigned char *nonce, const unsigned char *in, int n,
               unsigned char *out, unsigned char *tag) {
    unsigned char k[32];
    int len = 0, ok;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    ok = ctx && EVP_Digest(key, strlen(key), k, NULL, EVP_sha256(), NULL)
         && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, k, nonce, enc)
         && EVP_CipherUpdate(ctx, out, &len, in, n)
         && (enc || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag))
         && EVP_CipherFinal_ex(ctx, out + len, &len) > 0
         && (!enc || EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag));
    EVP_CIPHER_CTX_free(ctx);
    return ok ? 0 : -2;
}

int calc_encrypted_length(int indataLen) {
    return indataLen + NONCE_LEN + TAG_LEN;
}

/* *res_length_ptr comes in as the room in res and goes out as the bytes written; below 0 is an error. */
int tile_encrypt(const char *key, const unsigned char *indata, int dataLen, unsigned char *res, int *res_length_ptr) {
    int n = calc_encrypted_length(dataLen);
    if (!key || dataLen < 0 || *res_length_ptr < n) return -1;
    if (RAND_bytes(res, NONCE_LEN) != 1
        || gcm(1, key, res, indata, dataLen, res + NONCE_LEN, res + NONCE_LEN + dataLen) < 0) return -2;
    *res_length_ptr = n;
    return 0;
}

int tile_decrypt(const char *key, const unsigned char *indata, int dataLen, unsigned char *res, int *res_length_ptr) {
    int n = dataLen - NONCE_LEN - TAG_LEN;
    if (!key || n < 0 || *res_length_ptr < n) return -1;
    if (gcm(0, key, indata, indata + NONCE_LEN, n, res, (unsigned char *)indata + NONCE_LEN + n) < 0) return -2;
    *res_length_ptr = n;
    return 0;
}

/* 测试编码: prints a UTF-8 sample, its byte length and its bytes in hex. */
void testEncode(void) {
    const char *text = "tilejm 测试编码 UTF-8";
    size_t i, n = strlen(text);
    printf("testEncode: %s\n", text);
    printf("UTF-8 length: %zu bytes\n", n);
    printf("UTF-8 hex: ");
    for (i = 0; i < n; i++) printf("%02x", (unsigned char)text[i]);
    printf("\n");
    fflush(stdout);
}

/* JNI: encrypts or decrypts data into a new byte[], or returns NULL on any failure. */
static jbyteArray jni_crypt(JNIEnv *env, jstring key, jbyteArray data, int enc) {
    const char *k;
    jbyte *in;
    jbyteArray res = NULL;
    int n, len;
    unsigned char *out;
    if (!key || !data) return NULL;
    n = (*env)->GetArrayLength(env, data);
    len = enc ? calc_encrypted_length(n) : n;
    k = (*env)->GetStringUTFChars(env, key, NULL);
    in = (*env)->GetByteArrayElements(env, data, NULL);
    out = malloc(len + 1);
    if (k && in && out && (enc ? tile_encrypt : tile_decrypt)(k, (unsigned char *)in, n, out, &len) == 0
        && (res = (*env)->NewByteArray(env, len)))
        (*env)->SetByteArrayRegion(env, res, 0, len, (jbyte *)out);
    free(out);
    if (in) (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    if (k) (*env)->ReleaseStringUTFChars(env, key, k);
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_com_garralin_TileJM_tileEncrypt(JNIEnv *env, jclass cls, jstring key, jbyteArray data) {
    return jni_crypt(env, key, data, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_garralin_TileJM_tileDecrypt(JNIEnv *env, jclass cls, jstring key, jbyteArray data) {
    return jni_crypt(env, key, data, 0);
}

JNIEXPORT jint JNICALL Java_com_garralin_TileJM_calcEncryptedLength(JNIEnv *env, jclass cls, jint rawLength) {
    return calc_encrypted_length(rawLength);
}

JNIEXPORT void JNICALL Java_com_garralin_TileJM_testEncode(JNIEnv *env, jclass cls) {
    testEncode();
}
