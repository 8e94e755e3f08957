/*
 * Builds Java source text from a workspace's code rules. generateClasses groups the rule rows by
 * entity into one class each, and generateClass groups each entity's rows by event and adds the
 * method text that rulesToEventHandler returns. ruleToCodeRegion turns one rule into a marked
 * region that subclasses can place inside those methods. Subclasses supply the query, the class
 * directory, the names, the header comments and the method text, and they set the protected field
 * names used for grouping.
 */
package ru.ip.server.integration.ide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Exports the code rules of a workspace as Java classes for an IDE: the rows of selectRulesQuery
 * are grouped by entity (one class each) and, within an entity, by event (one method each, built
 * by rulesToEventHandler). Each rule becomes a code region marked with its short name.
 */
public abstract class RuleExportService implements WorkspaceCodeExportInterface {

    /**
     * Set by subclasses; eventIdFieldName and entityIdFieldName name the integer columns of the
     * query rows that the grouping reads.
     */
    protected String classPackage;
    protected String classNameRuleSuffix;
    protected String eventIdFieldName;
    protected String entityIdFieldName;
    protected String entityNameFieldName;

    protected abstract String getClassDirectory();

    protected abstract String selectRulesQuery(Integer workspaceId);

    protected abstract String generateEntityBaseComments(Integer entityId);

    protected abstract String generateClassName(Integer entityId);

    protected abstract String rulesToEventHandler(Integer eventType, List<EntityDTO> rules);

    @Override
    public String exportCodeToDirectory(Integer workspaceId, String fileDirectory) throws IOException {
        prepareDirectory(fileDirectory, getClassDirectory());
        for (Map.Entry<String, String> generatedClass : generateClasses(workspaceId).entrySet()) {
            exportClass(generatedClass.getKey() + ".java", fileDirectory, getClassDirectory(), generatedClass.getValue());
        }
        // For example, class directory "a.b" under "/tmp/x" gives "/tmp/x/a/b" on Unix.
        return FilenameUtils.concat(fileDirectory, getClassDirectory().replace(".", File.separator));
    }

    /**
     * Classes of the current workspace, one zip entry each under the class directory.
     */
    @Override
    public byte[] exportCodeToZipByteArray() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The zip must be closed at the end of the try before toByteArray runs, or the archive
        // lacks its central directory.
        try (ZipOutputStream zip = new ZipOutputStream(outputStream)) {
            for (Map.Entry<String, String> generatedClass : generateClasses(ContextUtils.getWorkspaceId()).entrySet()) {
                // Entry names always use '/', as zip requires, on any OS.
                zip.putNextEntry(new ZipEntry(getClassDirectory().replace(".", "/") + "/" + generatedClass.getKey() + ".java"));
                zip.write(generatedClass.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Class name to class code, in the order of the query rows.
     */
    protected Map<String, String> generateClasses(Integer workspaceId) {
        List<EntityDTO> rules = QueryUtils.selectSql(selectRulesQuery(workspaceId)).getRecordList();
        // Each entity keeps the position of its first row even when its rows are not adjacent; a
        // row whose entity id is null makes groupingBy throw.
        Map<Integer, List<EntityDTO>> rulesByEntity = rules.stream().collect(Collectors.groupingBy(
                r -> r.getAsInteger(entityIdFieldName), LinkedHashMap::new, Collectors.toList()));
        Map<String, String> classes = new LinkedHashMap<>();
        // Two entities with the same generated class name leave only the later class in the map.
        rulesByEntity.forEach((entityId, entityRules) -> classes.put(generateClassName(entityId), generateClass(entityId, entityRules)));
        return classes;
    }

    protected String generateClass(Integer entityId, List<EntityDTO> entityRules) {
        Map<Integer, List<EntityDTO>> rulesByEvent = entityRules.stream().collect(Collectors.groupingBy(
                r -> r.getAsInteger(eventIdFieldName), LinkedHashMap::new, Collectors.toList()));
        // An empty prefix means class lines are not indented. Method text is added with
        // appendWithoutPrefix, so it must carry its own indentation and final line break.
        FormatLineStringBuilder classCode = new FormatLineStringBuilder("");
        classCode.appendf("package %s;", classPackage);
        classCode.append("");
        classCode.append("import ru.ip.server.entity.EntityDTO;");
        classCode.append("");
        classCode.append(generateEntityBaseComments(entityId));
        classCode.appendf("public class %s {", generateClassName(entityId));
        rulesByEvent.forEach((eventId, eventRules) -> {
            classCode.append("");
            classCode.appendWithoutPrefix(rulesToEventHandler(eventId, eventRules));
        });
        classCode.append("}");
        return classCode.toString();
    }

    /**
     * One rule as a region: its condition guards its script.
     */
    protected String ruleToCodeRegion(EntityDTO rule) {
        FormatLineStringBuilder region = new FormatLineStringBuilder("\t");
        region.appendf("//region %s <sn>%s</sn>", normalizeName(rule.getAsString("displayname")), rule.getAsString("shortname"));
        String condition = rule.getAsString("ifcondition");
        // A condition that is empty, or "true" after trimming, adds no if block: " true " leaves
        // the script bare, while "x > 0" wraps it in if (x > 0) { ... }.
        boolean hasCondition = !CommonUtils.isEmpty(condition) && !"true".equals(condition.trim());
        if (hasCondition) {
            region.appendf("if (%s) {", condition.trim());
        }
        String script = CommonUtils.emptySub(rule.getAsString("script"), "");
        // Splits on LF or CRLF, so the output has LF only; trailing empty lines are dropped, and
        // an empty script still yields one blank line.
        for (String line : script.split("\r?\n")) {
            region.append((hasCondition ? "\t" : "") + line);
        }
        if (hasCondition) {
            region.append("}");
        }
        region.append("//endregion");
        return region.toString();
    }

    /**
     * The name on one line: line breaks and non-breaking spaces become spaces.
     */
    protected String normalizeName(String name) {
        // A run of line breaks and non-breaking spaces becomes one space, so the name cannot end
        // the //region comment line; null gives an empty string.
        return name == null ? "" : name.replaceAll("[\u00a0\r\n]+", " ").trim();
    }
}
