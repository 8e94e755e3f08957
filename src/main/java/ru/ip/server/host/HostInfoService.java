package ru.ip.server.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.logging.Log;
import ru.ip.server.utils.DataUnitUtils;

/**
 * Сведения об узле (Linux): память из /proc/meminfo, процессы, командная оболочка.
 */
public class HostInfoService {
    private static final Log log = Log.getLogger(HostInfoService.class);

    private static final Path MEMINFO = Paths.get("/proc/meminfo");
    private static final String[] COMMAND_LINE = {"/bin/sh", "-c"};

    /**
     * The shell that runs a command given as its last argument.
     */
    public String[] getCommandLine() {
        return COMMAND_LINE.clone();
    }

    /**
     * MemTotal and MemAvailable of /proc/meminfo in bytes; null values if it can't be read.
     */
    public MemoryInfo getMemoryInfo() {
        Map<String, Long> memInfo = readMemInfo();
        return new MemoryInfo(memInfo.get("MemTotal"), memInfo.get("MemAvailable"));
    }

    public Long getFreeMemory() {
        return getMemoryInfo().getAvailable();
    }

    /**
     * One line a running process: pid and command line.
     */
    public String getRunningProcesses() {
        return ProcessHandle.allProcesses()
                .map(p -> p.pid() + " " + p.info().commandLine().orElse(p.info().command().orElse("")))
                .collect(Collectors.joining("\n"));
    }

    private static Map<String, Long> readMemInfo() {
        try {
            List<String> lines = Files.readAllLines(MEMINFO, StandardCharsets.US_ASCII);
            // A line reads like "MemTotal:       16318248 kB".
            return lines.stream().map(line -> line.split(":?\\s+"))
                    .filter(parts -> parts.length >= 2)
                    .collect(Collectors.toMap(parts -> parts[0].replace(":", ""),
                            parts -> Long.parseLong(parts[1]) * ("kB".equals(parts.length > 2 ? parts[2] : "") ? DataUnitUtils.KB_IN_BYTES : 1),
                            (a, b) -> a));
        } catch (IOException | RuntimeException e) {
            log.error("Failed to read " + MEMINFO + ": " + e.getMessage());
            return Collections.emptyMap();
        }
    }
}
