/*
 * Stores attachment bytes as objects in one S3 bucket, keyed by workspace id and short name. The
 * inherited data path serves here as the S3 endpoint URL, and with the signing region it selects
 * an AmazonS3 client from a static cache shared by every instance and workspace. Bucket name and
 * region are read from SystemProperties at each construction. Upload and download failures become
 * ServerException, while removal reports failure only through its boolean.
 */
package ru.ip.server.attachment;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import ru.ip.server.SystemProperties;
import ru.ip.server.exception.ServerException;

public class S3StorageService extends AbstractStorageService {

    /**
     * Keyed by endpoint and region joined by a newline that keeps the two parts apart;
     * ConcurrentHashMap.computeIfAbsent runs the builder at most once per key even when services
     * are constructed concurrently.
     */
    private static final Map<String, AmazonS3> CLIENTS = new ConcurrentHashMap<>();

    private final AmazonS3 s3;
    private final String bucketName;
    private final Integer workspaceId;

    public S3StorageService(Integer workspaceId, String attachmentDataPath) {
        super(attachmentDataPath);

        String signingRegion = SystemProperties.getInstance().getAttachmentSigningRegion();
        bucketName = SystemProperties.getInstance().getAttachmentBucketName();
        this.workspaceId = workspaceId;

        // Credentials come from the default profile file and are read once, when the shared client
        // for an endpoint and region is first built. The factory builds a new service on every call.
        s3 = CLIENTS.computeIfAbsent(attachmentDataPath + "\n" + signingRegion, key -> {
            AWSCredentials credentials = new ProfileCredentialsProvider().getCredentials();

            return AmazonS3ClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(credentials))
                    .withEndpointConfiguration(
                            new AwsClientBuilder.EndpointConfiguration(attachmentDataPath, signingRegion)
                    )
                    .build();
        });
    }

    @Override
    public String registerFile(AttachmentFile attachmentFile) {
        try {
            String shortName = getShortName(attachmentFile.getFileName());
            InputStream inputStream = new ByteArrayInputStream(attachmentFile.getData());
            // The key carries the workspace prefix, so the same short name in two workspaces maps
            // to two objects.
            s3.putObject(new PutObjectRequest(bucketName, getAbsolutePath(shortName), inputStream, null));
            return shortName;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public String registerFileByShortName(AttachmentFile attachmentFile) {
        try {
            InputStream inputStream = new ByteArrayInputStream(attachmentFile.getData());
            String filename = attachmentFile.getShortName();
            // A put to an existing key replaces the object, so a new version overwrites the
            // earlier bytes.
            s3.putObject(new PutObjectRequest(bucketName, getAbsolutePath(filename), inputStream, null));
            return filename;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public AttachmentFile getFile(String attachmentShortName, String attachmentDisplayName) {
        try {
            S3Object object = s3.getObject(bucketName, getAbsolutePath(attachmentShortName));
            // The whole object is read into memory before the AttachmentFile is built.
            byte[] filedata = IOUtils.toByteArray(object.getObjectContent());
            return new AttachmentFile(attachmentDisplayName, attachmentShortName, filedata);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public boolean removeFile(String attachmentShortName) {
        try {
            s3.deleteObject(new DeleteObjectRequest(bucketName, getAbsolutePath(attachmentShortName)));
            // True whenever deleteObject returns normally; any exception is swallowed and turned
            // into false.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String getAbsolutePath(String attachmentShortName) {
        // Example: workspace 7 and short name "abc.pdf" give the key "7_attachments/abc.pdf".
        return workspaceId + "_attachments" + "/" + attachmentShortName;
    }
}
