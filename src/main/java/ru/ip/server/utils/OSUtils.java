package ru.ip.server.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.exception.ServerException;
import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.logging.Log;

/**
 * Implements file system and host related functions
 */
public class OSUtils {

	private static final Log log = Log.getLogger(OSUtils.class);
	
	private OSUtils() {}
	
	/**
	 * Test dir settings access, return true if test successful 
	 * @param filePath full path to the folder
	 * @return true if folder exist and available for use, false otherway
	 */
	public static Boolean isDirectory(String filePath) {
		if (filePath == null) {
			throw new IllegalArgumentException("filePath is null");
		} else {
			File file = new File(filePath);
			return file.isDirectory();
		}
	}

	/**
	 * Clean directory
	 * @param directoryPath full path to the folder
	 * @return true if folder is directory and available for use, false otherway
	 */
	public static boolean cleanDirectory(String directoryPath) {
		// A null path throws IllegalArgumentException from isDirectory rather than returning
		// false.
		if (Boolean.FALSE.equals(isDirectory(directoryPath))) {
			return false;
		}
		try {
			File[] children = new File(directoryPath).listFiles();
			if (children != null) {
				// Entries whose names start with a dot are kept, as the shell glob "dir/*" keeps them.
				for (File child : children) {
					if (!child.getName().startsWith(".")) {
						FileUtils.forceDelete(child);
					}
				}
			}
            return true;
		} catch (Exception e) {
			log.error("Failed cleanDirectory " + directoryPath + ": " + ExceptionUtils.getCauseMessage(e), e);
			return false;
		}
	}
	
	/**
	 * Find directory in root path
	 * @param rootPath full path to the folder
	 * @param directoryName directory name
	 * @return list of sub folder's names
	 */
	public static List<String> findDirectory(String rootPath, String directoryName) {
		return findDirectory(new File(rootPath), directoryName);
	}
	
	/**
	 * Find directory in root path
	 * @param rootFile root folder
	 * @param directoryName directory name
	 * @return list of sub folder's names
	 */
	public static List<String> findDirectory(File rootFile, String directoryName) {
		List<String> resultList = new ArrayList<>();
		File[] fileList = rootFile.listFiles();
		// listFiles gives null when rootFile is not a readable directory, and the result is then
		// an empty list.
		if (fileList != null) {
			for (File file : fileList) {
			    if (file.isDirectory()) {
					// The match is a substring match, so "log" also matches "catalog". Files are
					// never returned, only directories.
					if (file.getName().contains(directoryName)) {
						resultList.add(file.getAbsolutePath());
					}
					// Every subdirectory is searched, including ones that already matched, so
					// nested matches are returned too. Results are absolute paths, depth-first, in
					// listFiles order, which is not sorted.
					resultList.addAll(findDirectory(file, directoryName));
				}
			}
		}
		return resultList;
	}

	/**
	 * Method creates directory with full path
	 * @param dirsFullName path
	 * @return is creation was successful
	 */
	public static boolean createDirectory(String dirsFullName) {
		File outDirectory = new File(dirsFullName);
		if (!outDirectory.exists()) {
			return outDirectory.mkdirs();
		}
		// Returns false both when creation fails and when the path already exists, even if it is a
		// directory.
		return false;
	}
	
	/**
	 * Метод нормализует имени файла, т.е. заменяет спец. символы в файле на "_"
	 * @param fileName - Имя файла
	 * @return - новое имя файла
	 */
	public static String normalizeFileName(String fileName) {
		if (CommonUtils.isEmpty(fileName)) {
			throw new IllegalArgumentException("fileName is NULL");
		}
		// Each of : \ / * ? | < > and space becomes one underscore, and dots are kept. For
		// example, "a b/c.txt" becomes "a_b_c.txt".
		return fileName.replaceAll("[:\\\\/*?|<> ]", "_");
	}
	

	/**
	 * Check file exists at fullPath
	 * 
	 * @param fullFileName
	 * @return if file exists return true
	 */
	public static Boolean checkFileExists(String fullFileName) {
		File file = new File(fullFileName);
		return file.exists();
	}
	
	
	/**
	 * @param outFileName
	 * @param fileContents
	 * @throws IOException
	 */
	public static void saveStringToFile(String outFileName, String fileContents) throws IOException {
        // With no open options the file is created or truncated. The text is always written as
        // UTF-8, and the parent directory must already exist.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(Paths.get(outFileName)), StandardCharsets.UTF_8))) {
		    out.write(fileContents);
        }
	}
	
	/**
	 * Получение контрольной суммы файла используя алгоритм MD5
	 * @param filePath
	 * @return
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String getMD5FileCheckSum(String filePath) throws IOException, NoSuchAlgorithmException {
		String result = "";

		// A null or empty path is rejected here. A path to a missing file fails later with an
		// IOException from FileInputStream.
		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("getMD5FileCheckSum: filePath can't be null");
		}

		MessageDigest digest = MessageDigest.getInstance("MD5");

		try (FileInputStream fis = new FileInputStream(filePath)) {
		    byte[] byteArray = new byte[1024];
		    int bytesCount = 0;

		    // read may fill less than the 1024-byte buffer, so only the first bytesCount bytes are
		    // hashed. Hashing the whole buffer would add leftover bytes from the previous read.
		    while ((bytesCount = fis.read(byteArray)) != -1) {
		        digest.update(byteArray, 0, bytesCount);
		    }

		    byte[] bytes = digest.digest();

		    StringBuilder sb = new StringBuilder();
		    for (byte aByte : bytes) {
		        // Adding 0x100 makes every byte a three-digit hex string, and substring(1) then
		        // keeps a zero-padded pair. For example, 0x0A gives 10+256=266, which is "10a",
		        // then "0a". -1 gives 255+256=511, which is "1ff", then "ff". The result is always
		        // 32 lowercase hex chars.
		        sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
		    }

		    result = sb.toString();
        }

		return result;
	}
	
	/**
	 * Calculates MD5 check sum of string value
	 * @param inpString
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String getMD5StringCheckSum(String inpString) throws NoSuchAlgorithmException {
		// getBytes() uses the platform default charset, so non-ASCII text can hash differently on
		// hosts with different defaults.
		return getMD5CheckSum(inpString.getBytes());
	}

	/**
	 * Calculates MD5 check sum for array
	 * @param byteArray
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static String getMD5CheckSum(byte[] byteArray) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		byte[] bytes = digest.digest(byteArray);
		StringBuilder sb = new StringBuilder();
		for (byte aByte : bytes) {
			// Same zero-padded lowercase hex encoding as getMD5FileCheckSum, so both methods give
			// equal strings for equal bytes.
			sb.append(Integer.toString(( aByte & 0xff ) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	/**
	 * Search files with specified extention in root path
	 * @param filesDirectory
	 * @param ext
	 * @return
	 */
	public static List<String> findFilesByExtension(String filesDirectory, final String ext) {
		
		// All dots are stripped from ext and one leading dot is added, so "txt" and ".txt" both
		// become ".txt", while "tar.gz" becomes ".targz".
		final String dotExt = "." + ext.replace(".", "");

		File dir = new File(filesDirectory);
		
		// Only direct children are listed, and matching is case-sensitive. A missing or unreadable
		// directory throws NullPointerException instead of returning an empty list.
		return Stream.of(Objects.requireNonNull(dir.listFiles((d, name) -> name.endsWith(dotExt)))).map(File::getAbsolutePath)
				.collect(Collectors.toList());
	}
	
	/**
	 * Copies a file to a new location preserving the file date.
	 * @param fromFileName
	 * @param toFileName
	 * @throws IOException
	 */
	public static void copyFile(String fromFileName, String toFileName) throws IOException {
		// Commons IO overwrites an existing destination and keeps the source modification date.
		FileUtils.copyFile(new File(fromFileName), new File(toFileName));
	}
	
	/**
	 * Moves a file.
	 * @param fromFileName
	 * @param toFileName
	 * @throws IOException
	 */
	public static void moveFile(String fromFileName, String toFileName) throws IOException {
		// Commons IO refuses to move onto an existing destination file.
		FileUtils.moveFile(new File(fromFileName), new File(toFileName));
	}
	
	/**
	 * Get file name from full path
	 * @param fileFullPath
	 * @return
	 */
	public static String getFileName(String fileFullPath) {
		return FilenameUtils.getName(fileFullPath);
	}
	
	/**
	 * Get file name Extension
	 * @param fileFullPath
	 * @return
	 */
	public static String getFileExtention(String fileFullPath) {
		// Returns the extension without its dot, or an empty string when there is none.
		return FilenameUtils.getExtension(fileFullPath);
	}
	
	/**
	 * Concat basePath and fullFilenameToAdd
	 * @param basePath
	 * @param fullFilenameToAdd
	 * @return
	 */
	public static String concatFileNames(String basePath, String fullFilenameToAdd) {
		// If fullFilenameToAdd is absolute, Commons IO returns it unchanged and ignores basePath.
		return FilenameUtils.concat(basePath, fullFilenameToAdd);
	}
	
	public static String getHostName() {
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			return localhost.getHostName();
		} catch (UnknownHostException e) {
			ExceptionUtils.printStackTrace(e);
		}
		// Callers get this literal instead of null when the local host cannot be resolved.
		return "unknownHost";
		
	}
	
	/**
	 * Return a list of host addresses for the instances of NetworkInterface on this system
	 * @return
	 */
    public static List<String> getHostAddressList() {
    	List<String> addressList = new ArrayList<>();
       try {
	        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
	        while(networkInterfaces.hasMoreElements()) {
	            NetworkInterface ni = networkInterfaces.nextElement();
	            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    String address = ia.getAddress().getHostAddress();
                    // Addresses of all interfaces are collected, loopback and IPv6 included. Any
                    // failure is logged and the addresses gathered so far are returned.
                    if (address != null && !address.isEmpty()) {
                        addressList.add(address);
                    }
    			}
	        }
       } catch (Exception e) {
           log.error("Failed to get host address list", e);
       }
       
        return addressList;
    }
	
	public static String getHostAddress() {
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			return localhost.getHostAddress();
		} catch (UnknownHostException e) {
			ExceptionUtils.printStackTrace(e);
		}
		return "unknownAddress";		
	}

	/**
	 * Returns the amount of free OS memory
	 * @return
	 */
	public static Long getFreeMemory() {
		// A null from the host info service becomes a ServerException, so this never returns null.
		return Optional.ofNullable(HostInfoServiceFactory.getHostInfoService().getFreeMemory()).orElseThrow(() -> new ServerException("Failed to calculate OS free memory"));
	}
	
	/**
	 * TODO method implementation required
	 * @return
	 */
	public static Long getCPUUsage() {
		return 0L;
	}

	/**
	 * TODO method implementation required
	 * @return
	 */
	public static Long getFreeStore() {
		return 0L;
	}
	
	/**
	 * Method adds current running processes to log
	 */
	public static void logRunningProcesses() {
		log.info("Current running processes:\n"+HostInfoServiceFactory.getHostInfoService().getRunningProcesses());
	}
	
	/**
	 * Return tmp directory path for exchange data files
	 */
	public static String getIPTmpDirectory() {
		// Only the path is built here; the directory is not created.
		return FilenameUtils.concat(System.getProperty("java.io.tmpdir"), "IPTmp");
	}

}
