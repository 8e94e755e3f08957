/*
 * Parses a path string such as "a-2>b-1>c" into the steps (a,2), (b,1), (c,0), which
 * Element.getValueByPath then walks depth by depth.
 */
package ru.ip.server.integration.v2.elements;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class ElementStepListBuilderImpl implements ElementStepListBuilder{

    private final String path;

    public ElementStepListBuilderImpl(String path) {
        this.path = path;
    }

    // Splits the path at "-N>" separators; the optional N is the order of the preceding step
    @Override
    public List<ElementStep> build() {
        List<ElementStep> list = new ArrayList<>();
        Pattern pattern = Pattern.compile("-(\\d*)>");
        Matcher matcher = pattern.matcher(path);
        int start = 0;
        while (matcher.find()){
            int end = matcher.start();
            int order = CommonUtils.nullSub(CastUtils.getIntegerValue(matcher.group(1)), 0);
            list.add(new ElementStepImpl(path.substring(start, end), order));
            start = matcher.end();
        }
        // The text after the last separator, or the whole path when no separator occurs, becomes
        // the final step; it always gets order 0, so the final step never selects a list item.
        list.add(new ElementStepImpl(path.substring(start)));
        return list;
    }
}
