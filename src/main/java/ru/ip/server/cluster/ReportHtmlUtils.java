/*
 * Renders cluster health data as HTML fragments: a status table built from NodeStatus entries, a
 * wider monitoring table built from NodeState entries, and a per-node log listing. Both tables put
 * the shared css stylesheet before the markup, and getStyleByValue picks the green or red class
 * for each status cell. The monitoring table first calls getStorageState, which compares each
 * node's storage test file with the local node's, and then reads one verdict per row. Most string
 * fields go through StringEscapeUtils before they are appended, while enum values, numbers and the
 * helper-formatted cells are appended directly.
 */
package ru.ip.server.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;

import ru.ip.server.ServerStatus;
import ru.ip.server.SystemProperties;
import ru.ip.server.cluster.model.NodeState;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.LicenseUtils;

public class ReportHtmlUtils {
    private ReportHtmlUtils() {
    }

    /**
     * Writes one row per map entry in the map's iteration order, under a heading stamped with
     * Joda's DateTime.now() in its default text form.
     */
    public static String getHealthHtml(Map<String, NodeStatus> clusterNodeStatuses) {
        StringBuilder tsb = new StringBuilder();

        tsb.append("<h2>")
                .append("Cluster nodes status report (")
                .append(DateTime.now())
                .append(")</h2>");
        tsb.append("<table>");
        tsb.append("<tr><th>Cluster Node</th><th>Status</th><th>DB Connection</th><th>Active Session Count</th><th>Up Time</th><th>Version</th></tr>");
        clusterNodeStatuses.forEach((k, v) ->
                tsb.append("<tr>")
                        .append("<td>").append(StringEscapeUtils.escapeHtml4(k)).append("</td>")
                        .append("<td class=\"").append(getStyleByValue(v.getServerStatus())).append("\">").append(v.getServerStatus()).append("</td>")
                        .append("<td class=\"").append(getStyleByValue(v.getDbConnectionStatus())).append("\">").append(StringEscapeUtils.escapeHtml4(v.getDbConnectionStatus())).append("</td>")
                        .append("<td>").append(CommonUtils.size(v.getActiveUserIds())).append("/").append(LicenseUtils.getMaxUserCount()).append("</td>")
                        .append("<td>").append(getUpTimeString(v.getUptime())).append("</td>")
                        .append("<td>").append(StringEscapeUtils.escapeHtml4(v.getAppVersion())).append("</td>")
                        .append("</tr>")
        );
        return "<style>" + css + "</style>" + tsb;
    }

    public static String getMonitoringHtml(Map<String, NodeState> clusterNodeStates) {
        StringBuilder tsb = new StringBuilder("<table>");
        tsb.append("<tr><th>Cluster Node</th><th>Status</th><th>DB Connection</th><th>Storage Connection</th>" +
                "<th>Session Count</th><th>Up Time</th><th>Version</th>" +
                "<th>RAM, MB</th><th>External Processes</th><th>Config Flags</th>" +
                "<th>Storage Test File</th></tr>");
        // Computed once for the whole map before any row is written, because each node's verdict
        // depends on every other node's contents.
        Map<String, String> storageStates = getStorageState(clusterNodeStates);
        clusterNodeStates.forEach((k, v) -> {
            // getStorageState puts a value for every key of the same map, so this lookup always
            // finds an entry.
            String storageState = storageStates.get(k);
            tsb.append("<tr>")
                    .append("<td>").append(StringEscapeUtils.escapeHtml4(k)).append("</td>")
                    .append("<td class=\"").append(getStyleByValue(v.getStatus())).append("\">").append(v.getStatus()).append("</td>")
                    .append("<td class=\"").append(getStyleByValue(v.getDbConnectionState())).append("\">").append(StringEscapeUtils.escapeHtml4(v.getDbConnectionState())).append("</td>")
                    .append("<td class=\"").append(getStyleByValue(storageState)).append("\">").append(StringEscapeUtils.escapeHtml4(storageState)).append("</td>")
                    .append("<td>").append(v.getConnectCount()).append("/").append(LicenseUtils.getMaxUserCount()).append("</td>")
                    .append("<td>").append(getUpTimeString(v.getUpTime())).append("</td>")
                    .append("<td>").append(StringEscapeUtils.escapeHtml4(v.getVersion())).append("</td>")
                    .append("<td>").append(getRamString(v.getRamTotal(), v.getRamAvailable())).append("</td>")
                    .append("<td>").append(CommonUtils.join(escapeAll(v.getRunningExternalProcesses()), "<br/>")).append("</td>")
                    .append("<td>").append(getConfigString(v.getConfigParams())).append("</td>")
                    .append("<td>").append(StringEscapeUtils.escapeHtml4(v.getStorageTestFileContents())).append("</td>")
                    .append("</tr>");
        });
        return "<style>" + css + "</style>" + tsb;
    }

    /**
     * Joins escaped key=value pairs with <br/>, so {a=1, b=<x>} becomes a=1<br/>b=&lt;x&gt;.
     * String.valueOf turns a null value into null, and an empty map gives an empty string.
     */
    public static String getConfigString(Map<String, Object> params) {
        return params.entrySet().stream()
                .map(e -> (StringEscapeUtils.escapeHtml4(e.getKey()) + "=" + StringEscapeUtils.escapeHtml4(String.valueOf(e.getValue()))))
                .collect(Collectors.joining("<br/>"));
    }

    /**
     * Keeps the input order and passes a null collection through as null.
     */
    private static Collection<String> escapeAll(Collection<String> values) {
        if (values == null) return null;
        List<String> result = new ArrayList<>(values.size());
        for (String value : values) {
            result.add(StringEscapeUtils.escapeHtml4(value));
        }
        return result;
    }

    // Compares every node's storage test file contents with the local node's contents
    public static Map<String, String> getStorageState(Map<String, NodeState> clusterNodeStates) {
        int nodesCount = clusterNodeStates.size();
        Map<String, String> resultMap = new HashMap<>();
        // The local node is found by the address from SystemProperties. If that node is absent or
        // its contents are null, the reference is the literal UNKNOWN, which matches only nodes
        // reporting that same text.
        String localFileContents = Optional.ofNullable(clusterNodeStates.get(SystemProperties.getInstance().getClusterNodeLocalAddress()))
                                           .map(NodeState::getStorageTestFileContents)
                                           .orElse("UNKNOWN");
        List<String> okHosts = new ArrayList<>();
        clusterNodeStates.forEach((host, nodeState) -> {
            if (localFileContents.equals(nodeState.getStorageTestFileContents())) {
                okHosts.add(host);
            }
        });
        int okSize = okHosts.size();
        // This branch also covers an empty map, where 0 equals 0 and the result stays empty.
        if (okSize == nodesCount) {
            okHosts.forEach(host -> resultMap.put(host, "OK"));
        } else if (okSize > 2) {
            clusterNodeStates.keySet().forEach(host -> resultMap.put(host, okHosts.contains(host) ? "OK" : "ERROR"));
        } else {
            clusterNodeStates.keySet().forEach(host -> resultMap.put(host, "UNKNOWN"));
        }
        return resultMap;
    }

    /**
     * A null value gives an empty class. ONLINE, connected and ok match in any letter case and
     * give green. Anything else, including UNKNOWN and ERROR storage states, gives red.
     */
    private static String getStyleByValue(Object val) {
        if (val == null) return "";
        String sVal = val.toString().toLowerCase();
        if (ServerStatus.ONLINE.name().equalsIgnoreCase(sVal) ||
                "connected".equalsIgnoreCase(sVal) ||
                "ok".equalsIgnoreCase(sVal)) {
            return "green";
        } else {
            return "red";
        }
    }

    private static String getRamString(Long totalRam, Long availRam) {
        if (totalRam == null || availRam == null) return "NO_DATA";
        // The subtraction runs before the string join because + is left-associative, so total
        // 16000 and available 4000 give 12000/16000.
        return totalRam - availRam + "/" + totalRam;
    }

    /**
     * Formats seconds as d:hh:mm:ss with the day unpadded. For 93784 seconds: 1 day, 26 total
     * hours minus 24 gives 02, 1563 total minutes minus 26*60 gives 03, and 93784 minus 1563*60
     * gives 04, so the result is 1:02:03:04. A null value prints null.
     */
    private static String getUpTimeString(Long upTimeSeconds) {
        if (upTimeSeconds == null) return "null";
        int day = (int) TimeUnit.SECONDS.toDays(upTimeSeconds);
        long hours = TimeUnit.SECONDS.toHours(upTimeSeconds) - (day * 24L);
        long minute = TimeUnit.SECONDS.toMinutes(upTimeSeconds) - (TimeUnit.SECONDS.toHours(upTimeSeconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(upTimeSeconds) - (TimeUnit.SECONDS.toMinutes(upTimeSeconds) * 60);

        return day + ":" + (hours < 10 ? "0" + hours : hours) + ":" + (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second);

    }

    /**
     * This local css replaces the class-level stylesheet with log colouring. Each node gets a
     * heading, its lines, and a horizontal rule after them.
     */
    public static String getClusterLogsHtml(Map<String, List<String>> nodeLogsMap) {
        String css = "body {\n" +
                "  font-family: Consolas, monaco, monospace;\n" +
                "}" +
                ".warning {\n" +
                "  background-color: #FDF7DF;\n" +
                "  color: #C9971C;\n" +
                "}\n" +
                "\n" +
                ".error {\n" +
                "  background-color: #FEE;\n" +
                "  color: #A66;\n" +
                "}";
        StringBuilder html = new StringBuilder("<style>" + css + "</style>");
        nodeLogsMap.forEach((nodeAddress, logLines) -> {
            html.append("<h1>").append(nodeAddress).append(":</h1><br/>");
            for (String logLine : logLines) {
                // The markers checked below contain only letters and spaces, so escaping the line
                // first does not change whether they match.
                logLine = StringEscapeUtils.escapeHtml3(logLine);
                // ERROR is checked first, so a line containing both markers gets the error class.
                if (logLine.contains(" ERROR ")) {
                    html.append("<font class=\"error\">").append(logLine).append("</font>");
                } else if (logLine.contains(" WARN ")) {
                    html.append("<font class=\"warning\">").append(logLine).append("</font>");
                } else {
                    html.append(logLine);
                }
                html.append("<br/>");
            }
            html.append("<br/><hr><br/>");
        });
        return html.toString();
    }

    /**
     * Table layout shared by both report tables, plus the green and red classes that
     * getStyleByValue returns.
     */
    private static final String css = "table {\n" +
            "  width: 100%;\n" +
            "  border-collapse: collapse;\n" +
            "  border: 1px solid #ddd;\n" +
            "  font-family: Arial, sans-serif;\n" +
            "  font-size: 14px;\n" +
            "  margin: 20px 0;\n" +
            "  box-shadow: 0 2px 5px rgba(0, 0, 0, 0.1);\n" +
            "}\n" +
            "th, td {\n" +
            "  padding: 10px;\n" +
            "  text-align: left;\n" +
            "  border: 1px solid #ddd;\n" +
            "}\n" +
            "th {\n" +
            "  background-color: #f4f4f4;\n" +
            "  font-weight: bold;\n" +
            "  text-transform: uppercase;\n" +
            "}\n" +
            "tr:nth-child(even) {\n" +
            "  background-color: #f9f9f9;\n" +
            "}\n" +
            "tr:hover {\n" +
            "  background-color: #f1f1f1;\n" +
            "  cursor: pointer;\n" +
            "}\n" +
            "caption {\n" +
            "  text-align: left;\n" +
            "  font-size: 16px;\n" +
            "  font-weight: bold;\n" +
            "  color: #333;\n" +
            "  margin-bottom: 10px;\n" +
            "}\n" +
            ".green {\n" +
            "  color: green;\n" +
            "  font-weight: bold;\n" +
            "}\n" +
            ".red {\n" +
            "  color: red;\n" +
            "  font-weight: bold;\n" +
            "}\n";
}
