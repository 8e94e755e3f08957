/*
 * Keeps one Lucene index per workspace, in a directory opened at construction and shared by all
 * entity types of that workspace. Each document carries the table name and a "table:id" uid as
 * single unanalysed terms, the id and entity type id as stored values, and the analysed string
 * fields. A write replaces any document with the same uid and commits at once. Writes and deletes
 * are synchronized and share one lazily created IndexWriter. A search opens a new DirectoryReader
 * each time, so it sees only committed changes.
 */
package ru.ip.server.search.text;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

import ru.ip.server.SystemProperties;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;

/**
 * The embedded text index of one workspace: a Lucene index on disk under SystemProperties.getTextIndexPath.
 * A record is one document holding its string fields, each under its own name and all together under ALL_FIELD.
 */
public class LuceneService {

    /**
     * Unanalysed table name. A search uses it to filter to the given tables, and a drop uses it to
     * delete all of one table's documents.
     */
    private static final String TABLE_FIELD = "_table";
    /**
     * Unanalysed "table:id" key, unique within the workspace index, used to replace or delete one
     * record.
     */
    private static final String UID_FIELD = "_uid";
    /**
     * This field and the next are stored but not indexed; they are only read back to build a hit.
     */
    private static final String ID_FIELD = "_id";
    private static final String TYPE_ID_FIELD = "_typeId";
    /**
     * Analysed combined text, also stored so that the context can be cut from it.
     */
    private static final String ALL_FIELD = "_all";
    private static final int MAX_HITS = 1000;

    /**
     * The same analyzer tokenises text when writing and query text when parsing, so the terms line
     * up.
     */
    private final Analyzer analyzer = new StandardAnalyzer();
    private final Directory directory;
    /**
     * Created on the first write and replaced if found closed. It is used only inside synchronized
     * methods.
     */
    private IndexWriter writer;

    public LuceneService(Workspace workspace) {
        try {
            // The path is derived from the workspace id. An IO failure while opening it becomes a
            // ServerException.
            directory = FSDirectory.open(Paths.get(SystemProperties.getTextIndexPath(workspace.getWorkspaceId())));
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    private IndexWriter getWriter() throws IOException {
        // A closed writer is replaced by a new one on the same directory. With the default open
        // mode, the first writer creates the index if none exists.
        if (writer == null || !writer.isOpen()) {
            writer = new IndexWriter(directory, new IndexWriterConfig(analyzer));
        }
        return writer;
    }

    public synchronized void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {
        Document document = new Document();
        // StringField indexes the whole value as one term, so a TermQuery on the exact table name
        // matches it.
        document.add(new StringField(TABLE_FIELD, entityDescription.getTableName(), Field.Store.NO));
        document.add(new StringField(UID_FIELD, uid(entityDescription, entityDTO.getKeyValue()), Field.Store.NO));
        // The key is an Integer and is stored as a number. It is not searchable.
        document.add(new StoredField(ID_FIELD, entityDTO.getKeyValue()));
        document.add(new StoredField(TYPE_ID_FIELD, entityDescription.getEntityTypeId()));
        StringBuilder allText = new StringBuilder();
        for (EntityField entityField : entityDescription.getEntityFields()) {
            SystemDataType dataType = entityField.getSystemDataType();
            Object value = entityDTO.get(entityField.getFieldName());
            // Only STRING and TEXT values are indexed, and a list such as [a, b] becomes "a b".
            // Each field is analysed but not stored.
            if ((dataType == SystemDataType.STRING || dataType == SystemDataType.TEXT) && value != null) {
                String text = value instanceof List ? String.join(" ", ((List<?>) value).stream().map(String::valueOf).toArray(String[]::new)) : value.toString();
                document.add(new TextField(entityField.getFieldName(), text, Field.Store.NO));
                allText.append(text).append(' ');
            }
        }
        // Stored so that search can build the context from it. It is "" when no text field had a
        // value.
        document.add(new TextField(ALL_FIELD, allText.toString().trim(), Field.Store.YES));
        try {
            // updateDocument deletes any document with the same uid and adds this one, so indexing
            // a record again never duplicates it. The commit makes the change visible to readers
            // opened afterwards.
            getWriter().updateDocument(new Term(UID_FIELD, uid(entityDescription, entityDTO.getKeyValue())), document);
            writer.commit();
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    public synchronized void removeRecord(EntityDescription entityDescription, Integer entityId) {
        // Deletes by the exact uid, so a record that was never indexed deletes nothing.
        delete(new TermQuery(new Term(UID_FIELD, uid(entityDescription, entityId))));
    }

    public synchronized void dropIndex(EntityDescription entityDescription) {
        // Removes every document of the table. Other tables' documents in the same workspace index
        // stay.
        delete(new TermQuery(new Term(TABLE_FIELD, entityDescription.getTableName())));
    }

    /**
     * Not synchronized itself; its public callers hold the lock.
     */
    private void delete(Query query) {
        try {
            getWriter().deleteDocuments(query);
            writer.commit();
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    /**
     * Every word of the phrase and of each field text must occur; hits come best first.
     */
    public List<TextSearchResult> search(List<EntityDescription> entityDescriptionList, TextSearchQuery textSearchQuery) {
        List<TextSearchResult> results = new ArrayList<>();
        try {
            // Returns an empty list before any reader is opened in three cases: no index has been
            // written in this workspace yet, no tables are given, or the phrase is blank and there
            // are no field texts.
            if (!DirectoryReader.indexExists(directory) || entityDescriptionList.isEmpty() || textSearchQuery.isEmpty()) {
                return results;
            }
            BooleanQuery.Builder tables = new BooleanQuery.Builder();
            // SHOULD clauses, so a document passes if its table is any of the listed ones.
            entityDescriptionList.forEach(ed -> tables.add(new TermQuery(new Term(TABLE_FIELD, ed.getTableName())), BooleanClause.Occur.SHOULD));
            // FILTER restricts the hits to those tables without adding to the score.
            BooleanQuery.Builder query = new BooleanQuery.Builder().add(tables.build(), BooleanClause.Occur.FILTER);
            if (textSearchQuery.getSearchPhrase() != null) {
                // MUST clauses, so the phrase over the combined text and every field text over its
                // own field all have to match.
                query.add(parse(ALL_FIELD, textSearchQuery.getSearchPhrase()), BooleanClause.Occur.MUST);
            }
            for (Map.Entry<String, String> fieldText : textSearchQuery.getFieldTexts().entrySet()) {
                query.add(parse(fieldText.getKey(), fieldText.getValue()), BooleanClause.Occur.MUST);
            }
            // The reader is closed by try-with-resources after the hits are read.
            try (DirectoryReader reader = DirectoryReader.open(directory)) {
                IndexSearcher searcher = new IndexSearcher(reader);
                for (ScoreDoc scoreDoc : searcher.search(query.build(), MAX_HITS).scoreDocs) {
                    // Only the stored fields can be read back here: id, type id and the combined
                    // text.
                    Document document = searcher.storedFields().document(scoreDoc.doc);
                    results.add(new TextSearchResultBuilder()
                            .typeId(document.getField(TYPE_ID_FIELD).numericValue().intValue())
                            .id(document.getField(ID_FIELD).numericValue().intValue())
                            .score(scoreDoc.score)
                            .context(TextSearchResultUtils.getContext(document.get(ALL_FIELD), textSearchQuery.getSearchPhrase()))
                            .build());
                }
            }
        } catch (IOException | ParseException e) {
            throw new ServerException(e);
        }
        return results;
    }

    /**
     * Escaping makes characters such as + - ( and quotes literal. AND as the default operator
     * means every analysed word must occur, so "red car" needs both words.
     */
    private Query parse(String fieldName, String text) throws ParseException {
        QueryParser parser = new QueryParser(fieldName, analyzer);
        parser.setDefaultOperator(QueryParser.Operator.AND);
        return parser.parse(QueryParser.escape(text));
    }

    private static String uid(EntityDescription entityDescription, Integer entityId) {
        // For example, table Contract with id 42 gives "Contract:42".
        return entityDescription.getTableName() + ":" + entityId;
    }
}
