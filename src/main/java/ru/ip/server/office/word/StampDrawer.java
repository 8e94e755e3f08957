/*
 * Renders a transparent 400×200 PNG stamp saying the document was signed electronically. It draws
 * two bold, centred header lines at the top, three italic lines at the bottom (validity period,
 * certificate, owner) and a rounded frame. The constructor creates the ARGB image and its single
 * Graphics2D and builds the bottom texts from the signed data. getStampInputStream then draws
 * everything and encodes the image in memory. All lines share that Graphics2D and reset its font
 * per line, and the frame is drawn last because drawing it disposes the graphics.
 * bottomLinesOffset lifts the bottom lines and shortens the frame by the same number of pixels.
 */
package ru.ip.server.office.word;

import com.google.common.collect.ImmutableList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

public class StampDrawer {

    public final static int WIDTH = 400; // ширина изображения

    public final static int HEIGHT = 200; // высота изображения

    public final static String FILE_FORMAT = "png";

    /**
     * Used as both arc width and arc height of the frame corners in drawRect.
     */
    private final static int ROUND = 30; // скругления углов
    private final static int HEADER_LINE_DEFAULT_FONT_SIZE = 24; // размер шрифта в строке заголовка
    private final static int BOTTOM_LINE_DEFAULT_FONT_SIZE = 16; // размер шрифта в строке
    private final static int STROKE_WIDTH = 4; // ширина линии в печати


    /**
     * Each date fills three %t conversions (day, month, four-digit year), so buildDateLine passes
     * each Date three times and the result reads as dd.mm.yyyy for both ends.
     */
    private final static String DATE_LINE_TEXT_FORMAT = "с %td.%tm.%tY по %td.%tm.%tY";

    /**
     * Alpha is 0, so everything outside the text and frame stays fully transparent in the PNG.
     */
    private final static Color BACKGROUND_COLOR = new Color(0, 0, 0, 0);  // цвет фона

    private final static Color CONTENT_COLOR = Color.BLUE; // цвет внутреннего текста

    /**
     * Built once for all instances; each entry's order is used as the row index counted from the
     * top.
     */
    private final static List<HeaderLineSignatureSettings> headerLines = Stream.of(
            new HeaderLineSignatureSettings(0, "ДОКУМЕНТ ПОДПИСАН"),
            new HeaderLineSignatureSettings(1, "ЭЛЕКТРОННОЙ ПОДПИСЬЮ")
    ).collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));

    private final BufferedImage bufferedImage;

    private final Graphics2D graphics;

    private final List<BottomLineSignatureSettings> bottomLines;

    /**
     * Pixel distance between the image bottom and the bottom text block; the frame height is
     * reduced by the same amount.
     */
    private int bottomLinesOffset;


    /**
     * With offset 0 the frame spans the whole image and the bottom rows sit just above its lower
     * edge.
     */
    public StampDrawer(EntityDTO signedData) {
        this(signedData, 0);
    }

    /**
     * Row indices 0 to 2 count upward from the bottom, so the validity line is lowest and the
     * owner line is highest. Formatting with %s turns a null value into the text "null" instead of
     * failing.
     */
    public StampDrawer(EntityDTO signedData, int bottomLinesOffset) {
        bufferedImage = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        graphics = bufferedImage.createGraphics();
        graphics.setBackground(BACKGROUND_COLOR);
        graphics.setColor(CONTENT_COLOR);
        graphics.setStroke(new BasicStroke(STROKE_WIDTH));
        bottomLines = Stream.of(
                new BottomLineSignatureSettings(0, "Действителен: ", buildDateLine(signedData)),
                new BottomLineSignatureSettings(1, "Сертификат: ", String.format("%s", signedData.getAsString("certificate"))),
                new BottomLineSignatureSettings(2, "Владелец: ", String.format("%s", signedData.getAsString("owner")))
        ).collect(Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf));
        this.bottomLinesOffset = bottomLinesOffset;
    }

    /**
     * Call once per instance: draw ends by disposing the graphics, and an IOException from the PNG
     * writer is rethrown as a ServerException.
     */
    public InputStream getStampInputStream() {
        final var os = new ByteArrayOutputStream();
        draw();
        try {
            ImageIO.write(bufferedImage, FILE_FORMAT, os);
        } catch (IOException e) {
            throw new ServerException("Не удалось получить изображение штампа электронной подписи");
        }
        return new ByteArrayInputStream(os.toByteArray());
    }

    // прорисовать все строки и рамку
    private void draw() {
        // Headers go first so the bottom lines can set their own font afterwards; drawRect must
        // stay last because it disposes the graphics.
        drawHeaderLines();
        drawBottomLines();
        drawRect();
    }

    private void drawHeaderLines() {
        headerLines.forEach(settings->printHeaderLine(settings.getText(), settings.getOrder()));
    }

    // прорисовать строку заголовка жирным шрифтом
    // rowSeat - номер строки
    private void printHeaderLine(String line, int rowSeat) {
        // Takes the family of the current font and sets bold 24 anew, so a size left shrunk by an
        // earlier line does not carry over.
        graphics.setFont(new Font(graphics.getFont().getName(), Font.BOLD, HEADER_LINE_DEFAULT_FONT_SIZE));
        int headerRowHeight = graphics.getFontMetrics().getHeight();
        int rowWidth = graphics.getFontMetrics().stringWidth(line);
        // Center text horizontally
        int rowX = (WIDTH - rowWidth) / 2;
        // Baseline is 15 plus half the line height, stepping by line height plus stroke width;
        // with a line height of 28, row 0 lands at 29 and row 1 at 61.
        int rowY = 15 + headerRowHeight / 2 + (headerRowHeight + STROKE_WIDTH) * rowSeat;
        graphics.drawString(line, rowX, rowY);
    }

    private void drawBottomLines() {
        bottomLines.forEach(settings->printBottomLine(settings.getMainPart(), settings.getSecondaryPart(), settings.getOrder()));
    }


    // прорисовать нижнюю строку курсивом, вспомогательная часть уменьшается под оставшуюся ширину
    // rowSeat - номер строки снизу
    private void printBottomLine(String main, String secondary, int rowSeat) {
        // Resets to italic 16 on every line because findTextFontSize may have shrunk the font
        // while drawing the previous line's secondary part.
        graphics.setFont(new Font(graphics.getFont().getName(), Font.ITALIC, BOTTOM_LINE_DEFAULT_FONT_SIZE));
        int infoRowHeight = graphics.getFontMetrics().getHeight();
        // начертание основной части строки (курсив)
        int mainTextWidth = graphics.getFontMetrics().stringWidth(main);
        int mainInfoRowX = 15;
        // With a line height of 19 and offset 0, the baseline is 200−15−0−2 = 183 for row 0, and
        // each next row is 17 px higher: 166, then 149.
        int infoRowY = HEIGHT - 15 - bottomLinesOffset - STROKE_WIDTH / 2 - (infoRowHeight - STROKE_WIDTH / 2) * rowSeat;
        graphics.drawString(main, mainInfoRowX, infoRowY);
        // The secondary part starts right where the main part ends on the same baseline.
        int secondaryInfoRowX = mainInfoRowX + mainTextWidth;
        // определить размр вспомогательной части строки
        int textMaxSize = WIDTH - mainInfoRowX * 2 - mainTextWidth;
        // Shrinks the shared font in place, so only the secondary text drawn next is affected; the
        // main part is already drawn at full size.
        findTextFontSize(secondary, textMaxSize);
        // вывод помощ части строки
        graphics.drawString(secondary, secondaryInfoRowX, infoRowY);
    }

    // рассчитать размер шрифта в соответствии с размером строки
    private void findTextFontSize(String text, int textMaxSize) {
        // Lowers the size one point at a time until the text fits or the size reaches 1. Empty
        // text fits at once; when textMaxSize is not positive, the loop stops at size 1 and the
        // text overruns.
        while (graphics.getFontMetrics().stringWidth(text) > textMaxSize && graphics.getFont().getSize() != 1) {
            graphics.setFont(new Font(graphics.getFont().getName(), graphics.getFont().getStyle(), graphics.getFont().getSize() - 1));
        }
    }


    // Прорисовывает рамку штампа: прямоугольник с закругленными углами
    // в зависимоти от смещения нижних строк рамка может быть меньше всего изображения
    private void drawRect() {
        // The stroke is centred on the path, so insetting by half its width keeps the 4 px line
        // inside the image. Subtracting the offset ends the frame above the strip left under the
        // bottom lines.
        graphics.drawRoundRect(STROKE_WIDTH / 2, STROKE_WIDTH / 2,
                WIDTH - STROKE_WIDTH, HEIGHT - STROKE_WIDTH - bottomLinesOffset, ROUND, ROUND);
        // After this call no further drawing on this instance is possible.
        graphics.dispose();
    }

    // сформировать строку сроков действия
    private String buildDateLine(EntityDTO signedData) {
        // извлечь сроки действия подписи
        Date from = signedData.getAsDateTime("from_date_time");
        Date to = signedData.getAsDateTime("to_date_time");
        // A null date formats as the text "null" in each of its three slots.
        return String.format(DATE_LINE_TEXT_FORMAT, from, from, from, to, to, to);
    }

}
