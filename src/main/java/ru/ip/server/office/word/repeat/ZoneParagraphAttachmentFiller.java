/*
 * Adapts the paragraph picture filler to repeat zones: tokens are matched with the zone token
 * pattern, and a picture is built from the integer value of the token's field in the current
 * parameter, sized from the token.
 */
package ru.ip.server.office.word.repeat;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.office.word.ParagraphAttachmentFiller;

public class ZoneParagraphAttachmentFiller extends ParagraphAttachmentFiller {

    public ZoneParagraphAttachmentFiller(XWPFParagraph paragraph) {
        super(paragraph);
    }

    @Override
    protected Pattern getTokenPatternRegex() {
        return RepeatZonesPatternHelper.REPEAT_ZONE_TOKEN_PATTERN;
    }

    @Override
    protected Optional<DocumentPicture> getDocumentPicture(String potentialToken, Map<String, ? extends EntityDTO> params, String currentParam, XWPFRun run) {
        // The token's field names the value that holds the picture, e.g.
        // "[repeat_items_entry.photo120x80]" reads field photo of the current parameter.
        String fieldName = getFieldNameFromToken(potentialToken);
        // An empty field yields no picture. Otherwise the field's integer value, the run and the
        // token's dimension form the picture.
        if (Boolean.FALSE.equals(params.get(currentParam).isFieldEmpty(fieldName))) {
            return Optional.of(new DocumentPicture(params.get(currentParam).getAsInteger(fieldName), run, getDimension(potentialToken)));
        }
        return Optional.empty();
    }

    private String getFieldNameFromToken(String potentialToken) {
        // Re-matches the token with the zone token pattern, and text that does not match ends in
        // ServerException.
        Matcher matcher = getTokenPatternRegex().matcher(potentialToken);
        if (matcher.find()) {
            return matcher.group(RepeatZonesPatternHelper.FIELD_GROUP);
        }
        throw new ServerException();
    }
}
