/*
 * Builds display views of active Comment rows linked to an entity. Each row is copied into a
 * CommentDTO, which also looks up the author's full name and avatar and marks the comment editable
 * when the current user wrote it. The list builders choose a filter, either the field format's
 * lookup query resolved against the record or getCommentQuery, and convert every matching row.
 */
package ru.ip.server.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.security.User;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class CommentDTO {
    private Integer commentId;
    private Integer createdById;
    private String createdByName;
    private Integer avatarId;
    private Timestamp createdTime;
    private String comment;
    private Integer parentCommentId;
    private Boolean isEditable;

    public CommentDTO(EntityDTO commentDTO) {
        this.setContents(commentDTO);
    }

    private void setContents(EntityDTO commentDTO) {
        // commentId comes from the row's key value, not from a named field.
        this.commentId = commentDTO.getKeyValue();
        this.comment = commentDTO.getAsString("comment");
        this.createdById = commentDTO.getAsInteger("createdById");
        this.createdTime = commentDTO.getAsTimestamp("createdTime");
        this.parentCommentId = commentDTO.getAsInteger("parentCommentId");
        // Needs a current user in context. It is true only when that user's ID equals createdById.
        this.isEditable = CommonUtils.isSame(ContextUtils.getCurrentUser().getUserId(), createdById);
        User user = UserUtils.getUser(this.createdById);
        // Unknown authors leave createdByName and avatarId null.
        if (user != null) {
            this.createdByName = user.getFullName();
            this.avatarId = user.getAvatarId();
        }
    }

    public Integer getCommentId() {
        return commentId;
    }

    public Integer getCreatedById() {
        return createdById;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public Timestamp getCreatedTime() {
        return createdTime;
    }

    public String getComment() {
        return comment;
    }

    public Integer getParentCommentId() {
        return parentCommentId;
    }

    public Integer getAvatarId() {
        return avatarId;
    }

    public Boolean getIsEditable() {
        return isEditable;
    }

    /**
     * Builds a plain filter with the IDs inlined: type 5 and entity 10 give "isActive=1 and
     * entityTypeId=5 AND entityId=10".
     */
    public static String getCommentQuery(Integer entityTypeId, Integer entityId) {
        StringBuilder sb = new StringBuilder();
        sb.append("isActive").append("=1")
          .append(" and ").append("entityTypeId").append("=").append(entityTypeId)
          .append(" AND ").append("entityId").append("=").append(entityId);
        return sb.toString();
    }

    public static List<CommentDTO> getCommentDTOList(EntityDTO record, FieldFormat fFormat) {
        String commentQuery = null;
        // Unlike the attachment builders, this dereferences fFormat directly, so fFormat must not
        // be null.
        if (!CommonUtils.isEmpty(fFormat.getLookupQuery())) {
            commentQuery = JavaInterpreter.resolveQueryVars(fFormat.getLookupQuery(), record);
        } else {
            commentQuery = CommentDTO.getCommentQuery(record.getEntityTypeId(), record.getKeyValue());
        }
        return getCommentDTOList(commentQuery);
    }

    public static List<CommentDTO> getCommentDTOList(Integer entityTypeId, Integer entityId) {
        return getCommentDTOList(getCommentQuery(entityTypeId, entityId));
    }

    public static List<CommentDTO> getCommentDTOList(String commentsQuery) {
        List<CommentDTO> commentInfoList = new ArrayList<>();
        // An empty result gives an empty list. Each row costs a user lookup in the constructor.
        List<EntityDTO> commentList = QueryUtils.select().from("Comment").where(commentsQuery).getRecordList();
        for (EntityDTO commentDTO : commentList) {
            commentInfoList.add(new CommentDTO(commentDTO));
        }
        return commentInfoList;
    }
}
