/*
 * Builds a TLS SSLContext whose trust decisions come from a keystore bundled as a class-path
 * resource, unlocked with a password that the nested helpers compute at run time. getSSLContext
 * loads the keystore and wraps the default trust manager. The wrapper logs server-certificate
 * failures caused by a not-yet-valid or expired certificate, then rethrows the original exception.
 * getSocketFactory takes its factory from a freshly built context. RC4Util turns a Base64 string
 * into the password with a byte-stream cipher whose key TEAUtil first recovers from a fixed byte
 * array, and security or I/O failures are logged rather than thrown.
 */
package com.jaltatia.eap.cloudsdk;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * auto detect certificate hasn't been valid or expired error, and then log it
 */
public class CustomSSLContext {
	private static final Logger logger = LoggerFactory.getLogger(CustomSSLContext.class);
	private static final String KEY_STORE_PASS = "XKAhGYn4";
	/**
	 * Class-path resource name of the keystore; if it is absent, getResourceAsStream yields null,
	 * which KeyStore.load treats as a request for an empty keystore.
	 */
	private static final String TP_KEY_STORE = "tpKeyStore";

	/**
	 * over ride checkServerTrusted to check certificate date, and log date error
	 */
	public static SSLSocketFactory getSocketFactory() {
		// Builds a whole new context per call; if getSSLContext returned null after a failure,
		// this dereference throws NullPointerException.
		return getSSLContext().getSocketFactory();
	}
	
    /**
    * Secure cipher list
    */
    private static String[] secureCiphers = new String[]{
            "ECDHE-ECDSA-AES128-GCM-SHA256",
            "ECDHE-ECDSA-AES256-GCM-SHA384",
            "ECDHE-RSA-AES128-GCM-SHA256",
            "ECDHE-RSA-AES256-GCM-SHA384"
    };
    
	/**
	 * Nothing is cached, so every call reloads the keystore, recomputes the password and builds
	 * new trust managers.
	 */
	public static SSLContext getSSLContext() {
		SSLContext ctx = null;

		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			// A wrong password makes load throw IOException, which the catch below logs.
			keyStore.load(CustomSSLContext.class.getClassLoader().getResourceAsStream(TP_KEY_STORE), RC4Util
					.encStr(KEY_STORE_PASS).toCharArray());

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);

			final TrustManager[] trustManagers = tmf.getTrustManagers();

			// Only the first trust manager is kept, and it is assumed to be an X509TrustManager; a
			// different type would throw ClassCastException, which is not caught here.
			final X509TrustManager origTrustmanager = (X509TrustManager) trustManagers[0];

			// Every check is delegated to origTrustmanager, so trust outcomes are unchanged; only
			// the server check adds logging.
			TrustManager[] wrappedTrustManagers = new TrustManager[] { new X509TrustManager() {
				@Override
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return origTrustmanager.getAcceptedIssuers();
				}

				@Override
				public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType)
						throws CertificateException {
					origTrustmanager.checkClientTrusted(certs, authType);
				}

				@Override
				public void checkServerTrusted(final java.security.cert.X509Certificate[] certs,
						final String authType) throws CertificateException {
					try {
						origTrustmanager.checkServerTrusted(certs, authType);
					} catch (CertificateException e) {
						// A date failure is recognised only two levels down: a
						// CertificateException caused by a CertPathValidatorException caused by
						// the expired or not-yet-valid exception; any other chain is rethrown
						// without a log line.
						Throwable cause = e.getCause();
						if ((cause != null) && (cause instanceof CertPathValidatorException)) {
							cause = cause.getCause();
							if ((cause != null)
									&& ((cause instanceof CertificateNotYetValidException) || (cause instanceof CertificateExpiredException))) {
								logger.warn("Certificate date is not valid:{}.", cause.toString());
							}
						}
						// Rethrowing keeps the handshake failing; without it the certificate would
						// be accepted despite the failed check.
						throw e;
					}
				}
			} };

			// build ssl engin
			ctx = SSLContext.getInstance("TLS");
			// getProtocol reports the name requested from getInstance, "TLS" here, not a
			// negotiated version.
			logger.debug("Enabled Protocols: {}", ctx.getProtocol());
			
			SSLParameters params = new SSLParameters();
	        params.setCipherSuites(secureCiphers);
	        params.setProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
			
			// Only the wrapped trust manager is supplied; the null key managers and random source
			// fall back to provider defaults.
			ctx.init(null, wrappedTrustManagers, null);
			ctx.getDefaultSSLParameters().setCipherSuites(params.getCipherSuites());
			logger.debug("ssl secure ciphers {}", Arrays.toString(ctx.getDefaultSSLParameters().getCipherSuites()));

		} catch (GeneralSecurityException e) {
			logger.error(e.toString(), e);
		} catch (IOException e) {
			logger.error(e.toString(), e);
		}

		// ctx is null if the failure happened before SSLContext.getInstance, and a created but
		// uninitialised context if ctx.init itself failed.
		return ctx;
	}

	
	/**
	 * Produces a string by XOR-ing Base64-decoded bytes with an RC4-style keystream; the same
	 * crypt call both encrypts and decrypts because XOR with one keystream undoes itself.
	 */
	private static class RC4Util {
		private RC4Util() {
			
		}

		private static final byte[] ENCRYPTED_ENCRYPT_KEY = new byte[] { -98, -76, -47, 76, -22, -94, 57, -89 };

		private static String encStr(String base64) {
			// The decrypted bytes become a String in the platform default charset.
			return new String(crypt(Base64.getDecoder().decode(base64), TEAUtil.decrypt(ENCRYPTED_ENCRYPT_KEY)));
		}

		private static byte[] crypt(byte[] data, byte[] key) {
			// initKey builds a fresh 256-entry permutation on each call and doCrypt mutates it, so
			// no keystream state carries over between calls.
			int[] iS = initKey(key);
			return doCrypt(data, iS);
		}

		private static byte[] doCrypt(byte[] data, int[] iS) {

			// 声明两个计数器
			int i = 0;
			int j = 0;
			int t = 0;
			byte[] cryptedData = new byte[data.length];
			// 进行循环运算，根据密钥生成密钥流并执行加解密运算

			for (int k = 0; k < data.length; k++) {
				// Each step advances i, moves j by the entry at i, swaps the two entries and uses
				// the entry at their summed index as the keystream byte; & 255 keeps every index
				// within 0..255.
				i = (i + 1) & 255;
				j = (j + iS[i]) & 255;
				int temp = iS[i];
				iS[i] = iS[j];
				iS[j] = temp;
				// 提取密钥流
				t = (iS[i] + iS[j]) & 255;
				cryptedData[k] = (byte) (data[k] ^ iS[t]);
			}
			return cryptedData;
		}

		private static int[] initKey(byte[] keyByte) {
			int[] iS = new int[256];
			byte[] iK = new byte[256];
			// 用密码循环填充iK
			for (int i = 0; i < 256; i++) {
				iS[i] = i;
				// A key shorter than 256 bytes repeats, e.g. an 8-byte key fills iK with its bytes
				// 0..7 thirty-two times; an empty key would throw ArithmeticException on the
				// modulo.
				iK[i] = keyByte[i % keyByte.length];
			}
			// 初始化iS
			int j = 0;
			for (int i = 0; i < 256; i++) {
				// iK holds signed bytes, so key bytes above 127 add negative values; the mask
				// still wraps j into range, e.g. 10 + 3 + (-11) gives 2.
				j = (j + iS[i] + iK[i]) & 255;
				// 交换iS[i]和iS[j]
				int temp = iS[i];
				iS[i] = iS[j];
				iS[j] = temp;
			}
			return iS;
		}
	}

	/**
	 * Decrypts 8-byte blocks with TEA rounds keyed by KEY, then drops a leading pad whose length
	 * is stored in the first decrypted byte.
	 */
	private static class TEAUtil {

		private TEAUtil() {
		}

		private static final int[] KEY = { 0, 0, 0, 0 };
		private static final int DELTA = 0x9e3779b9;
		private static final int ENCRYPT_ROUNDS = 64;

		private static byte[] decrypt(byte[] encryptContent) {
			byte[] decryptStr = null;

			byte[] tempDecrypt = new byte[encryptContent.length];

			// Each pass decrypts the 8 bytes at offset and copies them back into the same position
			// of tempDecrypt.
			for (int offset = 0; offset < encryptContent.length; offset += 8) {
				decryptStr = decrypt(encryptContent, offset, KEY, ENCRYPT_ROUNDS);
				System.arraycopy(decryptStr, 0, tempDecrypt, offset, 8);
			}
			// The first decrypted byte says how many leading bytes to drop, e.g. an 8-byte result
			// starting with 2 returns its last 6 bytes.
			int n = tempDecrypt[0];
			return Arrays.copyOfRange(tempDecrypt, n, decryptStr.length);
		}

		private static byte[] decrypt(byte[] encryptContent, int offset, int[] key, int times) {
			int[] tempInt = byteToInt(encryptContent, offset);
			int y = tempInt[0];
			int z = tempInt[1];
			int sum = 0;
			int delta = DELTA;
			int a = key[0], b = key[1], c = key[2], d = key[3];
			int n = times;

			// The start sum is delta times the round count so that subtracting delta once per
			// round ends at zero; 0xc6ef3720 and 0xE3779B90 are the 32- and 16-round products, and
			// any other count relies on int overflow wrapping.
			if (times == 32) {
				sum = 0xc6ef3720;
			} else if (times == 16) {
				sum = 0xE3779B90;
			} else {
				sum = delta * times;
			}

			while (n-- > 0) {
				// Each round undoes an encryption round, updating z before y, the reverse of the
				// order in which encryption updates them.
				z -= ((y << 4) + c) ^ (y + sum) ^ ((y >> 5) + d);
				y -= ((z << 4) + a) ^ (z + sum) ^ ((z >> 5) + b);
				sum -= delta;
			}

			tempInt[0] = y;
			tempInt[1] = z;

			return intToByte(tempInt, 0);
		}

		private static int[] byteToInt(byte[] content, int offset) {
			int[] result = new int[content.length >> 2];
			for (int i = 0, j = offset; j < content.length; i++, j += 4) {
				// Packs four bytes big-endian; transform keeps the lower three bytes from
				// sign-extending over higher bits, and the top byte needs no mask because shifting
				// by 24 discards its extension.
				result[i] = transform(content[j + 3]) | transform(content[j + 2]) << 8
						| transform(content[j + 1]) << 16 | (int) content[j] << 24;
			}
			return result;
		}

		private static byte[] intToByte(int[] content, int offset) {
			byte[] result = new byte[content.length << 2];
			for (int i = 0, j = offset; j < result.length; i++, j += 4) {
				// Inverse of byteToInt: writes each int big-endian, highest byte first.
				result[j + 3] = (byte) (content[i] & 0xFF);
				result[j + 2] = (byte) ((content[i] >> 8) & 0xFF);
				result[j + 1] = (byte) ((content[i] >> 16) & 0xFF);
				result[j] = (byte) ((content[i] >> 24) & 0xFF);
			}
			return result;
		}

		private static int transform(byte temp) {
			// Turns a signed byte into 0..255, e.g. -1 becomes 255.
			int tempInt = temp;
			if (tempInt < 0) {
				tempInt = tempInt + 256;
			}
			return tempInt;
		}

	}
}
