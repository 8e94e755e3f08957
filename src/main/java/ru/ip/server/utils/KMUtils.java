/*
 * Sends KM article and attachment records out of the system: article records are written to a file
 * as a Gson JSON array, article text is pushed to an Elasticsearch index over HTTP, and attachment
 * contents are written to a directory. Each method starts with a QueryUtils select on the relevant
 * entity and then works record by record.
 */
package ru.ip.server.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class KMUtils {

    private static final Log log = Log.getLogger(KMUtils.class.getName());

    /**
     * Index segment of each document URL, which has the form url/ref_docs_index/_doc/{id}.
     */
    private static final String SEARCH_INDEX_NAME = "ref_docs_index";

    private KMUtils() {
    }

    public static void exportKMArticlesToFile(String filePath, String exportQuery) throws IOException {
        // The condition is passed through CommonUtils.nullSub with "1=1", a condition that matches
        // every row, as the alternative; the whole result list is serialised in memory before it
        // is written.
        List<EntityDTO> kmData = QueryUtils.select().from(EntityNameConstants.KM_ARTICLE).where(CommonUtils.nullSub(exportQuery, "1=1")).getRecordList();
        String json = new Gson().toJson(kmData);
        OSUtils.saveStringToFile(filePath, json);
    }

    public static void updateElasticSearchIndex(String elasticSearchUrl, List<Integer> kmIds) {
        List<EntityDTO> kmData = QueryUtils.select().from(EntityNameConstants.KM_ARTICLE).whereIds(kmIds).getRecordList();

        ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Each article's document is sent to a URL ending in the article id, so sending the same
        // ids again targets the same index documents.
        kmData.forEach(kmItem -> {
            String contents = kmItem.getAsString("description");


            if (contents != null && !contents.isEmpty()) {
                Map<String, Object> indexData = new HashMap<>();

                String plainContent = HtmlUtils.html2text(contents);

                indexData.put("id", kmItem.getId());
                indexData.put("title", kmItem.getAsString("displayname"));
                // For article id 42 this gives article_42.html.
                indexData.put("file_name", "article_" + kmItem.getId() + ".html");
                indexData.put("content", plainContent);

                try {
                    HttpRequestUtils.doPostRequest(elasticSearchUrl + "/" + SEARCH_INDEX_NAME + "/_doc/" + kmItem.getId(), headers, ow.writeValueAsString(indexData));
                } catch (Exception e) {
                    log.error("Failed process id=" + kmItem.getId() + ": " + ExceptionUtils.getCauseMessage(e));
                    e.printStackTrace();
                }

            } else {
                // Covers both a null and an empty description.
                log.warn("Skip KMArticle with ID=" + kmItem.getId() + ": description is NULL");
            }

        });
    }

    public static void exportAttachments(Collection<String> attachmentShortNames, String exportPath) {
        AttachmentService attachmentService = new AttachmentService();
        // Short names with no matching record produce no file.
        QueryUtils.select().from(EntityNameConstants.ATTACHMENT).whereShortNames(attachmentShortNames).getRecordList().forEach(attachment -> {
            AttachmentFile attachmentFile = attachmentService.getAttachmentFile(attachment.getId());
            String shortName = attachment.getShortName();
            // With exportPath /tmp/out and short name report.pdf, the target is
            // /tmp/out/report.pdf; a second attachment with the same short name overwrites it.
            String filePath = FilenameUtils.concat(exportPath, shortName);
            try {
                FileUtils.writeByteArrayToFile(new File(filePath), attachmentFile.getData());
            } catch (Exception e) {
                // The first failure stops the export, and files already written stay in place.
                throw new ServerException(e);
            }
        });
    }
}
