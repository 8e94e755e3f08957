/*
 * Finds bracketed attachment tokens such as [photo] or [photo100x200] in a paragraph and turns
 * each into a picture whose attachment id comes from a record field. It supplies the inherited
 * ParagraphAttachmentFiller with its token pattern and the lookup that builds a DocumentPicture
 * for each matched token.
 */
package ru.ip.server.office.word;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Заполнение параграфов документа вложениями
 * Вложения прикрепляются к записи
 *
 */
public class ParagraphRecordAttachmentFiller extends ParagraphAttachmentFiller {
    private static final Log log = Log.getLogger(ParagraphRecordAttachmentFiller.class);
    /**
     * Square brackets around word characters, optionally followed by a size of one to three
     * digits, a lowercase x and one to three digits; the (?-i:...) group keeps that part
     * case-sensitive.
     */
    private static final String ATTACHMENT_FIELD_TOKEN = "\\[\\w+(?-i:\\d{1,3}x\\d{1,3})?]";
    private static final Pattern ATTACHMENT_FIELD_PATTERN = Pattern.compile(ATTACHMENT_FIELD_TOKEN);

    public ParagraphRecordAttachmentFiller(XWPFParagraph paragraph) {
        super(paragraph);
    }

    @Override
    protected Pattern getTokenPatternRegex() {
        return ATTACHMENT_FIELD_PATTERN;
    }

    @Override
    protected Optional<DocumentPicture> getDocumentPicture(String potentialToken, Map<String, ? extends EntityDTO> params,
                                                           String currentParam, XWPFRun run) {
        String fieldName = getFieldNameFromToken(potentialToken);
        // A picture is built only when the record selected by currentParam has a non-empty value
        // in the field; that record must be present in params.
        if (Boolean.FALSE.equals(params.get(currentParam).isFieldEmpty(fieldName))) {
            Integer attachmentId = params.get(currentParam).getAsInteger(fieldName);

            // If building the picture fails, the error is logged with the attachment id and the
            // method falls through to an empty result.
            try {
                return Optional.of(new DocumentPicture(attachmentId, run, getDimension(potentialToken)));
            }catch (Exception e) {
                log.error("Failed process getDocumentPicture with attachmentId=" + attachmentId
                        + ": " + ExceptionUtils.getCauseMessage(e), e);
            }
        }
        return Optional.empty();
    }

    /**
     * @param potentialToken формат токена [field_name100x200]
     */
    private String getFieldNameFromToken(String potentialToken) {
        // For "[photo100x200]" the size match starts at index 6, so substring(1, 6) gives "photo";
        // for "[Photo]" the brackets are stripped and the result is "photo".
        Matcher sizeMatcher = Pattern.compile("(?-i:\\d{1,3}x\\d{1,3})").matcher(potentialToken);
        if (sizeMatcher.find()) {
            return potentialToken
                    .substring(1, sizeMatcher.start()).toLowerCase();
        } else {
            return potentialToken
                    .substring(1, potentialToken.length() - 1).toLowerCase();
        }
    }
}
