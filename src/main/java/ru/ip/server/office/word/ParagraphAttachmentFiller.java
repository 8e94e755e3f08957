/*
 * Turns attachment tokens in a Word paragraph into inline pictures. A subclass supplies the token
 * regex and maps each matched token to a DocumentPicture. fill scans the paragraph's runs, and for
 * each run holding a token it collects the pictures, erases every token match from the run text,
 * and then inserts the pictures into that run. Alignment follows the paragraph and the layout is
 * A4 portrait; the image's own size is read only when the token gives none.
 */
package ru.ip.server.office.word;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public abstract class ParagraphAttachmentFiller {
    private final XWPFParagraph paragraph;

    public ParagraphAttachmentFiller(XWPFParagraph paragraph) {
        this.paragraph = paragraph;
    }

    protected abstract Pattern getTokenPatternRegex();

    /**
     * Returns empty when the token resolves to no attachment; that token is still erased from the
     * run text and no picture is added.
     */
    protected abstract Optional<DocumentPicture> getDocumentPicture(String potentialToken, Map<String, ? extends EntityDTO> params, String currentParam, XWPFRun run);

    public void fill(EntityDTO entityRecord) {
        // Exposes the single record under the interpreter's RECORD variable name and treats that
        // name as the current parameter.
        fill(Collections.singletonMap(CodeExecutorVariable.RECORD.getVarName(), entityRecord), CodeExecutorVariable.RECORD.getVarName());
    }

    public void fill(Map<String, ? extends EntityDTO> params, String currentParam) {
        // Only the first text slot of each run is read, so a token must sit whole inside one run's
        // text to be found.
        paragraph.getRuns().stream()
                .filter(r -> Boolean.FALSE.equals(CommonUtils.isEmpty(r.getText(0))))
                .filter(r -> getTokenPatternRegex().matcher(r.getText(0)).find())
                .forEach(r -> fill(params, currentParam, r));
    }

    public void fill(Map<String, ? extends EntityDTO> params, XWPFRun run) {
        fill(params, CodeExecutorVariable.RECORD.getVarName(), run);
    }

    public void fill(Map<String, ? extends EntityDTO> params, String currentParam, XWPFRun run) {
        String text = run.getText(0);
        Matcher matcher = getTokenPatternRegex().matcher(text);
        ArrayList<DocumentPicture> fieldBuilders = new ArrayList<>();
        // All matches are collected first; the run text is rewritten only after the loop, because
        // the matcher works on the original string.
        while (matcher.find()) {
            String potentialToken = text.substring(matcher.start(), matcher.end());
            getDocumentPicture(potentialToken, params, currentParam, run).ifPresent(fieldBuilders::add);
        }
        // replaceAll resets the matcher and removes every match, including tokens that produced no
        // picture, so no token text is left behind.
        run.setText(matcher.replaceAll(""), 0);
        // Each picture goes into the run that held its token, in token order, after that run's
        // text was cleared.
        fieldBuilders.forEach(picture -> DisplayWordExportEngine.addRunPicture(
                picture.getRun(),
                new ByteArrayInputStream(picture.getAttachmentFile().getData()),
                picture.getDimension(),
                new Position(PositionEnum.fromParagraphAlignment(paragraph.getAlignment())),
                DisplayWordExportEngine.getPictureType(picture.getAttachmentFile().getFileName()),
                0,
                picture.getAttachmentFile().getFileName(),
                null,
                PageLayout.A4_PORTRAIT
        ));
    }

    protected static Dimension getDimension(String text) {
        // Optional picture size in the token, written as WIDTHxHEIGHT (e.g. "100x200").
        // Without it the size of the original image is used.
        Pattern pattern = Pattern.compile("(?-i:\\d{1,3}x\\d{1,3})");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String[] sizeProps = text.substring(matcher.start(), matcher.end()).toLowerCase().split("x");
            return new Dimension(
                    CastUtils.getIntegerValue(sizeProps[0]),
                    CastUtils.getIntegerValue(sizeProps[1])
            );
        } else {
            return null;
        }
    }

    protected static class DocumentPicture {
        private final Integer attachmentId;
        private final AttachmentFile attachmentFile;
        private final XWPFRun run;
        private final Dimension dimension;

        public DocumentPicture(Integer attachmentId, XWPFRun run, Dimension dimension) {
            this.attachmentId = attachmentId;
            AttachmentService attachmentService = new AttachmentService();
            // The attachment file is fetched once, here, so the getters below all work on data
            // that is already loaded.
            this.attachmentFile = attachmentService.getAttachmentFile(attachmentId);
            this.run = run;
            this.dimension = dimension;
        }

        public XWPFRun getRun() {
            return run;
        }

        public Dimension getDimension() {
            // A null explicit size falls back to the image's pixel size, decoded from the
            // attachment bytes on every call.
            return Optional.ofNullable(dimension).orElseGet(() -> getImageDimension(new ByteArrayInputStream(getAttachmentFile().getData())));
        }

        public Integer getAttachmentId() {
            return attachmentId;
        }

        public AttachmentFile getAttachmentFile() {
            return attachmentFile;
        }

        private Dimension getImageDimension(InputStream is) {
            try {
                // ImageIO.read returns null for formats it cannot decode, so getWidth then fails
                // and lands in the catch along with other read errors; the user gets a warning and
                // a ServerException goes to the caller.
                BufferedImage img = ImageIO.read(is);
                return new Dimension(img.getWidth(), img.getHeight());
            } catch (Exception e) {
                String text = String.format("Изображение вложения не удалось прочитать '%d'", attachmentId);
                ContextUtils.addMessage(text, MessageType.WARNING);
                throw new ServerException(text);
            }
        }
    }
}
