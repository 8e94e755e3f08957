/*
 * Fills a Word table with a list of attachment pictures. The token is read from the first cell
 * when the filler is built, and its code is run against one record as an expression that yields a
 * list of ids. fill adds rows until the table has enough cells, then places one picture per cell,
 * left to right and row by row, aligned like the first cell. When no ids come back, every run in
 * the table is blanked.
 */
package ru.ip.server.office.word;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import ru.ip.server.ServerDTO;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.ContextUtils;

public class ParagraphCalculatedListAttachmentFiller {
    private static final String TOKEN_STAMP_SPLITERATOR = "x";
    private static final String TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX = "(?-i:\\d{1,3}" + TOKEN_STAMP_SPLITERATOR + "\\d{1,3})";
    /**
     * Narrower than the token in ParagraphCalculatedAttachmentFiller: the name part allows no '!',
     * and the arguments allow no '!', '-' or '>'.
     */
    public static final String CALCULATED_ATTACHMENT_FIELD_TOKEN = "\\[#[\\w.]+[(][\\w.,; \"()/]*[)]"
            + TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX + "?]";
    private static final Pattern CALCULATED_ATTACHMENT_PATTERN = Pattern.compile(
            CALCULATED_ATTACHMENT_FIELD_TOKEN
    );

    private final XWPFTable table;
    private final String code;
    private final Dimension dimension;
    /**
     * The column count comes from the first row only and is used as the width of every row when
     * the table is sized.
     */
    private final int columns;
    private final AttachmentService attachmentService = new AttachmentService();

    public ParagraphCalculatedListAttachmentFiller(XWPFTable table) {
        this.table = table;
        // The whole text of the first cell is searched, so the token may share that cell with
        // other text.
        String token = table.getRow(0).getCell(0).getText();
        this.columns = table.getRow(0).getTableCells().size();
        this.code = getCode(token);
        this.dimension = getDimension(token);
    }

    public void fill(EntityDTO entityRecord) {
        List<Integer> attachmentsFromCode = getAttachmentsIdFromCode(entityRecord, this.code);
        if (attachmentsFromCode.isEmpty()) {
            table.getRows().stream()
                    .flatMap(r -> r.getTableCells().stream())
                    .flatMap(c -> c.getParagraphs().stream())
                    .flatMap(p -> p.getRuns().stream())
                    .forEach(r -> r.setText("", 0));
            return;
        }

        expandTable(attachmentsFromCode.size());

        int count = 0;
        // Requires the first cell's first paragraph to hold at least one run; that paragraph's
        // alignment positions every picture.
        PositionEnum positionEnum = PositionEnum.fromParagraphAlignment(table.getRow(0).getCell(0).getParagraphArray(0).getRuns().get(0).getParagraph().getAlignment());
        for (XWPFTableRow row : table.getRows()) {
            for (XWPFTableCell tableCell : row.getTableCells()) {
                // Cells after the last id keep their template content untouched.
                if (count == attachmentsFromCode.size()) {
                    return;
                }
                XWPFRun xwpfRun;
                // If a cell's first paragraph has no run, one is inserted to carry the picture.
                if (tableCell.getParagraphArray(0).getRuns().isEmpty()) {
                    xwpfRun = tableCell.getParagraphArray(0).insertNewRun(0);
                } else {
                    xwpfRun = tableCell.getParagraphArray(0).getRuns().get(0);
                }
                // Clears all text in the cell, including the token in the first cell, before the
                // picture is added.
                tableCell.getParagraphs().stream().flatMap(p -> p.getRuns().stream()).forEach(r -> r.setText("", 0));
                AttachmentFile attachmentFile = attachmentService.getAttachmentFile(attachmentsFromCode.get(count));
                DisplayWordExportEngine.addRunPicture(
                        xwpfRun,
                        new ByteArrayInputStream(attachmentFile.getData()),
                        dimension,
                        new Position(positionEnum),
                        DisplayWordExportEngine.getPictureType(attachmentFile.getFileName()),
                        0,
                        attachmentFile.getFileName(),
                        null,
                        PageLayout.A4_PORTRAIT
                );
                count++;
            }
        }
    }

    /**
     * Adds just enough rows for rows times columns to reach the file count; with 3 columns, 1 row
     * and 7 files, ceil(7/3) - 1 = 2 new rows give 9 cells. Rows are never removed.
     */
    private void expandTable(int filesCount) {
        int size = table.getRows().size() * columns;

        if (size < filesCount) {
            int extraCapacity = (int) Math.ceil(filesCount / (double) columns) - table.getRows().size();
            for (int i = 0; i < extraCapacity; i++) {
                table.createRow();
            }
        }
    }

    /**
     * Returns the code between "[#" and the size suffix or closing bracket, or "" when the text
     * holds no token.
     */
    private String getCode(String token) {
        Matcher matcher = CALCULATED_ATTACHMENT_PATTERN.matcher(token);
        if (matcher.find()) {
            String potentialToken = token.substring(matcher.start(), matcher.end());
            Matcher sizeMatcher = Pattern.compile(TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX).matcher(potentialToken);
            if (sizeMatcher.find()) {
                return potentialToken.substring(2, sizeMatcher.start());
            }
            return potentialToken.substring(2, potentialToken.length() - 1);
        }
        return "";
    }

    /**
     * Parses size the same way as ParagraphAttachmentFiller.getDimension: the first group with a
     * lowercase x and one to three digits per side, or null.
     */
    private Dimension getDimension(String text) {
        Pattern pattern = Pattern.compile(TOKEN_CALCULATED_ATTACHMENT_SIZE_REGEX);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String[] sizeProps = text.substring(matcher.start(), matcher.end()).toLowerCase().split(TOKEN_STAMP_SPLITERATOR);
            return new Dimension(
                    CastUtils.getIntegerValue(sizeProps[0]),
                    CastUtils.getIntegerValue(sizeProps[1])
            );
        } else {
            return null;
        }
    }

    private List<Integer> getAttachmentsIdFromCode(EntityDTO entityRecord, String code) {
        try {
            Object ids = JavaInterpreter.evalBase("List<Integer> attachments = " + code, new ServerDTO(entityRecord), "attachments");
            // A null result is thrown and caught just below, so it ends as a warning and an empty
            // list, like any other failure.
            if (Objects.isNull(ids)) {
                throw new ValidationException(String.format("Результат исполнения кода '%s' пуст(null)", code));
            }
            // A result that is not a list yields an empty list with no warning; each element of a
            // list is converted with CastUtils.getIntegerValue.
            return Optional.of(ids).filter(list -> list instanceof List)
                    .map(list -> (List<?>) list)
                    .map(list -> list.stream().map(CastUtils::getIntegerValue).collect(Collectors.toList()))
                    .orElse(Collections.emptyList());
        } catch (Exception e) {
            ContextUtils.addMessage(String.format(
                    "Вложения изображения не найдены изображения не найдены по коду '%s'",
                    code),
                    MessageType.WARNING
            );
            return Collections.emptyList();
        }
    }
}
