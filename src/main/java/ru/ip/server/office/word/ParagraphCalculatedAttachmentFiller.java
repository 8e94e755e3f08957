/*
 * Resolves tokens shaped like [#code(args)], with an optional WIDTHxHEIGHT suffix, to single
 * attachment pictures by running the code through JavaInterpreter as an Integer expression.
 */
package ru.ip.server.office.word;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.ContextUtils;

public class ParagraphCalculatedAttachmentFiller extends ParagraphAttachmentFiller {
    // Definition of the pattern: [#javaInterpreterCode(...)WIDTHxHEIGHT], the size part is optional
    private static final String CALCULATED_ATTACHMENT_FIELD_TOKEN = "\\[#[!\\w.]+[(][\\w.,;!\\-> \"()/]*[)]"
            + "(?-i:\\d{1,3}x\\d{1,3})" + "?]";
    private static final Pattern CALCULATED_ATTACHMENT_PATTERN = Pattern.compile(
            CALCULATED_ATTACHMENT_FIELD_TOKEN
    );

    public ParagraphCalculatedAttachmentFiller(XWPFParagraph paragraph) {
        super(paragraph);
    }

    @Override
    protected Pattern getTokenPatternRegex() {
        return CALCULATED_ATTACHMENT_PATTERN;
    }

    @Override
    protected Optional<DocumentPicture> getDocumentPicture(String potentialToken, Map<String, ? extends EntityDTO> params, String currentParam, XWPFRun run) {
        // The picture gets the token's explicit size, or null, in which case the image's own size
        // is used when the picture is placed.
        return getFileFromCode(params, potentialToken).flatMap(attachmentId -> Optional.of(new DocumentPicture(
                attachmentId,
                run,
                getDimension(potentialToken)
        )));
    }

    private Optional<Integer> getFileFromCode(Map<String, ? extends EntityDTO> params, String potentialToken) {
        Matcher sizeMatcher = Pattern.compile("(?-i:\\d{1,3}x\\d{1,3})").matcher(potentialToken);
        // Cuts off the leading "[#" and then either the size suffix or the closing bracket;
        // "[#getId(record)50x40]" and "[#getId(record)]" both give "getId(record)".
        String code = sizeMatcher.find()
                ? potentialToken.substring(2, sizeMatcher.start())
                : potentialToken.substring(2, potentialToken.length() - 1);
        try {
            ServerDTO serverDTO = new ServerDTO();
            // All params are copied into a new map and handed to the interpreter as its variables.
            serverDTO.set(params.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            // The code becomes the right-hand side of an Integer declaration, and the interpreter
            // reads the value back by that variable's name.
            Object attachmentId = JavaInterpreter.evalBase("Integer attachmentId = " + code, serverDTO, "attachmentId");
            return Optional.ofNullable(attachmentId).map(i -> (Integer) attachmentId);
        } catch (Exception e) {
            ContextUtils.addMessage(String.format(
                    "Идентификатор вложения не найден по коду '%s', по причине : '%s'",
                    code, e.getMessage()),
                    MessageType.WARNING
            );
            return Optional.empty();
        }
    }
}
