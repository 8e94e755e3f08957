/*
 * Substitutes calculated tokens in a piece of text. The constructor collects the token names and
 * takes the record and template name from the export engine. fill computes each value against that
 * record and replaces every occurrence of the rebuilt token, so getText returns substituted text
 * only after fill has run.
 */
package ru.ip.server.office.word;

import java.util.List;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.office.DisplayWordExportEngine;
import ru.ip.server.utils.TokenUtils;

public class ParagraphCalculatedTokenFiller {
    private static final Log log = Log.getLogger(ParagraphCalculatedTokenFiller.class.getName());

    private final List<String> cttCalcTokens;
    private final EntityDTO record;
    private final String exportTemplateName;
    private String text;

    public ParagraphCalculatedTokenFiller(DisplayWordExportEngine displayWordExportEngine, String text) {
        this.cttCalcTokens = TokenUtils.getCalculationTokens(text);
        this.record = displayWordExportEngine.getRecord();
        this.exportTemplateName = displayWordExportEngine.getExportTemplateName();
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void fill() {
        for (String calcToken : cttCalcTokens) {
            long stTime = System.currentTimeMillis();

            String tokenValue = TokenUtils.getCalculatedTokenValue(calcToken, record, record);
            long processedTime = System.currentTimeMillis() - stTime;
            // Only tokens that take longer than 100 ms are logged, with the template name and
            // record tag so the slow one can be located.
            if (processedTime > 100)
                log.info(" -> Calculated token [" + calcToken + "] takes " + (System.currentTimeMillis() - stTime) + " ms " +
                        "(templateName=" + exportTemplateName + ", record=" + record.getTag() + ")");
            text = text.replace(TokenUtils.makeToken(calcToken), tokenValue);
        }
    }
}
