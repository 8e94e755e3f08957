/*
 * Fills a Word template with one record's data, and can also build a default template from a
 * details display form. An export first runs cleanup and picks the template: a stream supplied
 * earlier, a named file from the workspace templates folder, or a generated one. It then edits the
 * document in a fixed order: optional zones, attachment-list tables, repeat zones, header and
 * footer paragraphs, and finally body paragraphs and tables. Paragraph text goes through field and
 * calculated token fillers that are handed this engine, whose getters expose the record, the
 * entity description and the body cursor. Tables whose last row holds column tokens of one virtual
 * join field are expanded with the joined records, and static helpers insert scaled, anchored
 * pictures into runs.
 */
package ru.ip.server.office;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGraphicalObject;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.forms2.DetailsForm;
import ru.ip.server.logic.forms2.FormSection;
import ru.ip.server.logic.forms2.ListForm;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.word.ParagraphCalculatedAttachmentFiller;
import ru.ip.server.office.word.ParagraphCalculatedListAttachmentFiller;
import ru.ip.server.office.word.ParagraphCalculatedTokenFiller;
import ru.ip.server.office.word.ParagraphFieldTokenFiller;
import ru.ip.server.office.word.ParagraphRecordAttachmentFiller;
import ru.ip.server.office.word.ParagraphSignatureStampFiller;
import ru.ip.server.office.word.Position;
import ru.ip.server.office.word.PositionEnum;
import ru.ip.server.office.word.repeat.RepeatZonesEngine;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SystemUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * Keeps per-export state (the record, its entity description and the body cursor) in fields, and
 * hands this engine to the token fillers so they can reach that state through the getters. An
 * instance can run several exports because cleanup resets that state at the start of each one.
 */
public class DisplayWordExportEngine extends WordEngine {
    private static final Log log = Log.getLogger(DisplayWordExportEngine.class.getName());

    //region - Properties:
    private EntityDescription eDescription;
    /**
     * Record being exported. It is set at the start of exportDisplayData, and getSubgridData uses
     * it to resolve the lookup query variables.
     */
    private EntityDTO record;
    private String exportTemplateName;
    /**
     * Becomes true once a template stream is supplied, and nothing in this class sets it back.
     * Later exports therefore skip template loading and the base cleanup.
     */
    private boolean isTemplateSet = false;

    public EntityDescription getEntityDescription() {
        return eDescription;
    }

    public EntityDTO getRecord() {
        return record;
    }

    public String getExportTemplateName() {
        return exportTemplateName;
    }

    /**
     * Cursor over the body's top-level elements. setTemplateFields assigns it and disposes it when
     * its walk ends, and cleanup sets it to null.
     */
    public XmlCursor getCursor() {
        return cursor;
    }

    private XmlCursor cursor;

    /**
     * Rejects an empty record, then resolves the DETAILS display configured for the record's
     * entity type and exports with it.
     */
    public void exportDisplayData(EntityDTO entityDTO) throws IOException {
        if (CommonUtils.isEmpty(entityDTO)) {
            throw new ValidationException("Экспортируемая запись не передана");
        }

        Integer dId = SystemUtils.getDisplaySettingsIdByEntityTypeId(entityDTO.getEntityTypeId(), ViewType.DETAILS);
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(dId);

        exportDisplayData(dDescription, entityDTO);
    }

    /**
     * Order matters here. Optional zones and attachment-list tables are handled before any token
     * filling, so content removed by a zone never has its tokens evaluated. Repeat zones are
     * processed before headers, footers and body are filled.
     */
    public void exportDisplayData(DisplayDescription dDescription, EntityDTO entityDTO) throws IOException {
        // Resets the record, description and cursor left by a previous export.
        cleanup();

        record = entityDTO;
        eDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        setTemplateDocument(dDescription);

        processOptionalParts(entityDTO);
        processAttachmentLists(entityDTO);
        processRepeatZones(entityDTO);

        setHeadersFootersFields(entityDTO);
        setTemplateFields(entityDTO);
    }

    private void processRepeatZones(EntityDTO entityDTO) {
        new RepeatZonesEngine(xwpfDocument, entityDTO).process();
    }


    public void setExportTemplateName(String exportTemplateName) {
        this.exportTemplateName = exportTemplateName;
    }

    /**
     * Loads the document from the stream and marks it as the template, so setTemplateDocument will
     * not replace it.
     */
    public void setExportTemplateDocument(InputStream inputStream) throws IOException {
        setDocument(inputStream);
        isTemplateSet = true;
    }
    //endregion

    //region - Group Fields:

    private void processOptionalParts(EntityDTO entityDTO) {
        // Removes optional zones from the body. An opening paragraph matched by the optional-zone
        // token carries a condition and a zone name, and the condition is evaluated against the
        // record. When it is true, every body element after the marker up to and including the
        // closing paragraph is removed. When it is false, null or throws, the content stays and
        // only the marker paragraphs are dropped. The loop walks a copy of the element list
        // because elements are removed from the live document by their current index.
        ArrayList<IBodyElement> iBodyElements = new ArrayList<>(xwpfDocument.getBodyElements());
        Iterator<IBodyElement> iterator = iBodyElements.iterator();

        // Name of the zone currently being removed, or null outside such a zone. While it is set
        // no opening markers are looked for, so a marker inside the zone is removed with the rest.
        String currentTag = null;
        // Names of zones whose content is kept; their closing paragraphs are still removed when
        // they are reached.
        List<String> closeTagsToDelete = new ArrayList<>();

        while (iterator.hasNext()) {
            IBodyElement next = iterator.next();

            if (next.getElementType().equals(BodyElementType.PARAGRAPH)) {
                XWPFParagraph paragraph = (XWPFParagraph) next;
                String text = paragraph.getText();
                if (currentTag == null) {
                    // Empty paragraphs outside a zone are skipped before both the pattern check
                    // and the closing-tag check.
                    if (CommonUtils.isEmpty(text)) {
                        continue;
                    }
                    Pattern compile = TokenUtils.getOptionalZonesToken();
                    Matcher matcher = compile.matcher(text);

                    if (matcher.find()) {
                        try {

                            // The token's code group is run as a condition with the record wrapped
                            // in a ServerDTO; a null result counts as false.
                            Boolean condition = CommonUtils.nullSub(JavaInterpreter.evalCondition(matcher.group("code"), new ServerDTO(entityDTO)), false);
                            if (condition) {
                                currentTag = matcher.group("zoneName");
                            } else {
                                closeTagsToDelete.add(matcher.group("zoneName"));
                            }

                        } catch (Exception e) {
                            ExceptionUtils.printStackTrace(e);
                            closeTagsToDelete.add(matcher.group("zoneName"));
                            xwpfDocument.removeBodyElement(xwpfDocument.getBodyElements().indexOf(next));
                        }
                        // The opening marker paragraph is removed in every matched case.
                        xwpfDocument.removeBodyElement(xwpfDocument.getBodyElements().indexOf(next));

                    }

                    // A closing paragraph must equal the whole paragraph text, ignoring case, in
                    // the form <\name> or <name>; for a zone named info that is <\info> or <info>.
                    closeTagsToDelete.stream()
                            .filter(t -> ("<\\" + t + ">").equalsIgnoreCase(text)
                                    || ("<" + t + ">").equalsIgnoreCase(text))
                            .findFirst()
                            .ifPresent((t) -> xwpfDocument.removeBodyElement(xwpfDocument.getBodyElements().indexOf(next)));

                } else {
                    // Inside a removed zone, the closing paragraph ends the zone and is itself
                    // removed.
                    if (("<\\" + currentTag + ">").equalsIgnoreCase(text) || ("<" + currentTag + ">").equalsIgnoreCase(text)) {
                        currentTag = null;
                    }
                    xwpfDocument.removeBodyElement(xwpfDocument.getBodyElements().indexOf(next));
                }
            } else {
                // Tables and other non-paragraph elements are removed only inside an active zone.
                if (currentTag != null) {
                    xwpfDocument.removeBodyElement(xwpfDocument.getBodyElements().indexOf(next));
                }
            }
        }
    }

    //endregion

    //region - Attachments lists:

    private void processAttachmentLists(EntityDTO entityDTO) {
        // Hands each body table whose first cell holds a calculated list token to a
        // ParagraphCalculatedListAttachmentFiller. The cell text must be the whole token: [#, a
        // dotted name, a bracketed argument list, an optional size of one to three digits on each
        // side of a lowercase x, and ]. For example [#files.list("a")120x80] matches. The check
        // reads row 0, cell 0, so each body table needs at least one cell.
        xwpfDocument.getTables().stream()
                .filter(table -> table.getRow(0).getCell(0).getText().matches("\\[#[\\w.]+[(][\\w.,; \"()/]*[)](?-i:\\d{1,3}x\\d{1,3})?]"))
                .map(ParagraphCalculatedListAttachmentFiller::new)
                .forEach(filler -> filler.fill(entityDTO));
    }

    //endregion

    //region - Fields filling:

    private void setHeadersFootersFields(EntityDTO entityDTO) {
        // Runs the paragraph fillers over header paragraphs, then footer paragraphs, including the
        // paragraphs inside their tables. The virtual-join row expansion used for body tables is
        // not applied here.
        Stream.concat(
                getAllParagraphsFromHeaderFooters(xwpfDocument.getHeaderList()),
                getAllParagraphsFromHeaderFooters(xwpfDocument.getFooterList())
        ).forEach((paragraph) -> processParagraph(paragraph, entityDTO));
    }

    /**
     * Flattens each header or footer into its own paragraphs followed by the paragraphs of its
     * tables' cells. Only top-level tables are reached, since each cell contributes just its
     * direct paragraphs.
     */
    private Stream<XWPFParagraph> getAllParagraphsFromHeaderFooters(List<? extends XWPFHeaderFooter> list) {
        return list.stream()
                .flatMap(item -> Stream.concat(
                        item.getListParagraph().stream(),
                        item.getTables().stream()
                                .flatMap(table -> table.getRows().stream())
                                .flatMap(row -> row.getTableCells().stream())
                                .flatMap(cell -> cell.getParagraphs().stream())
                ));
    }

    /**
     * Walks the direct children of the body in document order. Paragraphs and tables are wrapped
     * around the live XML beans, so edits made through the wrappers land in the document. Each
     * table has all its cell paragraphs filled first and is then offered to fillFormattedTable for
     * row expansion.
     */
    private void setTemplateFields(EntityDTO entityDTO) {
        XmlObject xmlObject;
        cursor = xwpfDocument.getDocument().getBody().newCursor();

        // Selects only top-level body children; table content is reached through the table branch.
        cursor.selectPath("./*");

        while (cursor.toNextSelection()) {
            xmlObject = cursor.getObject();
            if (xmlObject instanceof CTP) {
                XWPFParagraph p = new XWPFParagraph((CTP) xmlObject, xwpfDocument);
                processParagraph(p, entityDTO);
            } else if (xmlObject instanceof CTTbl) {
                XWPFTable t = new XWPFTable((CTTbl) xmlObject, xwpfDocument);
                List<XWPFTableRow> rowList = t.getRows();

                for (XWPFTableRow row : rowList) {
                    List<XWPFTableCell> cellList = row.getTableCells();

                    for (XWPFTableCell cell : cellList) {
                        List<XWPFParagraph> pList = cell.getParagraphs();
                        for (XWPFParagraph p : pList)
                            processParagraph(p, entityDTO);
                    }
                }

                fillFormattedTable(t);
            }
        }
        // Released once the walk is done, so getCursor is meaningful only during the walk.
        cursor.dispose();
    }
    //endregion

    //region - Template engine

    public void generateExportTemplate(String displayShortName) {
        // Builds a default template from the display with this short name; the private overload
        // does the work.
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayShortName);
        generateExportTemplate(dDescription);
    }

    public void generateExportTemplate(Integer displayId) {
        DisplayDescription dDescription = CacheManager.getInstance().getDisplayDescription(displayId);
        generateExportTemplate(dDescription);
    }

    /**
     * Appends a bold 16-point title built from the display name and key field, then one block per
     * section of the display's details form, using the display's entity description for field
     * lookups. Only DETAILS displays are accepted; a null display or any other view type raises
     * IllegalArgumentException.
     */
    private void generateExportTemplate(DisplayDescription dDescription) {
        if (dDescription == null) {
            throw new IllegalArgumentException("DisplayDescription can't be null");
        }
        if (dDescription.getViewType() != ViewType.DETAILS) {
            throw new IllegalArgumentException("Генерация шаблона типа Word поддерживается только для представлений типа " +
                    ViewType.DETAILS + ". Дисплей " + dDescription.getViewName() + " имеет тип " + dDescription.getViewType());
        }
        XWPFParagraph hp = xwpfDocument.createParagraph();
        XWPFRun hr = hp.createRun();
        hr.setBold(true);
        hr.setFontSize(16);
        hr.setText(PresentationUtils.generateTitleTemplate(dDescription.getDisplayName(), dDescription.getKeyField(), FieldNameConstants.DISPLAY_NAME));

        DetailsForm dForm = new DetailsForm(dDescription.getUserSettingsLocalizedBaseFormDefinition());

        for (FormSection fSection : dForm.getSections()) {
            exportFormSection(fSection, CacheManager.getInstance().getEntityDescription(dDescription.getEntityTypeId()));
        }
    }

    /**
     * Picks the template for an export. A stream supplied earlier wins and nothing is done.
     * Otherwise a named file is read from the workspace templates folder, and with no name a
     * default template is generated from the display form. The display is required only when no
     * stream template is set.
     */
    public void setTemplateDocument(DisplayDescription dDescription) throws IOException {
        if (isTemplateSet) {
            return;
        }
        if (dDescription == null) {
            throw new ServerException("Невозможно задать шаблон для выгрузки записи. Имя таблицы неизвестно.");
        }
        String workspaceTemplates = SystemProperties.getTemplatesPath(ContextUtils.getWorkspaceId());
        if (exportTemplateName != null) {
            // The name is resolved against the current workspace's templates folder. A missing
            // file raises FileNotFoundException, and the stream is closed after loading.
            try (FileInputStream fileInputStream = new FileInputStream(FilenameUtils.concat(workspaceTemplates, exportTemplateName))) {
                setDocument(fileInputStream);
            }
        } else {
            log.warn("WordExportTemplate for " + dDescription.getViewName() + " is not set. Generating default template by display form definition.");
            generateExportTemplate(dDescription);
        }
    }

    /**
     * Writes a bold 14-point section heading, then walks form rows 0 through calcLastRow
     * inclusive. In each row, non-virtual fields go into one two-row table of captions and tokens.
     * Each virtual join field gets its own token paragraph followed by an empty paragraph. Other
     * virtual fields are logged and skipped, and unknown names are only logged.
     */
    private void exportFormSection(FormSection section, EntityDescription eDescription) {
        XWPFParagraph p = xwpfDocument.createParagraph();
        XWPFRun headerRun = p.createRun();

        headerRun.setText(section.getName());
        headerRun.setBold(true);
        headerRun.setFontSize(14);

        Integer rCount = section.calcLastRow();

        // Reset for each row, so only the last row decides. If that row had join fields, their
        // trailing empty paragraph already ends the section and no extra one is added; a last row
        // with one join field ends with its token paragraph and one empty paragraph.
        boolean addNewLine = true;

        for(int r = 0; r<rCount+1; r++) {
            addNewLine = true;
            List<String> rowFieldNames = section.exportRowWidgetNames(r);
            List<EntityField> realFields = new ArrayList<>();
            List<EntityField> joinFields = new ArrayList<>();

            for(String rowField: rowFieldNames) {
                EntityField eField = eDescription.getEntityField(rowField);
                if (eField!=null) {
                    if (eField.isVirtual() && eField.getFieldFormat().isVirtualJoin()) {
                        joinFields.add(eField);
                    } else if (eField.isVirtual()==false) {
                        realFields.add(eField);
                    } else {
                        log.warn("Ignore field: " + rowField);
                    }
                } else {
                    log.info("Field: " + rowField + " not found");
                }
            }

            // A row with no real fields produces no table.
            if (CommonUtils.isEmpty(realFields)==false) {
                fillDataRows(realFields);
            }

            for(EntityField eField: joinFields) {
                XWPFParagraph vjph = xwpfDocument.createParagraph();
                XWPFRun vjrh = vjph.createRun();
                vjrh.setText(TokenUtils.makeToken(eField.getFieldName()));
                xwpfDocument.createParagraph();
                addNewLine = false;
            }

        }
        if (addNewLine) {
            xwpfDocument.createParagraph();
        }
    }

    /**
     * Creates a table with a caption row of display names and a single data row of field tokens,
     * one column per field in the given order; fields status and amount give two columns holding
     * their captions and tokens.
     */
    private void fillDataRows(List<EntityField> eFields) {
        List<String> header = new ArrayList<>();
        List<List<String>> data = new ArrayList<>();

        Integer rCnt = 2;
        Integer cCnt = CommonUtils.size(eFields);

        List<String> dataRow = new ArrayList<>();

        for (EntityField eField : eFields) {
            header.add(eField.getDisplayName());
            dataRow.add(TokenUtils.makeToken(eField.getFieldName()));
        }
        data.add(dataRow);

        XWPFTable table = createTable(rCnt, cCnt, 2);

        fillTable(table, header, data);
    }
    //endregion

    //region - Paragraph processors

    public static String getFieldNameByToken(String token) {
        // Derives the field name by lower-casing the token and removing a page layout suffix:
        // first any _<type> from PageLayout, then the literal _landscape or _portrait. For
        // example, Photo_Landscape becomes photo when no layout type matches first. Null gives
        // null, and a token with no known suffix comes back lower-cased.
        if (token == null) {
            return null;
        }
        token = token.toLowerCase();

        for (PageLayout pageLayout : PageLayout.values()) {
            if (token.endsWith("_" + pageLayout.getType().toLowerCase())) {
                return token.replace("_" + pageLayout.getType().toLowerCase(), "");
            }
        }

        if (token.endsWith("_landscape")) {
            return token.replace("_landscape", "");
        }
        if (token.endsWith("_portrait")) {
            return token.replace("_portrait", "");
        }
        return token;
    }

    /**
     * Returns the first PageLayout, in declaration order, whose lower-cased type ends the token
     * after an underscore; null or no match gives A4_PORTRAIT. The token itself is not lower-cased
     * here, so its suffix must already be in lower case to match.
     */
    public static PageLayout getPageLayoutByToken(String token) {
        if (token == null) {
            return PageLayout.A4_PORTRAIT;
        }

        for (PageLayout pageLayout : PageLayout.values()) {
            if (token.endsWith("_" + pageLayout.getType().toLowerCase())) {
                return pageLayout;
            }
        }
        return PageLayout.A4_PORTRAIT;
    }


    /**
     * Fills tokens in one paragraph's text nodes in place. Word may split a token over several
     * runs. When filled text still has an unclosed bracket, the node is blanked and its text kept
     * in a buffer; later nodes are appended and the combined text is filled again until the
     * bracket closes. The result is written into the node that closed it: nodes "[na" and "me]"
     * become an empty node and the filled value. After the text pass, the attachment, record
     * attachment and signature stamp fillers work on the whole paragraph.
     */
    private void processParagraph(XWPFParagraph paragraph, EntityDTO entityDTO) {
        boolean isPotentialToken = false;
        StringBuilder potentialTokenSb = new StringBuilder();
        for (CTR run : paragraph.getCTP().getRList()) {
            for (CTText ctText : run.getTList()) {
                String ctTextValue = ctText.getStringValue();
                String text;

                if (!isPotentialToken) {
                    text = ctTextValue;
                } else {
                    potentialTokenSb.append(ctTextValue);
                    text = potentialTokenSb.toString();
                }

                // Field tokens are resolved first and calculated tokens second, each step working
                // on the previous step's output.
                ParagraphFieldTokenFiller fieldTokenFiller = new ParagraphFieldTokenFiller(paragraph, this, text);

                fieldTokenFiller.fill();
                text = fieldTokenFiller.getText();

                ParagraphCalculatedTokenFiller calculatedTokenFiller = new ParagraphCalculatedTokenFiller(this, text);

                calculatedTokenFiller.fill();

                text = calculatedTokenFiller.getText();

                Boolean hasUnclosedBr = TokenUtils.hasUnclosedBracket(text);

                // Closed text is written back and the buffer cleared. The first unclosed node
                // starts the buffer with its already filled text, and later unclosed nodes are
                // blanked since their text is already buffered.
                if (hasUnclosedBr==false) {
                    ctText.setStringValue(text);
                    isPotentialToken =false;
                    potentialTokenSb = new StringBuilder();
                } else if(isPotentialToken ==false) {
                    isPotentialToken = true;
                    potentialTokenSb.append(text);
                    ctText.setStringValue("");
                } else {
                    ctText.setStringValue("");
                }
            }
        }

        new ParagraphCalculatedAttachmentFiller(paragraph).fill(entityDTO);
        new ParagraphRecordAttachmentFiller(paragraph).fill(entityDTO);
        new ParagraphSignatureStampFiller(paragraph).fill(entityDTO);
    }
    //endregion

    //region - Picture insertion
    public static void addRunPicture(XWPFRun run, Integer picId, Attachment attach, String picCaption, PageLayout pageOrientation) {
        // Writes the attachment bytes to a temporary file named from its id and extension, so the
        // extension can choose the picture type. It then inserts the picture through the path
        // overload and deletes the file. Any failure is logged with the attachment id and not
        // thrown.
        try {
            String imgName = "/tmp/v_attach_" + attach.getAttachmentId() + "." + attach.getExtension();
            saveImgToTmpFile(imgName, attach.getData());
            addRunPicture(run, picId, imgName, picCaption, pageOrientation);
            FileUtils.deleteQuietly(new File(imgName));
        } catch (Exception e) {
            log.error("Ошибка при импорте изображения из файла attachmentId=" + attach.getAttachmentId() + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * Inserts only files whose extension maps to a known picture type; others are skipped without
     * a message. Size is read with ImageIO and the default position is used. A missing file or an
     * unreadable image, including a format ImageIO cannot decode, becomes a warning message in the
     * request context rather than an exception.
     */
    public static void addRunPicture(XWPFRun run, Integer picId, String picFullPath, String picCaption, PageLayout pageOrientation) {
        int picType = getPictureType(picFullPath);
        if (picType != 0) {

            File file = new File(picFullPath);
            try {
                Dimension dim = getImageDimension(file);
                // The opened stream is handed over and closed by the overload that receives it.
                addRunPicture(run, new FileInputStream(file), dim, new Position(PositionEnum.DEFAULT), picType, picId, picFullPath, picCaption, pageOrientation);
            } catch (FileNotFoundException e) {
                ContextUtils.addMessage(String.format("Файл изображения не найден '%s'", picFullPath), MessageType.WARNING);
            } catch (IOException e) {
                ContextUtils.addMessage(String.format("Файл изображения не удалось прочитать '%s'", picFullPath), MessageType.WARNING);
            }
        }

    }

    /**
     * Inserts the picture into the run, then turns the inline drawing that addPicture creates into
     * an anchored one placed by position. It owns and closes the stream, and logs rather than
     * throws any failure.
     */
    public static void addRunPicture(XWPFRun run, InputStream inputStream, Dimension dim, Position position, int picType, Integer picId, String name, String picCaption, PageLayout pageOrientation) {
        try (InputStream is = inputStream) {
            // Fits the image into the page width and the page height less 100 points, keeping its
            // aspect ratio and never enlarging it. On a page 500 by 800 points, a 1000 by 400
            // image gives wScaling 0.5 and hScaling 1.0, so it is drawn at 500 by 200. Pixel sizes
            // are passed to Units.toEMU as points.
            int totalWidth = pageOrientation.getWidthPoints();
            int totalHeight = pageOrientation.getHeightPoints() - 100;

            double wScaling = dim.getWidth() > totalWidth ? totalWidth / dim.getWidth() : 1.0;
            double hScaling = dim.getHeight() > totalHeight ? totalHeight / dim.getHeight() : 1.0;

            double scaling = Math.min(wScaling, hScaling);

            // A caption becomes run text placed before the picture.
            if (picCaption != null) {
                run.setText(picCaption);
            }
            run.addPicture(is, picType, name, Units.toEMU(dim.getWidth() * scaling), Units.toEMU(dim.getHeight() * scaling));

            // picId serves both as the index of the new drawing within this run and as its drawing
            // id, so it must equal that drawing's position in the run. An index with no drawing
            // ends in the catch below.
            CTDrawing drawing = run.getCTR().getDrawingArray(picId);
            CTGraphicalObject graphicalObject = drawing.getInlineArray(0).getGraphic();

            CTAnchor anchor = getAnchorWithGraphic(graphicalObject, position, picId, "Drawing " + picId, picCaption,
                    drawing.getInlineArray(0).getExtent().getCx(), drawing.getInlineArray(0).getExtent().getCy());

            // The anchor takes over the inline's graphic and size, and the inline is removed so
            // the picture appears only once.
            drawing.setAnchorArray(new CTAnchor[]{anchor});
            drawing.removeInline(0);
        } catch (Exception e) {
            log.error("Ошибка при импорте изображения из файла: '"+name+"'", e);
        }
    }

    /**
     * ImageIO.read returns null when no reader recognizes the file; that becomes an IOException so
     * callers treat it like a read failure.
     */
    static Dimension getImageDimension(File imgFile) throws IOException {
        BufferedImage img=ImageIO.read(imgFile);
        if (img == null) {
            throw new IOException("Unsupported image format: " + imgFile);
        }
        return new Dimension(img.getWidth(),img.getHeight());
    }

    /**
     * Builds a floating anchor from an XML template: behind the text, wrapped top and bottom,
     * placed horizontally by the given position relative to the column, and vertically at offset
     * zero from the paragraph, with the given size in EMU. Name and description are XML-escaped,
     * then the template is parsed and the supplied graphic is attached to the anchor.
     */
    public static CTAnchor getAnchorWithGraphic(CTGraphicalObject graphicalObject, Position position, Integer imageId, String imageName, String imageDescription, long width, long height) throws XmlException {
        String anchorXML =
                "<wp:anchor xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\" "
                        + "simplePos=\"0\" relativeHeight=\"0\" behindDoc=\"1\" locked=\"0\" layoutInCell=\"1\" allowOverlap=\"1\">"
                        + "<wp:simplePos x=\"0\" y=\"0\"/>"
                        + "<wp:positionH relativeFrom=\"column\">" + position.getXmlPosition() + "</wp:positionH>"
                        + "<wp:positionV relativeFrom=\"paragraph\"><wp:posOffset>0</wp:posOffset></wp:positionV>"
                        + "<wp:extent cx=\"" + width + "\" cy=\"" + height + "\"/>"
                        + "<wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>"
                        + "<wp:wrapTopAndBottom/>"
                        + "<wp:docPr id=\"" + imageId + "\" name=\"" + StringEscapeUtils.escapeXml10(imageName)
                        + "\" descr=\"" + StringEscapeUtils.escapeXml10(imageDescription) + "\"/>"
                        + "<wp:cNvGraphicFramePr/>"
                        + "</wp:anchor>";

        CTDrawing internalDrawing = CTDrawing.Factory.parse(anchorXML);

        CTAnchor anchor = internalDrawing.getAnchorArray(0);
        anchor.setGraphic(graphicalObject);

        return anchor;
    }

    // Picture type codes as used by XWPFRun.addPicture; 0 means unsupported
    public static int getPictureType(String imgFileName) {
        // The extension alone decides, compared ignoring case: scan.JPG gives the JPEG code, and a
        // name without an extension gives 0.
        String extension = FilenameUtils.getExtension(imgFileName);

        if (extension.equalsIgnoreCase("emf")) {
            return Document.PICTURE_TYPE_EMF;
        } else if (extension.equalsIgnoreCase("wmf")) {
            return Document.PICTURE_TYPE_WMF;
        } else if (extension.equalsIgnoreCase("pict")) {
            return Document.PICTURE_TYPE_PICT;
        } else if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg")) {
            return Document.PICTURE_TYPE_JPEG;
        } else if (extension.equalsIgnoreCase("png")) {
            return Document.PICTURE_TYPE_PNG;
        } else if (extension.equalsIgnoreCase("dib")) {
            return Document.PICTURE_TYPE_DIB;
        } else if (extension.equalsIgnoreCase("gif")) {
            return Document.PICTURE_TYPE_GIF;
        } else if (extension.equalsIgnoreCase("tiff")) {
            return Document.PICTURE_TYPE_TIFF;
        } else if (extension.equalsIgnoreCase("eps")) {
            return Document.PICTURE_TYPE_EPS;
        } else if (extension.equalsIgnoreCase("bmp")) {
            return Document.PICTURE_TYPE_BMP;
        } else if (extension.equalsIgnoreCase("wpg")) {
            return Document.PICTURE_TYPE_WPG;
        } else {
            return 0;
        }
    }
    //endregion

    //region - Table
    private void fillFormattedTable(XWPFTable t) {
        // Treats the table's last row as a row template for a virtual join field. Every cell there
        // must hold exactly one token of two dot-separated parts sharing the same first part,
        // compared ignoring case. Cells holding items.name and items.qty give the field items and
        // the columns name and qty. Any other cell content leaves the table untouched. Otherwise
        // rows are filled from the joined records, styled after the template cells, and the
        // template row is removed.
        if (t.getNumberOfRows() < 1) {
            return;
        }
        String vjFieldName = null;
        List<String> colFields = new ArrayList<>();
        List<XWPFTableCell> colStyles = new ArrayList<>();

        int tplRowNumber = t.getNumberOfRows() - 1;
        XWPFTableRow lastRow = t.getRow(tplRowNumber);

        for (XWPFTableCell lrCell : lastRow.getTableCells()) {
            List<String> fieldTokens = TokenUtils.getFieldTokens(lrCell.getText());
            if (CommonUtils.size(fieldTokens) == 1) {
                String[] tokenParts = fieldTokens.get(0).split("\\.");
                if (CommonUtils.size(tokenParts) == 2) {
                    String vjFieldNameP0 = tokenParts[0];
                    String vjColName = tokenParts[1];
                    // The first cell sets the field name, and every later cell must repeat it.
                    vjFieldName = CommonUtils.emptySub(vjFieldName, vjFieldNameP0);

                    if (vjFieldName.equalsIgnoreCase(vjFieldNameP0) == false) {
                        log.info("Несовпадение vjFieldName='" + vjFieldName + "' и vjFieldNameP0='" + vjFieldNameP0 + "'");
                        return;
                    }
                    colFields.add(vjColName);
                    colStyles.add(lrCell);
                } else {
                    log.info("Токен " + fieldTokens.get(0) + " содержит " + CommonUtils.size(tokenParts) + " частей: " + CommonUtils.join(tokenParts, ", "));
                    return;
                }
            } else {
                return;
            }
        }
        fillJoinedVirtualTable(t, vjFieldName, colFields, colStyles);
        t.removeRow(tplRowNumber);
    }

    /**
     * Fills the table with the records of a virtual join field of the current record. An empty
     * column list means no template row was used: getSubgridData fills the list in place with the
     * lookup display's visible columns, and a centered caption header is added. DOUBLE columns get
     * decimal places and thousands separation; BOOLEAN, DATE, DATETIME and TIME columns get just
     * their type; other or unknown columns get no type.
     */
    public void fillJoinedVirtualTable(XWPFTable table, String virtualFieldName, List<String> queryColumnNames, List<XWPFTableCell> exStyleCells) {
        // Read before getSubgridData adds columns to the same list, so that list must be mutable
        // when it is empty.
        boolean doHeader = queryColumnNames.isEmpty();
        getSubgridData(record, eDescription, virtualFieldName, queryColumnNames)
                .ifPresent(data -> {
                    if (doHeader) {
                        List<String> header = EntityTypeUtils.getCaptionList(data.getLookupEntityDescription(), queryColumnNames);
                        fillTableHeader(table, header, null, ParagraphAlignment.CENTER);
                    }

                    List<SystemDataType> specialFormattedDataTypes = Arrays.asList(SystemDataType.BOOLEAN, SystemDataType.DATE, SystemDataType.DATETIME, SystemDataType.TIME, SystemDataType.DOUBLE);
                    List<TableColumnProperties> exportColumnProps = new ArrayList<>();

                    queryColumnNames.forEach(fieldName -> {
                        EntityField eField = data.getLookupEntityDescription().getEntityField(fieldName);
                        if (eField != null) {
                            if (specialFormattedDataTypes.contains(eField.getSystemDataType()) && eField.getSystemDataType().equals(SystemDataType.DOUBLE)) {
                                exportColumnProps.add(new TableColumnProperties(eField.getFieldName(), eField.getSystemDataType(), eField.getFieldFormat().getDecimalPlaces(), eField.getFieldFormat().getSeparateThousands()));
                            } else if (specialFormattedDataTypes.contains(eField.getSystemDataType())) {
                                exportColumnProps.add(new TableColumnProperties(eField.getFieldName(), eField.getSystemDataType()));
                            } else {
                                exportColumnProps.add(new TableColumnProperties(fieldName, null));
                            }
                        } else {
                            exportColumnProps.add(new TableColumnProperties(fieldName, null));
                        }

                    });

                    fillTableDataWithDataTypeFormat(table, data.getDisplayRecordList(), exportColumnProps, exStyleCells);
                });

    }

    /**
     * Runs the lookup query behind a virtual join field for one record. Empty is returned when the
     * field is missing, is not virtual, or is virtual but not a join. The lookup display is the
     * field's named view or else the lookup entity's default LIST display. The query filters by
     * the field's lookup query with the record's variables resolved and sorts by the display's
     * order fields.
     */
    public static Optional<WordSubgridDisplayData> getSubgridData(EntityDTO record, EntityDescription eDescription, String virtualFieldName, List<String> queryColumnNames) {
        EntityField vField = eDescription.getEntityField(virtualFieldName);
        if (vField == null) {
            log.info("Поле '" + virtualFieldName + "' не найдено в описании сущности " + eDescription.getEntityTypeId());
            return Optional.empty();
        }
        FieldFormat fFormat = vField.getFieldFormat();

        if (vField.isVirtual() == false) {
            log.info("Поле '" + virtualFieldName + "' не является виртуальным.");
            return Optional.empty();
        }

        if (fFormat.isVirtualJoin()) {
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
            DisplayDescription lookupDisplayDescription;

            if (fFormat.getLookupViewName() != null) {
                lookupDisplayDescription = CacheManager.getInstance().getDisplayDescription(fFormat.getLookupViewName());
            } else {
                log.warn("Lookup Display Description calculated as default View List");
                Integer defaultListId = SystemUtils.getDisplaySettingsIdByEntityTypeId(lookupEntityDescription.getEntityTypeId(), ViewType.LIST);
                lookupDisplayDescription = CacheManager.getInstance().getDisplayDescription(defaultListId);
            }

            // With no columns requested, the caller's list is filled with the list form's visible
            // columns except $COMMAND; if that leaves it empty, the error names the display, the
            // field and its format.
            if (CommonUtils.isEmpty(queryColumnNames)) {
                ListForm lForm = new ListForm(lookupDisplayDescription.getUserSettingsLocalizedBaseFormDefinition());
                queryColumnNames.addAll(lForm.takeVisibleColumnNames().stream().filter(n-> Boolean.FALSE.equals("$COMMAND".equalsIgnoreCase(n))).collect(Collectors.toList()));
                if (CommonUtils.isEmpty(queryColumnNames)) {
                    throw new ServerException("Для дисплея " + lookupDisplayDescription.getViewName() + "(" + lookupDisplayDescription.getDisplayId() + ") не определена форма просмотра списка или все ее поля невидимы (см поле " + vField.getFieldName() + " (" + vField.getEntityFieldId() + ") и формат " + fFormat.getFieldFormatId() + ")");
                }
            }

            // The query selects the requested columns plus the _format companion of each requested
            // COMPLEX column that has one. Companions are added to this copy only, so they are
            // fetched without becoming table columns.
            ArrayList<String> fields = new ArrayList<>(queryColumnNames);

            List<String> complexFields = lookupEntityDescription.getFieldList().entrySet().stream()
                    .filter(e -> e.getValue().getFieldFormat().getWidgetType().equals(WidgetType.COMPLEX))
                    .filter(e -> lookupEntityDescription.getFieldList().containsKey(e.getKey() + "_format"))
                    .filter(e -> queryColumnNames.contains(e.getKey()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            complexFields.stream()
                    .filter(lookupEntityDescription::hasField)
                    .filter(queryColumnNames::contains)
                    .filter(cf -> Boolean.FALSE.equals(queryColumnNames.contains(cf + "_format")))
                    .forEach(name -> fields.add(name + "_format"));

            SimpleQuery simpleQuery = QueryUtils.select(fields).from(lookupEntityDescription)
                    .where(JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record));

            simpleQuery.orderBy(StringUtils.join(lookupDisplayDescription.getUserSettingsOrderByFields(), ", "));
            // Query-source entities also get display search data built from the lookup display and
            // the current record's fields.
            if (lookupEntityDescription.isQuerySourceType()) {
                simpleQuery.setDisplayData(new DisplaySearchFields(lookupDisplayDescription.getDisplayId(), record.getFieldList()));
            }

            List<EntityDTO> recordList = simpleQuery.getRecordList(QueryType.DEFAULT_DISPLAY);

            return Optional.of(new WordSubgridDisplayData(lookupEntityDescription, recordList));
        } else {
            return Optional.empty();
        }
    }
    //endregion

    @Override
    protected void cleanup() {
        // Clears per-export state; the base cleanup is skipped once a template stream has been
        // set.
        if (!isTemplateSet) {
            super.cleanup();
        }
        cursor = null;
        eDescription = null;
        record = null;
    }

    /**
     * Writes the bytes to the path, creating missing parent folders and replacing any existing
     * file.
     */
    private static void saveImgToTmpFile(String name, byte[] data) throws IOException {
            File file = new File(name);
            FileUtils.writeByteArrayToFile(file, data);

    }


}
