/*
 * Builds and runs the commands that cluster nodes send to each other. Each command is a JSON map,
 * which may be encrypted with AES-GCM. The get*Command builders put a command name and ids into a
 * map, serialize it and pass it through encryptCommand. executeClusterCommand reverses these
 * steps: it decrypts, parses the JSON and dispatches. Cache commands reload the record locally and
 * hand it to CacheUpdater, and the restart command refreshes a workspace session factory. The
 * encryption state is static and shared, and it is set up lazily on first use from the cluster
 * key. It moves from 'u' to 'y' with a key, or to 'n', in which case text passes through
 * unchanged.
 */
package ru.ip.server.cluster;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.database.SessionFactoryCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.client.RestClientUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.JSONUtils;
import ru.ip.server.utils.OSUtils;
import ru.ip.server.utils.QueryUtils;

public class ClusterCommand implements Serializable {
	private static final Log log = Log.getLogger(ClusterCommand.class.getName());
	
	public static final String ADD_CACHE = "addCache";
	public static final String UPDATE_CACHE = "updateCache";
	public static final String REMOVE_CACHE = "removeCache";
	public static final String RESTART_HIBERNATE = "restartWorkspaceSessionFactory";
	
	/**
	 * GCM is a stream-like AEAD mode, so no padding is used.
	 */
	private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
	private static final String KEY_ALGORITHM = "AES";
	/**
	 * The IV is 12 bytes and the authentication tag is 128 bits (16 bytes).
	 */
	private static final int GCM_IV_LENGTH = 12;
	private static final int GCM_TAG_LENGTH = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Both fields are volatile, so values written by initEncryptionKey are visible to other
	 * threads.
	 */
	private static volatile Key encryptionKey = null;
	private static volatile char isEncryptionOn = 'u'; //unknown - 'y' = yes; 'n' = no;
	
	private static final long serialVersionUID = 6734402838977589418L;


	/**
	 * Every builder goes through this method, so all outgoing commands are encrypted, or left as
	 * plain text, in the same way.
	 */
	private static String getJSONCommand(final Map<String, Object> commandMap)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		return encryptCommand(JSONUtils.map2json(commandMap));
	}
	
	public static String getAddCacheCommand(final Integer entityTypeId, final Integer entityId)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Map<String, Object> command = new HashMap<String, Object>();
		command.put(ClusterCommandField.COMMAND, ADD_CACHE);
		command.put(ClusterCommandField.ENTITY_TYPE_ID, entityTypeId);
		command.put(ClusterCommandField.ENTITY_ID, entityId);
		return getJSONCommand(command);
	}
	
	public static String getUpdateCacheCommand(final Integer entityTypeId, final Integer entityId)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Map<String, Object> command = new HashMap<String, Object>();
		command.put(ClusterCommandField.COMMAND, UPDATE_CACHE);
		command.put(ClusterCommandField.ENTITY_TYPE_ID, entityTypeId);
		command.put(ClusterCommandField.ENTITY_ID, entityId);
		return getJSONCommand(command);
	}
	
	public static String getRemoveCacheCommand(final Integer entityTypeId, final Integer entityId)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Map<String, Object> command = new HashMap<String, Object>();
		command.put(ClusterCommandField.COMMAND, REMOVE_CACHE);
		command.put(ClusterCommandField.ENTITY_TYPE_ID, entityTypeId);
		command.put(ClusterCommandField.ENTITY_ID, entityId);
		return getJSONCommand(command);
	}
	
	public static String getRestartWorkspaceSessionFactoryCommand(final Integer workspaceId)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Map<String, Object> command = new HashMap<String, Object>();
		command.put(ClusterCommandField.COMMAND, RESTART_HIBERNATE);
		command.put(ClusterCommandField.WORKSPACE_ID, workspaceId);
		return getJSONCommand(command);
	}

	public static void executeClusterCommand(final String commandString)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, IOException {
		// With encryption off, the input string is used as-is.
		final String decryptedString = decryptCommand(commandString);
		if (CommonUtils.isEmpty(decryptedString)) {
			// An empty decrypted string is treated as a no-op, not as an error.
			return;
		}
		final Map<String, Object> commandMap = RestClientUtils.jsonToMap(decryptedString);
		if (CommonUtils.isEmpty(commandMap)) {
			throw new IllegalArgumentException("Failed to parse commandString: " + decryptedString);
		}
		final String command = CastUtils.getStringValue(commandMap.get(ClusterCommandField.COMMAND));
		if (CommonUtils.isEmpty(command)) {
			throw new IllegalArgumentException("Command not found.");
		}
		// Only the ids travel in the command, and the record is read on this node. For example,
		// {"clusterCommand":"updateCache","entityTypeId":5,"entityId":17} leads to
		// getRecordById(5, 17) and then CacheUpdater.updateCache.
		if (command.equals(ADD_CACHE) || command.equals(UPDATE_CACHE) || command.equals(REMOVE_CACHE)) {
			final Integer entityTypeId = CastUtils.getIntegerValue(commandMap.get(ClusterCommandField.ENTITY_TYPE_ID));
			final Integer entityId = CastUtils.getIntegerValue(commandMap.get(ClusterCommandField.ENTITY_ID));
			if (entityTypeId == null || entityId == null) {
				throw new IllegalArgumentException("entityTypeId or entityId is null. (entityTypeId=" + entityTypeId + ", entityId=" + entityId + ")");
			}
			
			final EntityDTO entityDTO = QueryUtils.getRecordById(entityTypeId, entityId);
			if (command.equals(ADD_CACHE)) {
				CacheUpdater.addCache(entityDTO);
			} else if (command.equals(UPDATE_CACHE)) {
				CacheUpdater.updateCache(entityDTO);
			} else if (command.equals(REMOVE_CACHE)){
				CacheUpdater.removeCache(entityDTO);
			}
		} else if (command.equals(RESTART_HIBERNATE)) {
			final Integer workspaceId = CastUtils.getIntegerValue(commandMap.get(ClusterCommandField.WORKSPACE_ID));
			if (workspaceId == null) {
				throw new IllegalArgumentException("workspaceId is null");
			}
			// Only a session factory already present in the cache is refreshed; none is created
			// here.
			if (SessionFactoryCache.getInstance().isPresent(workspaceId)) {
				SessionFactoryCache.getInstance().refresh(workspaceId);
			}
		}
	}
	
	private static Key getEncryptionKey() throws NoSuchAlgorithmException {
		if (isEncryptionOn == 'u') {
			initEncryptionKey();
		}
		return encryptionKey;
	}

	private static void initEncryptionKey() throws NoSuchAlgorithmException {
		final String systemClusterKey = SystemProperties.getClusterKey();
		if (!CommonUtils.isEmpty(systemClusterKey)) {
			// The key bytes are the bytes of the checksum string that getMD5StringCheckSum returns
			// for the cluster key. The state is set to 'y' only on this path.
			encryptionKey = new SecretKeySpec(OSUtils.getMD5StringCheckSum(systemClusterKey).getBytes(), KEY_ALGORITHM);
			isEncryptionOn = 'y';
			log.info("initEncryptionKey: clusterKey is not null. isEncryptionOn='" + isEncryptionOn + '\'');
		} else {
			isEncryptionOn = 'n';
			log.info("initEncryptionKey: clusterKey is NULL. isEncryptionOn='" + isEncryptionOn + "' (see system.properties file)");
		}
	}

	public static String encryptCommand(String plainTextCommand) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// The key is set up on the first call, from whichever public entry point runs first.
		if (isEncryptionOn == 'u') {
			initEncryptionKey();
		}

		if (isEncryptionOn != 'y') {
			return plainTextCommand; //encryption disabled
		}

		// Encrypt the cleartext
		final byte[] iv = new byte[GCM_IV_LENGTH];
		// Each message gets a fresh random IV, because GCM needs a unique IV for every encryption
		// under the same key.
		RANDOM.nextBytes(iv);
		final Cipher c = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		initCipher(c, Cipher.ENCRYPT_MODE, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
		// Java's GCM doFinal returns the ciphertext with the 16-byte tag appended.
		final byte[] encValue = c.doFinal(plainTextCommand.getBytes());
		// The layout is IV (12 bytes), then ciphertext plus tag, Base64-encoded. For example, 20
		// plaintext bytes give 12 + 20 + 16 = 48 bytes, which is 64 Base64 characters.
		final byte[] result = new byte[iv.length + encValue.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encValue, 0, result, iv.length, encValue.length);
		return Base64.getEncoder().encodeToString(result);
	}

	/**
	 * An InvalidAlgorithmParameterException is rethrown as InvalidKeyException, so callers keep
	 * the same throws clause.
	 */
	private static void initCipher(Cipher c, int mode, GCMParameterSpec spec) throws NoSuchAlgorithmException, InvalidKeyException {
		try {
			c.init(mode, getEncryptionKey(), spec);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e);
		}
	}
	
	public static String decryptCommand(String encryptedCommand) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if (isEncryptionOn == 'u') {
			initEncryptionKey();
		}
		
		if (isEncryptionOn != 'y') {
			return encryptedCommand; //encryption disabled
		}

		// Decrypt the ciphertext
		final byte[] decodedValue = Base64.getDecoder().decode(encryptedCommand);
		// This check only makes sure an IV can be read. Input that is too short for the tag, or
		// that was altered, fails tag verification in doFinal.
		if (decodedValue.length < GCM_IV_LENGTH) {
			throw new IllegalBlockSizeException("Encrypted command is too short");
		}
		final Cipher c = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		// The IV is read from the first 12 bytes, and the rest is decrypted as ciphertext plus
		// tag.
		initCipher(c, Cipher.DECRYPT_MODE, new GCMParameterSpec(GCM_TAG_LENGTH, decodedValue, 0, GCM_IV_LENGTH));
		final byte[] decValue = c.doFinal(decodedValue, GCM_IV_LENGTH, decodedValue.length - GCM_IV_LENGTH);
		// Both this String constructor and getBytes in encryptCommand use the platform default
		// charset.
		return new String(decValue);
	}
}
