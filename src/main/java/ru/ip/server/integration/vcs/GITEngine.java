/*
 * Keeps logic objects in step with a git repository of the current workspace. The constructor
 * opens the repository in the workspace folder, or initialises one there. Export writes the
 * records matching a query as files and stages them; commit commits and, if there is a remote,
 * pushes; update pulls; import reads files back through LogicExchangeEngine. Exported files are
 * only staged, so they enter history only after a commit. Each instance collects messages and a
 * status across its calls: a failure on one file is recorded and sets the status to PARTIAL, while
 * the remaining files go on.
 */
package ru.ip.server.integration.vcs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.joda.time.DateTime;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Export of logic objects to, and import from, the git repository of the current workspace (under
 * versionControlSystemRoot; created when missing). Each object is a file of LogicExchangeEngine in
 * the folder of its table. When the repository has a remote, update pulls and commit pushes.
 */
public class GITEngine {

    private final File workDir;
    private final Git git;
    /**
     * Messages from every call on this instance, in call order; getMessagesAsString joins them
     * with newlines.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Starts as SUCCESS, and only fail() changes it, to PARTIAL; nothing sets it back.
     */
    private VCSEngineStatus status = VCSEngineStatus.SUCCESS;

    public GITEngine() {
        // Without the root setting there is no path for the repository.
        if (CommonUtils.isEmpty(SystemProperties.getVersionControlSystemRoot())) {
            throw new ServerException("versionControlSystemRoot is not set");
        }
        workDir = new File(SystemProperties.getVersionControlSystemPath(ContextUtils.getWorkspaceId()));
        try {
            // An existing .git folder means the repository is opened; otherwise init creates one
            // in workDir.
            git = new File(workDir, ".git").exists() ? Git.open(workDir) : Git.init().setDirectory(workDir).call();
        } catch (IOException | GitAPIException e) {
            throw new ServerException("Failed open repository " + workDir + ": " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    public void exportLogic(Integer entityTypeId, String query) {
        exportLogic(CacheManager.getInstance().getEntityDescription(entityTypeId), query);
    }

    public void exportLogic(String tableName, String query) {
        exportLogic(CacheManager.getInstance().getEntityDescription(tableName), query);
    }

    /**
     * Writes the records of the table that match the query; a null query exports nothing.
     */
    private void exportLogic(EntityDescription eDescription, String query) {
        if (query == null) {
            return;
        }
        List<EntityDTO> records = QueryUtils.select().from(eDescription).where(query).getRecordList();
        for (EntityDTO record : records) {
            // The path is relative to workDir and uses forward slashes, the form that git.add
            // takes as a file pattern.
            String path = eDescription.getTableName() + "/" + LogicExchangeEngine.getFileName(record);
            try {
                FileUtils.writeStringToFile(new File(workDir, path), LogicExchangeEngine.toJson(record), StandardCharsets.UTF_8);
                git.add().addFilepattern(path).call();
            } catch (IOException | GitAPIException e) {
                // A failed record does not stop the others, and the count reported below still
                // includes it.
                fail("Failed export " + path + ": " + ExceptionUtils.getCauseMessage(e));
            }
        }
        messages.add(eDescription.getTableName() + ": " + records.size() + " exported");
    }

    public void commit(String message) throws GitAPIException {
        // A clean working tree gives neither a commit nor a push.
        if (git.status().call().isClean()) {
            messages.add("Nothing to commit");
            return;
        }
        RevCommit commit = git.commit().setMessage(message).call();
        messages.add("Commit " + commit.getName());
        if (hasRemote()) {
            // Exceptions from the push reach the caller after the local commit has already been
            // made.
            git.push().call();
            messages.add("Pushed");
        }
    }

    public void update() throws GitAPIException {
        // Without a remote, update does nothing and adds no message.
        if (hasRemote()) {
            if (git.pull().call().isSuccessful()) {
                messages.add("Pull: ok");
            } else {
                fail("Pull: failed");
            }
        }
    }

    /**
     * Imports every file of the table folder (all folders for a null table), or, with changedSince,
     * only the files changed by commits made after that time.
     */
    public void importLogic(String tableName, DateTime changedSince) throws IOException, GitAPIException {
        // A linked set keeps first-seen order and holds each path once, even when several commits
        // changed it.
        Set<String> fileNames = new LinkedHashSet<>();
        if (changedSince == null) {
            // Folders whose names start with a dot, such as .git, are skipped. listFiles gives
            // null when workDir cannot be listed, and the loop below treats that as no folders.
            File[] folders = tableName == null ? workDir.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."))
                    : new File[]{new File(workDir, tableName)};
            for (File folder : folders == null ? new File[0] : folders) {
                // Only .json files directly inside the folder are taken, not files in its
                // subfolders.
                for (File file : FileUtils.listFiles(folder, new String[]{"json"}, false)) {
                    fileNames.add(folder.getName() + "/" + file.getName());
                }
            }
        } else if (git.getRepository().resolve("HEAD") != null) {
            try (ObjectReader reader = git.getRepository().newObjectReader()) {
                for (RevCommit commit : git.log().call()) {
                    // Commit time is in seconds, so it is scaled to milliseconds. For example, a
                    // commit time of 1000 becomes 1,000,000 ms and is skipped when changedSince is
                    // at or after that instant.
                    if (commit.getCommitTime() * 1000L <= changedSince.getMillis()) {
                        continue;
                    }
                    CanonicalTreeParser newTree = new CanonicalTreeParser(null, reader, commit.getTree());
                    // A root commit is compared with the empty tree, so all its files count as
                    // added. Other commits are compared only with their first parent.
                    List<DiffEntry> diffs = commit.getParentCount() == 0
                            ? git.diff().setOldTree(new EmptyTreeIterator()).setNewTree(newTree).call()
                            : git.diff().setOldTree(new CanonicalTreeParser(null, reader, commit.getParent(0).getTree())).setNewTree(newTree).call();
                    // Deletions are dropped because their new path no longer exists; renames and
                    // copies contribute their new path.
                    diffs.stream().filter(d -> d.getChangeType() != DiffEntry.ChangeType.DELETE)
                            .map(DiffEntry::getNewPath)
                            .filter(p -> tableName == null || p.startsWith(tableName + "/"))
                            .forEach(fileNames::add);
                }
            }
        }
        importLogic(new ArrayList<>(fileNames));
    }

    /**
     * Imports the given files ("table/file"); a file that fails is reported and the rest go on.
     */
    public void importLogic(List<String> fileNames) {
        int imported = 0;
        for (String fileName : fileNames) {
            // Backslashes become slashes, so the table name is the text before the first slash. A
            // name with no slash makes substring throw, and that is caught and reported like any
            // other failure.
            String path = FilenameUtils.separatorsToUnix(fileName);
            try {
                String json = FileUtils.readFileToString(new File(workDir, path), StandardCharsets.UTF_8);
                LogicExchangeEngine.importRecord(path.substring(0, path.indexOf('/')), json);
                imported++;
            } catch (Exception e) {
                fail("Failed import " + path + ": " + ExceptionUtils.getCauseMessage(e));
            }
        }
        messages.add(imported + " of " + fileNames.size() + " files imported");
    }

    public String getMessagesAsString() {
        return String.join("\n", messages);
    }

    public VCSEngineStatus getStatus() {
        return status;
    }

    private boolean hasRemote() {
        // The repository counts as having a remote when its config has any remote subsection.
        return !git.getRepository().getConfig().getSubsections("remote").isEmpty();
    }

    private void fail(String message) {
        messages.add(message);
        status = VCSEngineStatus.PARTIAL;
    }
}
