/*
 * Creates, replies to and edits comment records attached to other entities. createComment and
 * replyComment check the comment text, copy the caller's fields, set the target entity and the
 * context workspace, and insert directly. The addComment overloads all lead to
 * addComment(EntityDTO), which silently drops incomplete input, enriches the text and takes the
 * workspace from the target entity type. enrichComment turns numeric hash tags of existing records
 * into links and wraps bare URLs in hyperlinks.
 */
package ru.ip.server.utils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;

public class CommentUtils {

    private CommentUtils() {
    }

    public static final String COMMENT_FIELD_REQUIRED = "Please provide 'comment' field";

    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String ENTITY_ID_FIELD = "entityId";
    public static final String COMMENT_FIELD = "comment";
    public static final String TYPE_FIELD = "type";
    public static final String SUBTYPE_FIELD = "subType";
    public static final String SUBJECT_FIELD = "subject";
    public static final String PARENT_COMMENT_ID = "parentCommentId";

    /**
     * Creates comment using id.
     *
     * @param entityTypeId (table id)
     * @param id           (entity id)
     * @param commentFields (comment, subject, type, subType, etc.)
     */
    public static EntityDTO createComment(Integer entityTypeId, Integer id, Map<String, Object> commentFields) {
        // The comment field is checked before anything is built. The caller's map is applied
        // first, so the entity type, entity id and workspace set afterwards take precedence over
        // same-named keys in it.
        ValidationUtils.validateNotEmpty(commentFields.get(COMMENT_FIELD), COMMENT_FIELD_REQUIRED);
        EntityDTO commentDTO = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        commentDTO.setAll(commentFields);
        commentDTO.set(ENTITY_TYPE_ID_FIELD, entityTypeId);
        commentDTO.set(ENTITY_ID_FIELD, id);
        commentDTO.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        commentDTO.doInsert();
        return commentDTO;
    }


    /**
     * Reply comment using id.
     *
     * @param commentFields (comment, subject, type, subType, etc.)
     */
    public static EntityDTO replyComment(Integer parentCommentId, Map<String, Object> commentFields) {
        ValidationUtils.validateNotEmpty(commentFields.get(COMMENT_FIELD), COMMENT_FIELD_REQUIRED);
        // The check is repeated here so that a missing comment fails before the parent lookup
        // query runs.
        EntityDTO parentComment = QueryUtils.getRecordById(EntityNameConstants.COMMENT_NAME, parentCommentId);
        return replyComment(parentComment, commentFields);
    }

    /**
     * Reply comment using short name.
     *
     * @param parentCommentSn (short name)
     * @param commentFields (comment, subject, type, subType, etc.)
     */
    public static EntityDTO replyComment(String parentCommentSn, Map<String, Object> commentFields) {
        ValidationUtils.validateNotEmpty(commentFields.get(COMMENT_FIELD), COMMENT_FIELD_REQUIRED);
        EntityDTO parentComment = QueryUtils.getRecordByShortName(EntityNameConstants.COMMENT_NAME, parentCommentSn);
        return replyComment(parentComment, commentFields);
    }

    /**
     * Reply to the given parent comment record.
     *
     * @param commentFields (comment, subject, type, subType, etc.)
     */
    public static EntityDTO replyComment(EntityDTO parentComment, Map<String, Object> commentFields) {
        // A missing parent record throws ValidationException before anything is inserted.
        if (CommonUtils.isEmpty(parentComment))
            throw new ValidationException("Comment with id=" + parentComment + " not found");
        ValidationUtils.validateNotEmpty(commentFields.get(COMMENT_FIELD), COMMENT_FIELD_REQUIRED);
        EntityDTO replyComment = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        replyComment.setAll(commentFields);
        // A reply is anchored to the same entity as its parent, whatever entity keys the caller's
        // map holds, and it stores the parent's id as parentCommentId.
        replyComment.set(ENTITY_TYPE_ID_FIELD, parentComment.getAsInteger(ENTITY_TYPE_ID_FIELD));
        replyComment.set(ENTITY_ID_FIELD, parentComment.getAsInteger(ENTITY_ID_FIELD));
        replyComment.set(PARENT_COMMENT_ID, parentComment.getId());
        replyComment.set(FieldNameConstants.WORKSPACE_ID, ContextUtils.getWorkspaceId());
        replyComment.doInsert();
        return replyComment;
    }

    /**
     * Passes a null parent, so the comment is stored as top-level.
     */
    public static void addComment(Integer entityTypeId, Integer entityId, String comment) {
        addComment(entityTypeId, entityId, comment, null);
    }

    /**
     * Unlike createComment, this path does not check the text up front; empty text is dropped
     * silently later in addComment(EntityDTO).
     */
    public static void addComment(Integer entityTypeId, Integer entityId, Map<String, Object> commentFields) {
        EntityDTO commentDTO = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        for (Map.Entry<String, Object> commentField : commentFields.entrySet()) {
            commentDTO.set(commentField.getKey(), commentField.getValue());
        }
        commentDTO.set(ENTITY_TYPE_ID_FIELD, entityTypeId);
        commentDTO.set(ENTITY_ID_FIELD, entityId);
        addComment(commentDTO);
    }

    public static void addComment(Integer entityTypeId, Integer entityId, String comment, Integer parentCommentId) {
        EntityDTO commentDTO = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        commentDTO.set(ENTITY_TYPE_ID_FIELD, entityTypeId);
        commentDTO.set(ENTITY_ID_FIELD, entityId);
        commentDTO.set(COMMENT_FIELD, comment);
        commentDTO.set(PARENT_COMMENT_ID, parentCommentId);
        addComment(commentDTO);
    }

    public static void addComment(Integer entityTypeId, Integer entityId, String comment, String commentType, String commentSubtype) {
        EntityDTO commentDTO = new EntityDTO(EntityNameConstants.COMMENT_NAME);
        commentDTO.set(ENTITY_TYPE_ID_FIELD, entityTypeId);
        commentDTO.set(ENTITY_ID_FIELD, entityId);
        commentDTO.set(COMMENT_FIELD, comment);
        commentDTO.set(TYPE_FIELD, commentType);
        commentDTO.set(SUBTYPE_FIELD, commentSubtype);
        addComment(commentDTO);
    }

    /**
     * Returns without inserting, and without raising an exception, when the record is not a
     * comment record or lacks an entity type, entity id or text.
     */
    public static void addComment(EntityDTO commentDTO) {
        if (!EntityNameConstants.COMMENT_NAME.equalsIgnoreCase(commentDTO.getTableName()))
            return;
        Integer entityTypeId = commentDTO.getAsInteger(ENTITY_TYPE_ID_FIELD);
        Integer entityId = commentDTO.getAsInteger(ENTITY_ID_FIELD);
        String commentText = commentDTO.getAsString(COMMENT_FIELD);
        if (entityTypeId == null || entityId == null || CommonUtils.isEmpty(commentText))
            return;
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        // Enrichment runs before the subtype prefix is added, so links are built only from the
        // caller's text.
        commentDTO.set(COMMENT_FIELD, enrichComment(eDescription, commentText));
        // When a subtype is set, the text is rebuilt as the type, then the display value from a
        // fixed field format, then a label line, then the enriched comment, separated by br tags.
        if (!commentDTO.isFieldEmpty(SUBTYPE_FIELD)) {
            String newComment = commentDTO.getAsString(TYPE_FIELD) + ": " +
                    FieldFormatUtils.getDisplayValue("e2022beb-fdec-2f0a-4ca7-9c3f4a38802f", commentDTO.getAsString("subtype")) +
                    "<br>Комментарий:<br>" + commentDTO.getAsString(COMMENT_FIELD);
            commentDTO.set(COMMENT_FIELD, newComment);
        }
        // The workspace comes from the target entity type, not from the current context as in
        // createComment.
        commentDTO.set("workspaceId", eDescription.getWorkspaceId());
        commentDTO.doInsert();
    }

    /**
     * Returns null for an unknown id. Otherwise the new text is enriched with the entity type of
     * the commented record and saved, replacing the old text completely.
     */
    public static EntityDTO changeComment(Integer commentId, String comment) {
        EntityDTO commentDTO = QueryUtils.getRecordById(EntityNameConstants.COMMENT_NAME, commentId);
        if (commentDTO == null)
            return null;
        Integer entityTypeId = commentDTO.getAsInteger(ENTITY_TYPE_ID_FIELD);
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        commentDTO.set(COMMENT_FIELD, enrichComment(eDescription, comment));
        commentDTO.doUpdate();
        return commentDTO;
    }

    /**
     * Works in two passes. First, each hash tag that parses as an integer and matches an existing
     * record's key field in that entity type becomes a link to that record. Then, only if the text
     * has no ' href=' yet, bare URLs are wrapped in links.
     */
    public static String enrichComment(EntityDescription eDescription, String comment) {
        List<String> hashTags = HashTagUtils.getHashTags(comment);
        for (String tag : hashTags) {
            if (CastUtils.isInteger(tag)) {
                Integer keyId = CastUtils.getIntegerValue(tag);
                if (QueryUtils.isExist(eDescription.getEntityTypeId(), SQLUtils.equal(eDescription.getKeyEntityField(), keyId))) {
                    String hashTag = HashTagUtils.makeHashTag(tag);
                    String urlHtml = HtmlUtils.makeHyperLink(UrlUtils.getShortUrlToRecord(eDescription.getEntityTypeId(), keyId), hashTag);
                    // A tag is replaced only after a space and only when no letter, digit or
                    // underscore follows. So the tag for 12 is not replaced inside the tag for
                    // 123, and a tag at the very start of the text stays as it is.
                    // quoteReplacement keeps $ and backslashes in the link literal.
                    comment = comment.replaceAll(" " + Pattern.quote(hashTag) + "(?![\\p{L}\\p{N}_])", Matcher.quoteReplacement(" " + urlHtml));
                }
            }
        }
        // Any ' href=' in the text, including links just added by the hash-tag pass, skips URL
        // wrapping entirely, so existing links are never wrapped a second time.
        if (!comment.contains(" href=")) {
            List<String> urls = UrlUtils.getUrls(comment);
            if (!urls.isEmpty()) {
                // Each url is replaced in one pass, longest first, so a url that starts another
                // one does not cut it.
                String anyUrl = urls.stream().distinct().sorted(Comparator.comparingInt(String::length).reversed())
                        .map(Pattern::quote).collect(Collectors.joining("|"));
                comment = Pattern.compile(anyUrl).matcher(comment)
                        .replaceAll(url -> Matcher.quoteReplacement(HtmlUtils.makeHyperLink(url.group(), url.group())));
            }
        }
        return comment;
    }

}
