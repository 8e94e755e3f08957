package ru.ip.server.office.loop;

import java.util.LinkedHashMap;

/**
 * The data of an Excel template with repeated zones, as the display's export script returns it:
 * the loops keyed by their tag. A tag [loopTag.name.key.field] of the template reads the values of
 * field in data set key of the block name of loop loopTag; ExcelTemplateLoopFiller repeats the
 * rows of a zone once per block.
 */
public class ExcelDataHolder extends LinkedHashMap<String, ExcelDataLoop> {

    public ExcelDataLoop getLoopData(String loopTag) {
        return get(loopTag);
    }

    /**
     * Adds the loop under its tag and returns this holder, for scripts that build it in one
     * expression.
     */
    public ExcelDataHolder addLoop(String loopTag, ExcelDataLoop loop) {
        put(loopTag, loop);
        return this;
    }
}
