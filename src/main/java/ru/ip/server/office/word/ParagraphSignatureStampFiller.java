/*
 * Replaces runs whose text is a stamp token [@...] with a PNG picture of an electronic-signature
 * stamp. fill() clears the token from the run and looks for a signed-data record, first through a
 * documentation query written in the token and then through the given entity record. When a record
 * is found, StampDrawer draws the stamp and DisplayWordExportEngine.addRunPicture puts it into the
 * run. Optional parts of the token set the picture size, the horizontal position and the bottom
 * offset, with defaults when they are absent.
 */
package ru.ip.server.office.word;

import java.awt.Dimension;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.office.PageLayout;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Заполнение параграфов документа, помеченных шаблоном [@NxM], изображением электронной подписи
 * данные для подписи берутся из таблицы electronic_signed_data по признаку соотнесения с записью
 *
 */
public class ParagraphSignatureStampFiller {
    public static final String SIGNED_DATA_CERTIFICATE_FIELD = "certificate";
    public static final String SIGNED_DATA_OWNER_FIELD = "owner";
    public static final String SIGNED_DATA_FROM_DATE_TIME_FIELD = "from_date_time";
    public static final String SIGNED_DATA_TO_DATE_TIME_FIELD = "to_date_time";

    /**
     * Columns of electronic_signed_data that link a signature to a record's entity type id and key
     * value.
     */
    public static final String SIGNED_ENTITY_TYPE_ID = "signed_entityTypeId";
    public static final String SIGNED_ENTITY_ID = "signed_entityId";
    public static final String SIGNED_BUTTON_ID = "signed_buttonId";

    private static final String TOKEN_STAMP_SPLITERATOR = "x";
    private static final String TOKEN_STAMP_SIZE_REGEX = "(?-i:\\d{1,3}" + TOKEN_STAMP_SPLITERATOR + "\\d{1,3})";
    private static final String TOKEN_STAMP_POSITION_REGEX = "(?-i:p\\d+)";
    private static final String TOKEN_STAMP_DOCUMENTATION_REGEX = "(?-i:,.*)";
    private static final String TOKEN_BOTTOM_OFFSET_REGEX = "(?-i:o\\d+)";
    private static final String TOKEN_STAMP_REGEX = "\\[@"
            +TOKEN_STAMP_SIZE_REGEX+"?" +TOKEN_STAMP_POSITION_REGEX+"?" +TOKEN_BOTTOM_OFFSET_REGEX+"?"
            +TOKEN_STAMP_DOCUMENTATION_REGEX+"?]";
    private static final Integer DEFAULT_BOTTOM_LINES_OFFSET = 0;
    private final XWPFParagraph paragraph;

    public ParagraphSignatureStampFiller(XWPFParagraph paragraph) {
        this.paragraph = paragraph;
    }

    /**
     * Для вставки ЭЦП ищем main сущность документа-основания
     * Если в токене явное указание на документ-основание, ищем его, пробуем взять его подпись
     * Если прямо из документа не получилось, ищем подпись у сущности.
     * Если и там не нашли, то ничего не вставляем
     * @param entityRecord - сущность документа-основания
     */
    public void fill(EntityDTO entityRecord) {
        // Only the first text element of each run is checked, and it must match the whole pattern,
        // so the token must sit alone in one run.
        for (XWPFRun run : paragraph.getRuns()) {
            String text = run.getText(0);
            if (Boolean.FALSE.equals(CommonUtils.isEmpty(text))
                    && text.matches(TOKEN_STAMP_REGEX)) {
                // The token is removed before the lookup, so the run is emptied even when no
                // signature is found.
                run.setText(text.replaceAll(TOKEN_STAMP_REGEX, ""), 0);
                //Сначала ищем подпись в документе, если не нашли - то сущность
                getDocumentationQuery(text)
                        .flatMap(this::getDocRecord)
                        .map(Optional::of)
                        .orElseGet(() -> findElectronicDigitalSignRecord(entityRecord))
                        .ifPresent(signedRecord -> {
                            DisplayWordExportEngine.addRunPicture(run,
                                    new StampDrawer(signedRecord, getBottomOffset(text))
                                            .getStampInputStream(),
                                    getDimension(text),
                                    getPosition(text),
                                    Document.PICTURE_TYPE_PNG,
                                    0,
                                    signedRecord.getShortName() + "." + "png",
                                    null,
                                    PageLayout.A4_PORTRAIT);
                        });
            }

        }
    }

    /**
     * Looks up the "documentation" entity in the current workspace, selects one record using the
     * token's query as the where clause, then looks up that record's signature; a missing
     * description or record yields empty.
     */
    private Optional<EntityDTO> getDocRecord(String docQuery) {

        return EntityDescriptionCache.getInstance().findEntityDescription(ContextUtils.getWorkspaceId(), "documentation")
                .map(ed -> QueryUtils.select().from(ed).where(docQuery).getRecord())
                .flatMap(this::findElectronicDigitalSignRecord);
    }

    private Optional<EntityDTO> findElectronicDigitalSignRecord(EntityDTO entityRecord) {
        // Read-only records, and workspaces without an electronic_signed_data entity, get no
        // stamp.
        if (Boolean.TRUE.equals(entityRecord.isReadOnly())
                || !EntityDescriptionCache.getInstance().findEntityDescription(ContextUtils.getWorkspaceId(), "electronic_signed_data").isPresent()) {
            return Optional.empty();
        }
        // Matches the signature by the record's entity type id and key value; when no row matches,
        // the result is empty.
        return Optional.ofNullable(
                QueryUtils.select().from("electronic_signed_data").where(String.format("%s = :et", SIGNED_ENTITY_TYPE_ID))
                        .andWhere(String.format("%s = :eid", SIGNED_ENTITY_ID)).
                        bind("et", entityRecord.getEntityTypeId()).
                        bind("eid", entityRecord.getKeyValue()).
                        getRecord());
    }

    /**
     * Если в токене явное указание на документ-основание, ищем его, пробуем взять его подпись
     */
    private Optional<String> getDocumentationQuery(String text) {
        Pattern pattern = Pattern.compile(TOKEN_STAMP_DOCUMENTATION_REGEX);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            // The match runs from the comma through the closing bracket, so start + 1 and end - 1
            // trim both; "[@,ID = 5]" gives "id = 5".
            return Optional.of(text.substring(matcher.start() + 1, matcher.end() - 1).toLowerCase());
        }
        return Optional.empty();
    }

    private Position getPosition(String text) {
        Pattern pattern = Pattern.compile(TOKEN_STAMP_POSITION_REGEX);
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            // Drops the leading "p"; "p200" gives 200 as a CUSTOM offset. Without such a part, the
            // paragraph's alignment decides the position.
            String positionValue = text.substring(matcher.start() + 1, matcher.end()).toLowerCase();

            if (Boolean.TRUE.equals(CastUtils.isNumberContent(positionValue))) {
                return new Position(PositionEnum.CUSTOM, CastUtils.getIntegerValue(positionValue));
            }
        }

        return new Position(PositionEnum.fromParagraphAlignment(paragraph.getAlignment()));
    }

    private Dimension getDimension(String text) {
        Pattern pattern = Pattern.compile(TOKEN_STAMP_SIZE_REGEX);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            // "150x80" splits on "x" into width 150 and height 80; without a size part,
            // StampDrawer's default width and height are used.
            String[] sizeProps = text.substring(matcher.start(), matcher.end()).toLowerCase().split(TOKEN_STAMP_SPLITERATOR);
            return new Dimension(CastUtils.getIntegerValue(sizeProps[0]), CastUtils.getIntegerValue(sizeProps[1]));
        }

        return new Dimension(StampDrawer.WIDTH, StampDrawer.HEIGHT);
    }

    private Integer getBottomOffset(String text) {
        Pattern pattern = Pattern.compile(TOKEN_BOTTOM_OFFSET_REGEX);
        Matcher matcher = pattern.matcher(text);

        if (matcher.find()) {
            // Drops the leading "o"; "o3" gives 3, and the value is capped at 50, so "o80" gives
            // 50.
            String positionValue = text.substring(matcher.start() + 1, matcher.end()).toLowerCase();

            if (Boolean.TRUE.equals(CastUtils.isNumberContent(positionValue))) {
                return Math.min(CastUtils.getIntegerValue(positionValue), 50);//Больше 50 нельзя
            }
        }

        return DEFAULT_BOTTOM_LINES_OFFSET;
    }
}
